package za.co.solrovel.ofm.MediaPlayer;

/**
 * Interface to the music focus
 */
public interface MusicFocusable {
    /** Signals that audio focus was gained.   */
    public void onGainedAudioFocus();

    /** Signals that audio focus was lost.     */
    public void onLostAudioFocus(boolean canDuck);
}
