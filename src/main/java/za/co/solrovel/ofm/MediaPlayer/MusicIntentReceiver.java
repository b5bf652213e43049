/*
 * Turns media broadcasts into action intents for AudioPlayerService, but only while the
 * STREAMING_ON shared preference is true. It handles three kinds of event: the audio output
 * becoming noisy, media button key presses, and the notification's play and pause actions. A noisy
 * output and the notification's pause action both map to the service's PAUSE action.
 */
package za.co.solrovel.ofm.MediaPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.preference.PreferenceManager;
import android.view.KeyEvent;

public class MusicIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        // With no stream on, an event starts nothing: a service created for it would play.
        if (!PreferenceManager.getDefaultSharedPreferences(context).getBoolean("za.co.solrovel.ofm.STREAMING_ON", false))
            return;

        // Every event is forwarded to the player service as an action; events that match no branch
        // start nothing.
        Intent i = new Intent(context, AudioPlayerService.class);
        if (intent.getAction().equals(
                AudioManager.ACTION_AUDIO_BECOMING_NOISY)) {
            i.setAction("za.co.solrovel.ofm.action.PAUSE");
            context.startService(i);
        } else if (intent.getAction().equals(Intent.ACTION_MEDIA_BUTTON)) {
            // Only the key-down event is acted on, so one press sends one command instead of one
            // for the press and another for the release.
            KeyEvent keyEvent = (KeyEvent) intent.getExtras().get(
                    Intent.EXTRA_KEY_EVENT);
            if (keyEvent.getAction() != KeyEvent.ACTION_DOWN)
                return;

            // The headset hook and the play/pause key both toggle playback. Any key not listed
            // here falls out of the switch and starts nothing.
            switch (keyEvent.getKeyCode()) {
                case KeyEvent.KEYCODE_HEADSETHOOK:
                case KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE:
                    i.setAction("za.co.solrovel.ofm.action.TOGGLE_PLAYBACK");
                    context.startService(i);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PLAY:
                    i.setAction("za.co.solrovel.ofm.action.PLAY");
                    context.startService(i);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PAUSE:
                    i.setAction("za.co.solrovel.ofm.action.PAUSE");
                    context.startService(i);
                    break;
                case KeyEvent.KEYCODE_MEDIA_STOP:
                    i.setAction("za.co.solrovel.ofm.action.STOP");
                    context.startService(i);
                    break;
                case KeyEvent.KEYCODE_MEDIA_NEXT:
                    i.setAction("za.co.solrovel.ofm.action.SKIP");
                    context.startService(i);
                    break;
                case KeyEvent.KEYCODE_MEDIA_PREVIOUS:
                    i.setAction("za.co.solrovel.ofm.action.REWIND");
                    context.startService(i);
                    break;
            }
        } else if (intent.getAction().equals("za.co.solrovel.ofm.action.NOTIFICATION_PAUSE")) {
            i.setAction("za.co.solrovel.ofm.action.PAUSE");
            context.startService(i);
        } else if (intent.getAction().equals("za.co.solrovel.ofm.action.NOTIFICATION_PLAY")) {
            i.setAction("za.co.solrovel.ofm.action.PLAY");
            context.startService(i);
        }
    }
}
