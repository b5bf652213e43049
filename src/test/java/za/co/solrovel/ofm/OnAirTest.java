/*
 * Robolectric tests that drive the schedule screen, the chart tabs and menu of MainActivity, the
 * frequencies screen and a presenter podcast page against a StationServer that the tests can
 * switch down, slow or to a fixed reply. Schedule tests open SchedulesActivity as the home screen
 * does and count rows through shows(), which digs through nested fragments for a visible list.
 * Chart tests click a menu item and poll with Host.until until the list has filled. The back()
 * hook undoes those server switches after each test so an outage cannot leak into the next.
 * Podcast tests fix media durations through ShadowMediaPlayer before the page plays anything.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.util.ArrayList;
import java.util.List;

import station.StationServer;
import za.co.solrovel.ofm.OnAir.FrequenciesActivity;
import za.co.solrovel.ofm.OnAir.SaturdaysFragment;
import za.co.solrovel.ofm.OnAir.SchedulesActivity;
import za.co.solrovel.ofm.OnAir.SundaysFragment;
import za.co.solrovel.ofm.OnAir.WeekdaysFragment;
import za.co.solrovel.ofm.today.JusinCohenActivity;

@RunWith(StationTestRunner.class)
public class OnAirTest {

    /**
     * JUnit builds a new instance for each test, so start() runs before every test; the tests read
     * recorded votes from it and flip its endpoints down, slow or to a fixed reply by path.
     */
    private final StationServer server = StationServer.start();

    /**
     * Runs after every test and turns off each switch this class sets, so a failed feed or slow
     * reply in one test cannot change what the next one sees.
     */
    @After
    public void back() {
        server.setDown("/api/schedule/", false);
        server.setDown("/api/Charts/", false);
        server.setSlow("/api/", false);
        // Passing null drops the fixed schedule body that the times test installs, letting later
        // schedule loads get the server's normal schedule again.
        server.setReply("/api/schedule/CompleteSchedules", null);
    }

    private static SchedulesActivity openSchedules() {
        // As the home screen's Schedules button starts it.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), SchedulesActivity.class).putExtra("anim", 2);
        // setup() takes the activity through create, start and resume and makes it visible, so the
        // pager and its first pages exist on return, but their data still arrives later, which is
        // why callers wait.
        return Robolectric.buildActivity(SchedulesActivity.class, intent).setup().get();
    }

    /** The shows listed on the page of this type, once loaded. */
    private static int shows(SchedulesActivity schedules, Class<? extends Fragment> page) {
        // Schedule pages sit as child fragments of a top-level fragment, so both levels are
        // searched. A page counts only once its view exists and its list is VISIBLE, so a page
        // still loading or showing its error gives -1.
        for (Fragment host : schedules.getSupportFragmentManager().getFragments()) {
            for (Fragment fragment : host.getChildFragmentManager().getFragments()) {
                if (fragment.getClass() == page && fragment.getView() != null
                        && fragment.getView().findViewById(R.id.rvGlobalTop30).getVisibility() == View.VISIBLE) {
                    // The schedule pages reuse the rvGlobalTop30 id for their list, so the same
                    // lookup serves every day.
                    return ((RecyclerView) fragment.getView().findViewById(R.id.rvGlobalTop30)).getAdapter().getItemCount();
                }
            }
        }
        // -1 means no loaded page of that type yet; Host.until treats it as not done and polls
        // again.
        return -1;
    }

    @Test
    public void eachScheduleTabListsItsDaysShows() {
        SchedulesActivity schedules = openSchedules();
        ViewPager pager = schedules.findViewById(R.id.pager);
        // Tab 1 being SATURDAY places weekdays at 0 and Sunday at 2, the indexes that
        // setCurrentItem uses below.
        assertEquals("SATURDAY", pager.getAdapter().getPageTitle(1));
        // The server's default schedule gives 6 weekday shows and 3 each for Saturday and Sunday.
        Host.until("the weekday shows", () -> shows(schedules, WeekdaysFragment.class) == 6);
        pager.setCurrentItem(1);
        // The page beside the one shown loads too.
        Host.until("Saturday's shows", () -> shows(schedules, SaturdaysFragment.class) == 3);
        Host.until("Sunday's shows", () -> shows(schedules, SundaysFragment.class) == 3);
        pager.setCurrentItem(2);
        // Sunday was already loaded while Saturday was shown, so after moving to it the count is
        // read at once with no wait.
        assertEquals(3, shows(schedules, SundaysFragment.class));
    }

    @Test
    public void scheduleFeedErrorShowsTheError() {
        // Set before the activity opens so the very first schedule request fails.
        server.setDown("/api/schedule/", true);
        SchedulesActivity schedules = openSchedules();
        // lblError only exists once a page has been created, so its absence is treated as not done
        // rather than as a crash.
        Host.until("the error", () -> schedules.findViewById(R.id.lblError) != null
                && schedules.findViewById(R.id.lblError).getVisibility() == View.VISIBLE);
    }

    @Test
    public void scheduleTimesInAnotherFormShowAsTheyComeAndABrokenEntryShowsTheError() {
        // StartTime comes as hours and minutes while EndTime carries seconds and milliseconds, so
        // the screen must cope with both forms.
        String show = "{\"ImageUrl\": \"http://images.example/img/presenters/anna.png\", \"ShowHeading\": \"Breakfast\","
                + " \"Presenter\": \"Anna\", \"StartTime\": \"05:00\", \"EndTime\": \"09:00:00.000\", \"ScheduleType\": 0, \"BlogId\": 100}";
        server.setReply("/api/schedule/CompleteSchedules", "[" + show + "]");
        SchedulesActivity schedules = openSchedules();
        Host.until("the weekday show", () -> shows(schedules, WeekdaysFragment.class) == 1);
        RecyclerView rows = schedules.findViewById(R.id.rvGlobalTop30);
        TextView times = rows.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.scheduleWeekdayPresenter2);
        // Both times are cut to hours and minutes: "05:00" stays, "09:00:00.000" becomes "09:00".
        assertEquals("05:00 - 09:00", times.getText().toString());

        // BlogId turns from the number 100 into the string "none"; one bad field must put the
        // whole page into its error state.
        server.setReply("/api/schedule/CompleteSchedules", "[" + show.replace("\"BlogId\": 100", "\"BlogId\": \"none\"") + "]");
        // A fresh activity is opened so the new reply is fetched; the first one already holds its
        // loaded data.
        SchedulesActivity again = openSchedules();
        Host.until("the error", () -> again.findViewById(R.id.lblError).getVisibility() == View.VISIBLE);
    }

    @Test
    public void pagesLeftWhileLoadingLoadOnReturn() {
        // Every /api/ reply is held back, so the pause, stop, restart and resume below happen
        // while requests are still in flight.
        server.setSlow("/api/", true);
        ActivityController<SchedulesActivity> schedules = Robolectric.buildActivity(SchedulesActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), SchedulesActivity.class).putExtra("anim", 2)).setup();
        schedules.pause().stop().restart().start().resume();
        // The weekday shows must still appear after the screen came back, so a load started before
        // leaving is not lost.
        Host.until("the weekday shows", () -> shows(schedules.get(), WeekdaysFragment.class) == 6);

        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_top30);
        // Idling the main looper lets the menu click's screen change run before the lifecycle is
        // cycled.
        shadowOf(android.os.Looper.getMainLooper()).idle();
        main.pause().stop().restart().start().resume();
        // More than one row is the test of a filled chart: chart lists hold 11 rows with the first
        // song at position 1.
        Host.until("the chart", () -> ((RecyclerView) main.get().findViewById(R.id.rvGlobalTop30)).getAdapter().getItemCount() > 1);
    }

    @Test
    public void chartInfoErrorShowsTheError() {
        // Only the chart info call fails; the rest of the chart endpoints still answer.
        server.setDown("/api/Charts/GetCatChartInfo", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_top30);
        Host.until("the error", () -> main.findViewById(R.id.lblError) != null
                && main.findViewById(R.id.lblError).getVisibility() == View.VISIBLE);
    }

    /**
     * Opens a chart tab through its menu item and waits until its list exists and holds more than
     * one row, then returns that list.
     */
    private static RecyclerView chart(MainActivity main, int menuItem, int list) {
        shadowOf(main).clickMenuItem(menuItem);
        Host.until("the chart", () -> main.findViewById(list) != null
                && ((RecyclerView) main.findViewById(list)).getAdapter().getItemCount() > 1);
        return main.findViewById(list);
    }

    @Test
    public void globalTop30ListsSongsAndALikeIsSentAndKept() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        RecyclerView songs = chart(main, R.id.action_top30, R.id.rvGlobalTop30);
        assertEquals(11, songs.getAdapter().getItemCount());
        View first = songs.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Morning Light", ((TextView) first.findViewById(R.id.lblSong)).getText().toString());

        // The server's first vote count for entry 900, read before the click so the wait below can
        // look for exactly one more.
        int likes = server.votes(900)[0];
        first.findViewById(R.id.likeButton).performClick();
        Host.until("the like", () -> server.votes(900)[0] == likes + 1);
        // The like is also kept on the device as JSON in shared preferences under OFMLDS, with
        // likeneutraldislike 1 for a like.
        String kept = RuntimeEnvironment.getApplication().getSharedPreferences("OFM_LIKED_DISLIKED_SONGS", Context.MODE_PRIVATE)
                .getString("OFMLDS", "");
        assertTrue(kept, kept.contains("\"song\":\"Morning Light\"") && kept.contains("\"likeneutraldislike\":1"));
    }

    @Test
    public void top40ListsItsSongs() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The Top 40 chart has its own list, rvSATop5, but the same 11-row shape with its first
        // song at position 1.
        RecyclerView songs = chart(main, R.id.action_top40, R.id.rvSATop5);
        assertEquals(11, songs.getAdapter().getItemCount());
        assertEquals("After Rain", ((TextView) songs.findViewHolderForAdapterPosition(1).itemView.findViewById(R.id.lblSong)).getText().toString());
    }

    @Test
    public void frequenciesOpen() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_frequencies);
        // The frequencies menu item leads from main to FrequenciesActivity, which Host.startNext
        // hands back for checking.
        FrequenciesActivity frequencies = Host.startNext(main, FrequenciesActivity.class);
        assertEquals("Frequencies", frequencies.getSupportActionBar().getTitle().toString());
        assertTrue(frequencies.findViewById(R.id.content_frame).isShown());
    }

    @Test
    public void presenterPageDownloadsAndPlaysItsPodcast() throws Exception {
        // Every media source reports a 90000 ms length with no preparation delay; 90000 ms is 1
        // minute 30 seconds, shown below as "01:30".
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        // As the home screen's presenter card starts it, with the podcast's address.
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JusinCohenActivity.class)
                .putExtra("anim", 0).putExtra("path", "http://content.example/podcasts/business-tips.mp3");
        JusinCohenActivity page = Robolectric.buildActivity(JusinCohenActivity.class, intent).setup().get();
        // The page's entering transition is ended first, then the play button is pressed.
        Host.endEnterTransition(page);
        page.findViewById(R.id.floatingActionButton2).performClick();

        TextView duration = page.findViewById(R.id.txt2);
        Host.until("the podcast to play", () -> "01:30".equals(duration.getText().toString()));
        // The podcast is stored in the app's files under the last part of its address, and must be
        // non-empty, so it was downloaded before playing.
        assertTrue(page.getFileStreamPath("business-tips.mp3").length() > 0);
    }

    @Test
    public void presenterPageReleasesItsPlayerWhenLeftPausedOrClosedWhilePlaying() throws Exception {
        // Every player the page creates is recorded, so each visit can be checked by its own
        // player, the latest one last in the list.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(90000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), JusinCohenActivity.class)
                .putExtra("anim", 0).putExtra("path", "http://content.example/podcasts/business-tips.mp3");

        ActivityController<JusinCohenActivity> paused = Robolectric.buildActivity(JusinCohenActivity.class, intent).setup();
        Host.endEnterTransition(paused.get());
        paused.get().findViewById(R.id.floatingActionButton2).performClick();
        Host.until("the podcast to play", () -> players.size() == 1 && players.get(0).isPlaying());
        // The second click pauses playback; back is then pressed with the player paused.
        paused.get().findViewById(R.id.floatingActionButton2).performClick();
        paused.get().onBackPressed();
        // END is the shadow player's state after release, so the paused player must be released on
        // leaving.
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(0)).getState());

        ActivityController<JusinCohenActivity> closed = Robolectric.buildActivity(JusinCohenActivity.class, intent).setup();
        Host.endEnterTransition(closed.get());
        closed.get().findViewById(R.id.floatingActionButton2).performClick();
        Host.until("the podcast to play", () -> players.size() > 1 && players.get(players.size() - 1).isPlaying());
        // This visit is destroyed while still playing, and its player, the newest in the list,
        // must be released too.
        closed.pause().stop().destroy();
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
    }
}
