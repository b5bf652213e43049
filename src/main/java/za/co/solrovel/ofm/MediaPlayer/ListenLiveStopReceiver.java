/*
 * Stops live playback when its broadcast arrives, by casting the receiving context to
 * MainActivity. Any other context makes the cast throw.
 */
package za.co.solrovel.ofm.MediaPlayer;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import za.co.solrovel.ofm.MainActivity;

public class ListenLiveStopReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        MainActivity activity = (MainActivity) context;
        activity.stopPlaying();
    }
}
