/*
 * Exercises MainActivity's home screen, its cards and the audio player service against
 * StationServer and Robolectric's shadows. JUnit 4 builds one instance per test, so
 * StationServer.start() and the preference handle are fetched again for each test, and noQuestions
 * runs before each one. start and home wait until now playing, news and a card show; play presses
 * play and turns the app's queued service start into a running AudioPlayerService through
 * startedPlayer. takeStopReceiver and deliverStop replay the stop broadcast by hand, and key hands
 * MusicIntentReceiver a media key. Tests that change a server reply, slowness or outage undo it in
 * a finally block.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.KeyEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.exoplayer2.ExoPlayer;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowApplication;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.lang.reflect.Field;
import java.time.Duration;
import java.util.List;

import station.StationServer;
import za.co.solrovel.ofm.CashCall.CashCallActivity;
import za.co.solrovel.ofm.Competitions.WinActivity;
import za.co.solrovel.ofm.MediaPlayer.AudioPlayerService;
import za.co.solrovel.ofm.MediaPlayer.ListenLiveStopReceiver;
import za.co.solrovel.ofm.MediaPlayer.MusicIntentReceiver;
import za.co.solrovel.ofm.OnAir.SchedulesActivity;
import za.co.solrovel.ofm.today.JusinCohenActivity;

@RunWith(StationTestRunner.class)
public class HomeTest {

    private final StationServer server = StationServer.start();
    private final Application app = RuntimeEnvironment.getApplication();
    private final SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication());

    @Before
    public void noQuestions() {
        // The autoplay question and the data warning are answered once; their own test asks them.
        prefs.edit().putBoolean("za.co.solrovel.ofm.AUTO_ASK", true)
                .putBoolean("za.co.solrovel.ofm.SHOULD_NOT_SHOW_WARNING", true)
                .putBoolean("za.co.solrovel.ofm.SHOWCOMPLS", false).commit();
        // Every ShadowMediaPlayer source reports a 1500 ms duration and no preparation delay, so a
        // pre-roll clip ends within a few seconds of looper time.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1500, 0));
    }

    private static MainActivity home() {
        return start().get();
    }

    private static ActivityController<MainActivity> start() {
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class).setup();
        MainActivity main = controller.get();
        // The home screen counts as ready only when the song title, the news block and one of the
        // cards all show, since each arrives from a separate request.
        Host.until("the home screen", () -> "Morning Light".contentEquals(((TextView) main.findViewById(R.id.tvSong)).getText())
                && main.findViewById(R.id.llNews).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.card_justin_home).getVisibility() == View.VISIBLE);
        return controller;
    }

    private static String text(MainActivity main, int id) {
        return ((TextView) main.findViewById(id)).getText().toString();
    }

    @Test
    public void homeShowsTheNowPlayingAndTheCards() {
        MainActivity main = home();
        assertEquals("The Tides", text(main, R.id.tvArtist));
        assertEquals("Breakfast with Anna", text(main, R.id.tvShow));
        assertEquals(15, ((RecyclerView) main.findViewById(R.id.recycler_topnews)).getAdapter().getItemCount());
        Host.until("the competition card", () -> "Win a weekend away".equals(text(main, R.id.lblTitle_comp_home)));
        Host.until("the event card", () -> "Summer market".equals(text(main, R.id.lblTitle_event_home)));
        for (int card : new int[]{R.id.card_od_home, R.id.card_cc_home, R.id.card_mimo_home, R.id.card_nn_home}) {
            Host.until("a card", () -> main.findViewById(card).getVisibility() == View.VISIBLE);
        }
        assertEquals("Radio Cash Call", text(main, R.id.lblTitle_cc_home));
        for (int image : new int[]{R.id.imgImage_mimo_home, R.id.imgImage_nn_home, R.id.imgImage_justin_home}) {
            assertNotNull(((ImageView) main.findViewById(image)).getDrawable());
        }
    }

    @Test
    public void emptyNowPlayingAndUnreadableDatesLeaveTheHomeScreenUp() {
        // An empty now-playing array and a news item whose startdate is not a date; the test
        // passes if the screen still lists that one article.
        server.setReply("/api/NowPlaying/Get", "[]");
        server.setReply("/api/News/topnews/0/15", "[{\"TID\": 1, \"heading\": \"Late news\", \"teaser\": \"\","
                + " \"content\": \"\", \"startdate\": \"yesterday\", \"articleImage\": \"http://images.example/a.png\","
                + " \"thumbnail\": \"http://images.example/a.png\", \"podCasts\": []}]");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.until("the news", () -> main.findViewById(R.id.llNews).getVisibility() == View.VISIBLE);
            // Waiting for the request and then idling 500 ms gives the empty reply time to be
            // handled before the news count is read.
            Host.until("the now playing's answer", () -> server.requested("api.radio.example/api/NowPlaying/Get"));
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(500));
            assertEquals(1, ((RecyclerView) main.findViewById(R.id.recycler_topnews)).getAdapter().getItemCount());
        } finally {
            server.setReply("/api/NowPlaying/Get", null);
            server.setReply("/api/News/topnews/0/15", null);
        }
    }

    @Test
    public void homeLeftWhileACardLoadsClosesQuietly() {
        // The card's request is held back and then fails, while the test leaves for the events
        // screen; running 2500 ms afterwards lets the late failure land on a home screen that is
        // no longer shown, and the test passes if nothing throws.
        server.setSlow("/api/NowPlaying/GetStationExtra", true);
        server.setDown("/api/NowPlaying/GetStationExtra", true);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            Host.until("the card's request", () -> server.requested("api.radio.example/api/NowPlaying/GetStationExtra"));
            shadowOf(main).clickMenuItem(R.id.action_events);
            Host.runFor(2500);
        } finally {
            server.setSlow("/api/NowPlaying/GetStationExtra", false);
            server.setDown("/api/NowPlaying/GetStationExtra", false);
        }
    }

    @Test
    public void withNoCompetitionTheCompetitionCardStaysHidden() {
        server.setDown("/api/Competitions/", true);
        try {
            // With competitions unavailable the competition card stays GONE rather than showing
            // empty.
            assertEquals(View.GONE, home().findViewById(R.id.card_comp_home).getVisibility());
        } finally {
            server.setDown("/api/Competitions/", false);
        }
    }

    private static ExoPlayer player(AudioPlayerService service) throws ReflectiveOperationException {
        // The service's private player field is read by reflection so tests can check
        // getPlayWhenReady directly.
        Field player = AudioPlayerService.class.getDeclaredField("player");
        player.setAccessible(true);
        return (ExoPlayer) player.get(service);
    }

    /** The next start of the player service that the app asked for (others, as Firebase's, passed over), or null. */
    private Intent nextPlayerStart() {
        // Each call takes one queued start off the shadow, so starts passed over here are gone for
        // later calls.
        for (Intent started; (started = shadowOf(app).getNextStartedService()) != null; ) {
            if (AudioPlayerService.class.getName().equals(started.getComponent().getClassName())) {
                return started;
            }
        }
        return null;
    }

    /** Starts the service that the app asked for, as Android does. */
    private ServiceController<AudioPlayerService> startedPlayer() {
        // A one-element array lets the lambda hand back the intent it found, since a lambda cannot
        // assign a local variable.
        Intent[] started = new Intent[1];
        Host.until("the player's start", () -> (started[0] = nextPlayerStart()) != null);
        // Flags 0 and start id 1, as for a first start of the service.
        return Host.service(AudioPlayerService.class, started[0]).startCommand(0, 1);
    }

    private AudioPlayerService play(MainActivity main) {
        main.findViewById(R.id.imgPlay).performClick();
        // The click itself sets STREAMING_ON, before the service has been started.
        assertTrue(prefs.getBoolean("za.co.solrovel.ofm.STREAMING_ON", false));
        return startedPlayer().get();
    }

    @Test
    public void playRunsThePreRollLogsItAndThenTheStream() throws Exception {
        MainActivity main = home();
        AudioPlayerService service = play(main);
        assertEquals("https://edge.iono.fm/xice/ofm_live_medium.mp3", prefs.getString("za.co.solrovel.ofm.PLAYINGSTREAM_URL", ""));
        // Counting posts first means the new pre-roll log sits at that index; with 2 earlier posts
        // the new one is index 2 and must carry id 41.
        int logs = server.posted("LogListenLivePreRoll").size();
        Host.until("the pre-roll to be logged", () -> server.posted("LogListenLivePreRoll").size() > logs);
        assertTrue(server.posted("LogListenLivePreRoll").get(logs).contains("\"id\":\"41\""));
        // The pre-roll clip itself was fetched, not only logged.
        assertTrue(server.requested("www.station.example/audio/preroll%2041.mp3"));
        assertTrue(player(service).getPlayWhenReady());
        Host.until("the stream", () -> server.requested("edge.iono.fm/xice/ofm_live_medium.mp3"));
    }

    @Test
    public void preRollWithoutItsDetailsPlaysTheStreamAndAStoppedPlayerStartsNoClipLater() throws Exception {
        // An empty JSON object for the pre-roll: the stream must still start.
        server.setReply("/api/preroll/getpreroll", "{}");
        try {
            MainActivity main = home();
            AudioPlayerService service = play(main);
            // The condition rethrows the reflective failure as an AssertionError so a broken field
            // lookup fails the test instead of waiting.
            Host.until("the stream to play", () -> {
                try {
                    return player(service).getPlayWhenReady();
                } catch (ReflectiveOperationException e) {
                    throw new AssertionError(e);
                }
            });
        } finally {
            server.setReply("/api/preroll/getpreroll", null);
        }

        // Second part: with pre-roll replies held back, a service created and destroyed at once
        // must create no MediaPlayer clip in the next 3000 ms, counted through the create
        // listener.
        server.setSlow("/api/preroll/", true);
        try {
            int[] clips = new int[1];
            ShadowMediaPlayer.setCreateListener((player, shadow) -> clips[0]++);
            // Removing the stop receiver keeps the destroyed service's broadcast from reaching it
            // with the wrong context.
            takeStopReceiver();
            Robolectric.buildService(AudioPlayerService.class).create().destroy();
            Host.runFor(3000);
            assertEquals(0, clips[0]);
        } finally {
            server.setSlow("/api/preroll/", false);
        }
    }

    /**
     * Android hands the stop receiver the activity that registered it, where Robolectric hands it
     * the sender's context; so the test takes the receiver out before the service sends, and then
     * delivers the service's broadcast itself.
     */
    private ListenLiveStopReceiver takeStopReceiver() {
        for (ShadowApplication.Wrapper receiver : shadowOf(app).getRegisteredReceivers()) {
            if (receiver.broadcastReceiver instanceof ListenLiveStopReceiver) {
                // Unregistering before the service sends means the test alone decides when, and
                // with which context, the receiver runs.
                app.unregisterReceiver(receiver.broadcastReceiver);
                return (ListenLiveStopReceiver) receiver.broadcastReceiver;
            }
        }
        throw new AssertionError("no stop receiver");
    }

    private void deliverStop(ListenLiveStopReceiver stopReceiver, MainActivity main) {
        // The broadcast is recorded by the shadow asynchronously, so the test waits for it before
        // picking it out.
        Host.until("the stop broadcast", () -> shadowOf(app).getBroadcastIntents().stream()
                .anyMatch(intent -> "za.co.solrovel.LISTENLIVE_STOP".equals(intent.getAction())));
        Intent stop = shadowOf(app).getBroadcastIntents().stream()
                .filter(intent -> "za.co.solrovel.LISTENLIVE_STOP".equals(intent.getAction())).findFirst().get();
        // The stop broadcast must be limited to the app's own package.
        assertEquals("za.co.solrovel.ofm", stop.getPackage());
        // Delivers the broadcast with the activity as context, as Android would for a receiver
        // that activity registered.
        stopReceiver.onReceive(main, stop);
        Host.until("the stream to stop", () -> !prefs.getBoolean("za.co.solrovel.ofm.STREAMING_ON", true));
        // The receiver must also have stopped AudioPlayerService, not only cleared STREAMING_ON.
        assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
    }

    private static void assertShowsPlay(MainActivity main) {
        // The button shows play when its drawable was created from R.drawable.play; the view is
        // looked up again because the screen may have been rebuilt.
        Host.until("the play button", () -> main.findViewById(R.id.imgPlay) != null && R.drawable.play
                == shadowOf(((ImageView) main.findViewById(R.id.imgPlay)).getDrawable()).getCreatedFromResId());
    }

    private List<Notification> notifications() {
        return shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    @Test
    public void stopFromTheNotificationOnAnotherScreenEndsPlaying() throws Exception {
        MainActivity main = home();
        // Stream 1 is selected before playing; the stop then happens while the news screen is in
        // front.
        prefs.edit().putInt("za.co.solrovel.ofm.SELECTED_STREAM", 1).commit();
        play(main);
        Host.until("the player's notification", () -> !notifications().isEmpty());
        shadowOf(main).clickMenuItem(R.id.action_news);
        ListenLiveStopReceiver stopReceiver = takeStopReceiver();
        // Sending the notification's delete intent stands in for the user dismissing it.
        notifications().get(0).deleteIntent.send();
        deliverStop(stopReceiver, main);

        // Back on home, the button must show play again after the stream stopped elsewhere.
        shadowOf(main).clickMenuItem(R.id.action_home);
        assertShowsPlay(main);
    }

    @Test
    public void switchingStreamsSwapsTheSelectionAndRestartsThePlayer() {
        MainActivity main = home();
        play(main);
        // Tapping the second stream's image must record stream 1, stop the running service and
        // request a new start.
        main.findViewById(R.id.imgStasie2).performClick();
        assertEquals(1, prefs.getInt("za.co.solrovel.ofm.SELECTED_STREAM", 0));
        assertEquals(AudioPlayerService.class.getName(), shadowOf(app).getNextStoppedService().getComponent().getClassName());
        startedPlayer();
        // The restarted player skips the pre-roll and streaming stays on.
        assertFalse(prefs.getBoolean("za.co.solrovel.ofm.PLAYINGSTREAM_PLAYPREROLE", true));
        assertTrue(prefs.getBoolean("za.co.solrovel.ofm.STREAMING_ON", false));
        Host.until("Stasie2's now playing", () -> "Open Road".equals(text(main, R.id.tvSong)));
    }

    @Test
    public void likeAndDislikeAreKeptAndSent() {
        ActivityController<MainActivity> controller = start();
        MainActivity main = controller.get();
        // As this test reads votes, index 0 counts likes and index 1 dislikes for song 900.
        int[] before = server.votes(900);
        main.findViewById(R.id.imgLike_listenlive).performClick();
        Host.until("the like", () -> server.votes(900)[0] == before[0] + 1);

        main.findViewById(R.id.imgDislike_listenlive).performClick();
        // Disliking after a like must add a dislike and bring likes back to the count before the
        // like, so a song holds one vote at a time.
        Host.until("the dislike", () -> server.votes(900)[1] == before[1] + 1 && server.votes(900)[0] == before[0]);
        // Pausing the activity is what writes the liked and disliked songs; the kept entry must
        // show -1 for the dislike.
        controller.pause();
        String kept = app.getSharedPreferences("OFM_LIKED_DISLIKED_SONGS", Context.MODE_PRIVATE).getString("OFMLDS", "");
        assertTrue(kept, kept.contains("{\"song\":\"Morning Light\",\"artist\":\"The Tides\",\"likeneutraldislike\":-1"));
    }

    @Test
    public void eachCardOpensItsScreenWithWhatItReads() {
        MainActivity main = home();
        Host.until("the cards", () -> main.findViewById(R.id.card_cc_home).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.card_mimo_home).getVisibility() == View.VISIBLE
                && main.findViewById(R.id.card_od_home).getVisibility() == View.VISIBLE
                && "Win a weekend away".equals(text(main, R.id.lblTitle_comp_home))
                && "Summer market".equals(text(main, R.id.lblTitle_event_home)));

        // Each card is pressed in turn and the intent it started is checked for the values that
        // screen reads.
        main.findViewById(R.id.card_comp_home).performClick();
        Intent win = Host.started(main, WinActivity.class);
        assertEquals(3201, win.getIntExtra("TID", -999));
        // The competition card passes the competition's 20 form fields as a serializable list.
        assertEquals(20, ((List<?>) win.getSerializableExtra("fields")).size());

        main.findViewById(R.id.card_event_home).performClick();
        Intent event = Host.started(main, EventActivity.class);
        assertEquals("City Park", event.getStringExtra("venue"));

        main.findViewById(R.id.card_cc_home).performClick();
        assertEquals("http://station.example/audio/cash call song.mp3", Host.started(main, CashCallActivity.class).getStringExtra("song"));

        main.findViewById(R.id.card_mimo_home).performClick();
        Host.started(main, MimoActivity.class);

        main.findViewById(R.id.card_nn_home).performClick();
        // The two screens are told apart by their anim extra: 0 here, 2 for the schedules.
        assertEquals(0, Host.started(main, za.co.solrovel.ofm.AtWorkNetwork.AtWorkNetworkActivity.class).getIntExtra("anim", -1));

        main.findViewById(R.id.card_justin_home).performClick();
        assertEquals("http://content.example/podcasts/business-tips.mp3",
                Host.started(main, JusinCohenActivity.class).getStringExtra("path"));

        main.findViewById(R.id.card_od_home).performClick();
        // No class is passed because this card opens a web address through an outside app; only
        // its data is checked.
        assertEquals("http://www.station.example/Content/20/extra", Host.started(main, null).getDataString());

        main.findViewById(R.id.btnSchedules).performClick();
        assertEquals(2, Host.started(main, SchedulesActivity.class).getIntExtra("anim", -1));

        main.findViewById(R.id.btnMoreTopNews).performClick();
        MoreNewsActivity more = Host.startNext(main, MoreNewsActivity.class);
        assertEquals(15, ((RecyclerView) more.findViewById(R.id.rvNews)).getAdapter().getItemCount());
    }

    @Test
    public void moreTopNewsPagesOnAfterAFailedPageAStopAndADateInAnotherForm() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.btnMoreTopNews).performClick();
        // Builds MoreNewsActivity from the intent the button produced, so the test holds its
        // controller and can drive its lifecycle.
        ActivityController<MoreNewsActivity> more = Robolectric.buildActivity(MoreNewsActivity.class,
                Host.started(main, MoreNewsActivity.class)).setup();
        RecyclerView rows = more.get().findViewById(R.id.rvNews);
        // Entry 15 of the test articles, the sixteenth, is read so it can be served later as the
        // next page.
        JSONObject last = new JSONObject(new String(java.nio.file.Files.readAllBytes(java.nio.file.Paths.get("stubs/station/data/articles.json")),
                java.nio.charset.StandardCharsets.UTF_8)).getJSONArray("topnews").getJSONObject(15);
        // Scrolling to the last of 15 rows asks for offset 15, size 10; with that page down the
        // list must stay at 15 rows.
        server.setDown("/api/News/topnews/15", true);
        try {
            rows.scrollToPosition(14);
            Host.until("the failed page", () -> server.requested("api.station.example/api/News/topnews/15/10")
                    && rows.getAdapter().getItemCount() == 15);
            // The same page then answers with one article whose startdate is not a date and whose
            // thumbnail is taken from articleThumbnail.
            server.setReply("/api/News/topnews/15/10", new JSONArray().put(last.put("startdate", "yesterday")
                    .put("thumbnail", last.getString("articleThumbnail"))).toString());
            // Holding all news replies back keeps the loading row visible while the activity is
            // stopped and restarted.
            server.setSlow("/api/News/", true);
        } finally {
            server.setDown("/api/News/topnews/15", false);
        }
        try {
            // Scrolling away and back asks for the failed page again, and the lifecycle round trip
            // must not lose that request.
            rows.scrollToPosition(0);
            shadowOf(Looper.getMainLooper()).idle();
            rows.scrollToPosition(14);
            shadowOf(Looper.getMainLooper()).idle();
            more.pause().stop().restart().start().resume();
            // The loading row, a view type of its own, stands last until the page comes.
            Host.until("the next page", () -> rows.getAdapter().getItemCount() == 16 && rows.getAdapter().getItemViewType(15) != 0);
        } finally {
            server.setSlow("/api/News/", false);
            server.setReply("/api/News/topnews/15/10", null);
        }
    }

    @Test
    public void bestOfCardPlaysItsPreview() {
        MainActivity main = home();
        // The card's play button answers once the card has loaded.
        Host.until("the best-of card", () -> !text(main, R.id.lblTitle_bo_home).isEmpty());
        // floatingActionButton2 plays the best-of preview; the time label reaching 00:01 shows
        // playback ran, and the clip must be saved to app storage.
        main.findViewById(R.id.floatingActionButton2).performClick();
        Host.until("the preview", () -> "00:01".equals(text(main, R.id.txt2)));
        assertTrue(main.getFileStreamPath("best-of.mp3").length() > 0);
    }

    @Test
    public void autoplayQuestionAndDataWarningBehaveAsAnswered() {
        // Clearing both flags makes this start ask the autoplay question and then show the data
        // warning.
        prefs.edit().putBoolean("za.co.solrovel.ofm.AUTO_ASK", false)
                .putBoolean("za.co.solrovel.ofm.SHOULD_NOT_SHOW_WARNING", false).commit();
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        AlertDialog question = (AlertDialog) ShadowDialog.getLatestDialog();
        // Answering yes turns autoplay on and starts the player.
        question.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("za.co.solrovel.ofm.AUTO_ON", false));
        startedPlayer();

        AlertDialog warning = (AlertDialog) ShadowDialog.getLatestDialog();
        assertTrue(warning.isShowing());
        ((CheckBox) warning.findViewById(R.id.checkbox)).setChecked(true);
        warning.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertTrue(prefs.getBoolean("za.co.solrovel.ofm.SHOULD_NOT_SHOW_WARNING", false));

        // The next start plays without asking or warning.
        Robolectric.buildActivity(MainActivity.class).setup();
        // The shown dialogs stay at the question and the warning, two in all, so the second start
        // asked nothing and still started the player.
        assertEquals(question, ShadowDialog.getShownDialogs().get(0));
        assertEquals(2, ShadowDialog.getShownDialogs().size());
        startedPlayer();
    }

    @Test
    public void autoplayAnsweredNoDoesNotPlay() {
        prefs.edit().putBoolean("za.co.solrovel.ofm.AUTO_ASK", false).commit();
        Robolectric.buildActivity(MainActivity.class).setup();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(AlertDialog.BUTTON_NEGATIVE).performClick();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        assertFalse(prefs.getBoolean("za.co.solrovel.ofm.AUTO_ON", true));
        assertTrue(prefs.getBoolean("za.co.solrovel.ofm.AUTO_ASK", false));
        assertNull(nextPlayerStart());
    }

    /** A media key as Android hands it to the app; what the receiver started, or null. */
    private Intent key(int code) {
        // Only a key-down event is sent, the form in which the receiver is handed the key here.
        new MusicIntentReceiver().onReceive(app, new Intent(Intent.ACTION_MEDIA_BUTTON)
                .putExtra(Intent.EXTRA_KEY_EVENT, new KeyEvent(KeyEvent.ACTION_DOWN, code)));
        return nextPlayerStart();
    }

    @Test
    public void mediaButtonsPauseTheStreamAndStartNothingWhenNothingPlays() throws Exception {
        // With nothing playing, neither a pause key nor audio becoming noisy may start the
        // service.
        assertNull(key(KeyEvent.KEYCODE_MEDIA_PAUSE));
        new MusicIntentReceiver().onReceive(app, new Intent(android.media.AudioManager.ACTION_AUDIO_BECOMING_NOISY));
        assertNull(nextPlayerStart());

        MainActivity main = home();
        prefs.edit().putInt("za.co.solrovel.ofm.SELECTED_STREAM", 1).commit();
        main.findViewById(R.id.imgPlay).performClick();
        ServiceController<AudioPlayerService> service = startedPlayer();
        assertTrue(player(service.get()).getPlayWhenReady());

        // The pause key comes back as a start of the service with the PAUSE action; delivering it
        // as start id 2 must stop the stream.
        Intent pause = key(KeyEvent.KEYCODE_MEDIA_PAUSE);
        assertEquals("za.co.solrovel.ofm.action.PAUSE", pause.getAction());
        service.withIntent(pause).startCommand(0, 2);
        assertFalse(player(service.get()).getPlayWhenReady());
    }

    @Test
    public void stopKeyEndsPlayingAsTheNotificationDoes() throws Exception {
        MainActivity main = home();
        prefs.edit().putInt("za.co.solrovel.ofm.SELECTED_STREAM", 1).commit();
        main.findViewById(R.id.imgPlay).performClick();
        ServiceController<AudioPlayerService> service = startedPlayer();
        Host.until("the player's notification", () -> !notifications().isEmpty());
        ListenLiveStopReceiver stopReceiver = takeStopReceiver();
        // The stop key's start must make the service stop itself, send the stop broadcast, drop
        // the notification and bring back the play button.
        service.withIntent(key(KeyEvent.KEYCODE_MEDIA_STOP)).startCommand(0, 2);
        assertTrue(shadowOf(service.get()).isStoppedBySelf());
        deliverStop(stopReceiver, main);
        assertTrue(notifications().isEmpty());
        assertShowsPlay(main);
    }

    @Test
    public void keysDuringThePreRollPauseAndResumeTheClip() throws Exception {
        MainActivity main = home();
        main.findViewById(R.id.imgPlay).performClick();
        ServiceController<AudioPlayerService> service = startedPlayer();
        // The service field named mp is read by reflection and used as a MediaPlayer.
        Field clip = AudioPlayerService.class.getDeclaredField("mp");
        clip.setAccessible(true);
        Host.until("the clip", () -> {
            try {
                return clip.get(service.get()) != null && ((MediaPlayer) clip.get(service.get())).isPlaying();
            } catch (IllegalAccessException e) {
                throw new AssertionError(e);
            }
        });
        MediaPlayer mp = (MediaPlayer) clip.get(service.get());
        // Counting log posts first lets the test tell when the clip's own end is logged.
        int logs = server.posted("LogListenLivePreRoll").size();

        service.withIntent(key(KeyEvent.KEYCODE_MEDIA_PLAY_PAUSE)).startCommand(0, 2);
        assertFalse(mp.isPlaying());
        // Three seconds is double the 1500 ms clip length, so a paused clip that still ended would
        // show as a new player or a started stream.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertSame(mp, clip.get(service.get()));
        assertFalse(player(service.get()).getPlayWhenReady());

        // Play resumes the same clip; once it ends its log is posted and the stream starts.
        service.withIntent(key(KeyEvent.KEYCODE_MEDIA_PLAY)).startCommand(0, 3);
        assertTrue(mp.isPlaying());
        Host.until("the clip's end", () -> server.posted("LogListenLivePreRoll").size() > logs);
        assertTrue(player(service.get()).getPlayWhenReady());
    }
}
