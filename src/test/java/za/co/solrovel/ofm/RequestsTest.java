/*
 * Tests for the app's request forms: the Noughty Network screen and the playlist page opened from
 * MainActivity's menu, both posting to a StationServer that records each posted body under its
 * endpoint name. Each posting test notes how many bodies that endpoint already holds before
 * submitting, waits for one more, then parses the new body as JSON. Other tests check that a
 * missing field or too few songs sends nothing, and that screens destroyed while an upload or
 * image load is pending cause no error. This class has no @After, so the test that flips server
 * switches resets them itself.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import station.StationServer;
import za.co.solrovel.ofm.AtWorkNetwork.AtWorkNetworkActivity;

@RunWith(StationTestRunner.class)
public class RequestsTest {

    private final StationServer server = StationServer.start();

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    private static AtWorkNetworkActivity openNoughtyNetwork() {
        // As the home screen's Noughty Network card starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtWorkNetworkActivity.class).putExtra("anim", 0);
        // setup() runs create, start and resume, so the form fields can be filled as soon as this
        // returns.
        return Robolectric.buildActivity(AtWorkNetworkActivity.class, intent).setup().get();
    }

    @Test
    public void noughtyNetworkPostsTheRequestAndClearsTheForm() throws Exception {
        AtWorkNetworkActivity network = openNoughtyNetwork();
        type(network, R.id.song, "Open Road");
        type(network, R.id.shoutout, "For everyone at the office");
        type(network, R.id.name, "Thandi");
        type(network, R.id.surname, "Mokoena");
        type(network, R.id.contact, "0821234567");
        type(network, R.id.email, "thandi@example.com");
        type(network, R.id.city, "Kimberley");
        // The count before the click is the index the new body will have, so older posts on the
        // server do not disturb the check.
        int before = server.posted("PostNaughtyNetwork").size();
        network.findViewById(R.id.btnSubmit).performClick();

        Host.until("the request", () -> server.posted("PostNaughtyNetwork").size() > before);
        JSONObject request = new JSONObject(server.posted("PostNaughtyNetwork").get(before));
        assertEquals("Open Road", request.getString("Song"));
        assertEquals("Kimberley", request.getString("Town"));
        // After a successful post the form is emptied, which the song field shows.
        Host.until("the form to clear", () -> ((EditText) network.findViewById(R.id.song)).getText().length() == 0);
    }

    @Test
    public void noughtyNetworkRefusesAnEmptyField() {
        AtWorkNetworkActivity network = openNoughtyNetwork();
        type(network, R.id.song, "Open Road");
        int before = server.posted("PostNaughtyNetwork").size();
        network.findViewById(R.id.btnSubmit).performClick();
        // Only the song is filled, and the message field is the one that gets the error, so
        // nothing may be posted.
        assertEquals("Provide a message.", ((EditText) network.findViewById(R.id.shoutout)).getError().toString());
        assertEquals(View.VISIBLE, network.findViewById(R.id.btnSubmit).getVisibility());
        assertEquals(before, server.posted("PostNaughtyNetwork").size());
    }

    private static MainActivity openPlaylist() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_playlist);
        // The page counts as open once its header text has loaded.
        Host.until("the playlist's header", () -> main.findViewById(R.id.textView4) != null
                && ((TextView) main.findViewById(R.id.textView4)).getText().length() > 0);
        return main;
    }

    /**
     * Adds count rows, then writes into every row present in layout order, so row n holds "Song
     * number n".
     */
    private static void songs(MainActivity main, int count) {
        for (int i = 0; i < count; i++) {
            main.findViewById(R.id.btnAddSong).performClick();
        }
        LinearLayout songs = main.findViewById(R.id.songsLayout);
        for (int i = 0; i < songs.getChildCount(); i++) {
            ((TextInputLayout) songs.getChildAt(i)).getEditText().setText("Song number " + (i + 1));
        }
    }

    private static void details(MainActivity main) {
        type(main, R.id.name, "Thandi");
        type(main, R.id.surname, "Mokoena");
        type(main, R.id.contact, "0821234567");
        type(main, R.id.city, "Kimberley");
    }

    @Test
    public void playlistAddsAndRemovesSongRowsAndPostsThem() throws Exception {
        MainActivity main = openPlaylist();
        // Adding 17 rows and removing one leaves 16, the last of them "Song number 16".
        songs(main, 17);
        main.findViewById(R.id.btnRemoveSong).performClick();
        LinearLayout rows = main.findViewById(R.id.songsLayout);
        assertEquals(16, rows.getChildCount());
        details(main);
        int before = server.posted("PostAwnw").size();
        main.findViewById(R.id.btnSubmit).performClick();

        Host.until("the playlist", () -> server.posted("PostAwnw").size() > before);
        JSONObject playlist = new JSONObject(server.posted("PostAwnw").get(before));
        assertEquals("Song number 16", playlist.getString("Song16"));
        // The removed seventeenth row is still sent, as an empty Song17 field.
        assertEquals("", playlist.getString("Song17"));
        assertEquals("Kimberley", playlist.getString("City"));
        Host.until("the form to clear", () -> ((EditText) main.findViewById(R.id.name)).getText().length() == 0);
        // The playlist must not have been sent to its post path over plain HTTP.
        assertFalse(server.requestedInPlain("api.radiokestrel.example/api/Awnw/PostAwnw"));
    }

    @Test
    public void formsLeftWhileSendingOrLoadingCloseQuietly() {
        // Images under /img/awn/ both stall and fail, so the playlist page's image load is still
        // pending when its screens close.
        server.setSlow("/img/awn/", true);
        server.setDown("/img/awn/", true);
        try {
            ActivityController<MainActivity> first = Robolectric.buildActivity(MainActivity.class).setup();
            shadowOf(first.get()).clickMenuItem(R.id.action_playlist);
            Host.until("the playlist's header", () -> first.get().findViewById(R.id.textView4) != null
                    && ((TextView) first.get().findViewById(R.id.textView4)).getText().length() > 0);
            // This first playlist screen is destroyed while its image request is still pending.
            first.pause().stop().destroy();

            MainActivity main = openPlaylist();
            songs(main, 16);
            details(main);
            // All /api/ replies are now held back, so the playlist submit below is still in flight
            // when the menu moves to competitions.
            server.setSlow("/api/", true);
            main.findViewById(R.id.btnSubmit).performClick();
            shadowOf(main).clickMenuItem(R.id.action_competitions);
            shadowOf(Looper.getMainLooper()).idle();

            Intent intent = new Intent(RuntimeEnvironment.getApplication(), AtWorkNetworkActivity.class).putExtra("anim", 0);
            ActivityController<AtWorkNetworkActivity> network = Robolectric.buildActivity(AtWorkNetworkActivity.class, intent).setup();
            type(network.get(), R.id.song, "Open Road");
            type(network.get(), R.id.shoutout, "For everyone at the office");
            type(network.get(), R.id.name, "Thandi");
            type(network.get(), R.id.surname, "Mokoena");
            type(network.get(), R.id.contact, "0821234567");
            type(network.get(), R.id.email, "thandi@example.com");
            type(network.get(), R.id.city, "Kimberley");
            network.get().findViewById(R.id.btnSubmit).performClick();
            // The Noughty Network screen is destroyed straight after its submit, while the slow
            // reply is still outstanding.
            network.pause().stop().destroy();

            // Lets the held-back replies arrive after every screen is gone; the test passes if
            // none of them throws.
            Host.runFor(2500);
        } finally {
            server.setSlow("/api/", false);
            server.setSlow("/img/awn/", false);
            server.setDown("/img/awn/", false);
        }
    }

    @Test
    public void playlistNeedsItsSongs() {
        MainActivity main = openPlaylist();
        // Fifteen filled rows are one fewer than the 16 that the posting playlist test sends.
        songs(main, 15);
        details(main);
        int before = server.posted("PostAwnw").size();
        main.findViewById(R.id.btnSubmit).performClick();
        // A condition that is true at once, so pending main-thread work runs once before the post
        // count is checked.
        Host.until("a moment", () -> true);
        assertEquals(before, server.posted("PostAwnw").size());
        assertTrue(main.findViewById(R.id.btnSubmit).isShown());
    }
}
