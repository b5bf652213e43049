/*
 * Opens the Cash Call screen with the extras its home card gives and checks the details shown and
 * the song clip's playback. Every MediaPlayer the screen creates is collected through
 * ShadowMediaPlayer's create listener, and any source reports a 30000 ms duration with no
 * preparation delay, so playback can start.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.util.ArrayList;
import java.util.List;

import za.co.solrovel.ofm.CashCall.CashCallActivity;

@RunWith(StationTestRunner.class)
public class CashCallTest {

    /**
     * Filled per test, in creation order, by the listener set in open().
     */
    private final List<MediaPlayer> players = new ArrayList<>();

    private ActivityController<CashCallActivity> open() {
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(30000, 0));
        // The extras the home screen's Cash Call card gives.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), CashCallActivity.class)
                .putExtra("image", "http://images.example/img/cashcall/header.png")
                .putExtra("heading", "Radio Cash Call")
                .putExtra("date", "Weekdays 07:00 - 17:00")
                .putExtra("content", "Listen for the Cash Call song.")
                .putExtra("song", "http://station.example/audio/cash call song.mp3");
        return Robolectric.buildActivity(CashCallActivity.class, intent).setup();
    }

    @Test
    public void showsTheDetailsAndPlaysTheSongClipUntilTappedAgain() {
        CashCallActivity cashCall = open().get();
        assertEquals("Radio Cash Call", ((TextView) cashCall.findViewById(R.id.lblHeading)).getText().toString());
        assertEquals("Listen for the Cash Call song.", ((TextView) cashCall.findViewById(R.id.lblDesc)).getText().toString());

        cashCall.findViewById(R.id.btnPlay).performClick();
        Host.until("the clip to play", () -> !players.isEmpty() && players.get(0).isPlaying());
        // The clip plays from the app's files directory, saved under the last part of its address
        // with the space kept, and that file must not be empty.
        assertEquals(DataSource.toDataSource(cashCall.getFileStreamPath("cash call song.mp3").getPath()),
                shadowOf(players.get(0)).getDataSource());
        assertTrue(cashCall.getFileStreamPath("cash call song.mp3").length() > 0);

        cashCall.findViewById(R.id.btnPlay).performClick();
        assertFalse(players.get(0).isPlaying());
        // A second tap stops the clip and releases its player, which leaves it in END.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());
    }

    @Test
    public void tapsAndPausesBeforeTheDetailsArriveStartOneClipAtMost() {
        ActivityController<CashCallActivity> controller = open();
        View play = controller.get().findViewById(R.id.btnPlay);
        // The tap made before the pause must not survive the pause and resume: after 1.5 s of run
        // time no player exists.
        play.performClick();
        controller.pause().resume();
        Host.runFor(1500);
        assertTrue(players.isEmpty());

        // Three quick taps after that must yield one player, and 1.5 s later there must still be
        // only one.
        play.performClick();
        play.performClick();
        play.performClick();
        Host.until("the clip to play", () -> !players.isEmpty() && players.get(0).isPlaying());
        Host.runFor(1500);
        assertEquals(1, players.size());
    }
}
