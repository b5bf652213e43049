/*
 * Checks the news and podcast screens against StationServer, whose replies, outages and delays the
 * tests change per path with setReply, setDown and setSlow; serverBack undoes them after every
 * test. Most tests open a section from MainActivity's menu, wait with Host.until for its rows,
 * then scroll or tap cards and follow the activities started through Host.started or
 * Host.startNext. Paging is checked by scrolling to the last row and counting adapter items;
 * failures by taking a path down, waiting for the request, then bringing the path back and
 * scrolling again. Podcast tests fix media durations through ShadowMediaPlayer and record each
 * player it creates.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import station.StationServer;
import za.co.solrovel.ofm.Media.ArticleActivity;
import za.co.solrovel.ofm.Media.ArticleWithPodcastsActivity;
import za.co.solrovel.ofm.Media.News.MoreNewsActivity;
import za.co.solrovel.ofm.Media.News.MoreNewsFragment;

@RunWith(StationTestRunner.class)
public class NewsTest {

    private final StationServer server = StationServer.start();

    @After
    public void serverBack() {
        // Resets every path a test may change, including a null reply on each of the four section
        // paths that tests override.
        server.setDown("/api/News/", false);
        server.setDown("/e/", false);
        server.setSlow("/api/", false);
        for (String path : new String[]{"/api/News/localnews/0/5", "/api/News/rugby/0/5", "/api/News/agrinews/0/5", "/api/News/nationalnews/0/5"}) {
            server.setReply(path, null);
        }
    }

    /** The first five articles of a section as the feed gives them, with their dates in another form. */
    private static String withDatesInAnotherForm(String section) throws Exception {
        // Reads the articles file relative to the working directory and keeps the section's first
        // five, each given the word yesterday as its start date and a thumbnail copied from
        // articleThumbnail; a section of fewer than five would make getJSONObject throw.
        JSONArray articles = new JSONObject(new String(Files.readAllBytes(Paths.get("stubs/station/data/articles.json")),
                StandardCharsets.UTF_8)).getJSONArray(section);
        JSONArray page = new JSONArray();
        for (int i = 0; i < 5; i++) {
            JSONObject article = articles.getJSONObject(i);
            page.put(article.put("startdate", "yesterday").put("thumbnail", article.getString("articleThumbnail")));
        }
        return page.toString();
    }

    @Test
    public void sectionsWithDatesInAnotherFormStillShow() throws Exception {
        // Three sections get replies with the changed dates; openSection waiting for a visible
        // layout_news is the assertion for each.
        server.setReply("/api/News/localnews/0/5", withDatesInAnotherForm("localnews"));
        server.setReply("/api/News/rugby/0/5", withDatesInAnotherForm("rugby"));
        server.setReply("/api/News/agrinews/0/5", withDatesInAnotherForm("agrinews"));
        openSection(R.id.action_news);
        openSection(R.id.action_sport);
        openSection(R.id.action_agriculture);
    }

    @Test
    public void sectionChosenAgainFromTheMenuLoadsAgain() {
        MainActivity main = openSection(R.id.action_news);
        // Choosing the section it already shows must bring the section's layout back to visible
        // once it has loaded again.
        shadowOf(main).clickMenuItem(R.id.action_news);
        shadowOf(Looper.getMainLooper()).idle();
        Host.until("the section's rows again", () -> main.findViewById(R.id.layout_news).getVisibility() == View.VISIBLE);
    }

    @Test
    public void sectionThatCannotBeReadShowsTheError() throws Exception {
        // An array whose only item holds just TID cannot be shown as articles, so lblError is
        // expected to appear and the loading bar to be gone.
        server.setReply("/api/News/nationalnews/0/5", "[{\"TID\": 1}]");
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_news);
        Host.until("the error", () -> main.findViewById(R.id.lblError) != null
                && main.findViewById(R.id.lblError).getVisibility() == View.VISIBLE);
        assertEquals(View.GONE, main.findViewById(R.id.pbLoading).getVisibility());
    }

    @Test
    public void sectionsLeftWhileLoadingLoadOnReturn() {
        // Every API reply is slowed, so the section is still loading when the activity is paused,
        // stopped and restarted; the load must still complete after the return.
        server.setSlow("/api/", true);
        ActivityController<MainActivity> main = Robolectric.buildActivity(MainActivity.class).setup();
        shadowOf(main.get()).clickMenuItem(R.id.action_agriculture);
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop().restart().start().resume();
        Host.until("the agriculture news", () -> main.get().findViewById(R.id.layout_news).getVisibility() == View.VISIBLE);

        shadowOf(main.get()).clickMenuItem(R.id.action_news_tabs);
        shadowOf(Looper.getMainLooper()).idle();
        main.pause().stop().restart().start().resume();
        // The first page of the top news tab holds ten rows, so ten items shows it loaded after
        // the return.
        Host.until("the top news tab", () -> rows(main.get()) != null && rows(main.get()).getAdapter().getItemCount() == 10);
    }

    @Test
    public void pageThatFailsLoadsOnTheNextScroll() {
        MainActivity main = openSection(R.id.action_news);
        main.findViewById(R.id.btnMoreLocal).performClick();
        MoreNewsActivity list = Host.startNext(main, MoreNewsActivity.class);
        RecyclerView rows = list.findViewById(R.id.rvNews);
        // Only paths under localnews/5 fail, so the next page's request, localnews/5/10, fails;
        // the test waits until it was seen and the list still has 5 items.
        server.setDown("/api/News/localnews/5", true);
        rows.scrollToPosition(4);
        Host.until("the failed page", () -> server.requested("api.station.example/api/News/localnews/5/10")
                && rows.getAdapter().getItemCount() == 5);
        server.setDown("/api/News/localnews/5", false);
        // Scrolling to the top and down again is what asks for the page once more; the earlier
        // failure must not stop it, and the list reaches 12 items.
        rows.scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        rows.scrollToPosition(4);
        Host.until("the next page", () -> rows.getAdapter().getItemCount() == 12);

        MainActivity tabs = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(tabs).clickMenuItem(R.id.action_news_tabs);
        Host.until("the top news tab", () -> rows(tabs) != null && rows(tabs).getAdapter().getItemCount() == 10);
        // The same check on the tabbed top news: a failed second page leaves 10 rows, and the
        // retry brings the list to 16.
        server.setDown("/api/News/topnews/10", true);
        rows(tabs).scrollToPosition(9);
        Host.until("the failed page", () -> server.requested("api.station.example/api/News/topnews/10/10")
                && rows(tabs).getAdapter().getItemCount() == 10);
        server.setDown("/api/News/topnews/10", false);
        rows(tabs).scrollToPosition(0);
        shadowOf(Looper.getMainLooper()).idle();
        rows(tabs).scrollToPosition(9);
        Host.until("the second page", () -> rows(tabs).getAdapter().getItemCount() == 16);
    }

    /**
     * Opens a fresh MainActivity on a menu section and waits for layout_news to be visible; the
     * null check covers the time before that view can be found.
     */
    private static MainActivity openSection(int menuItem) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuItem);
        Host.until("the section's rows", () -> main.findViewById(R.id.layout_news) != null
                && main.findViewById(R.id.layout_news).getVisibility() == View.VISIBLE);
        return main;
    }

    /**
     * Clicks the card inside the bound row at this position; the row must already be laid out, or
     * findViewHolderForAdapterPosition returns null and this throws.
     */
    private static void tapCard(MainActivity main, int row, int position) {
        RecyclerView recycler = main.findViewById(row);
        recycler.findViewHolderForAdapterPosition(position).itemView.findViewById(R.id.crdCard).performClick();
    }

    @Test
    public void sectionMoreOpensPagedListThatLoadsTheNextPageWithoutSkipping() {
        MainActivity main = openSection(R.id.action_news);
        main.findViewById(R.id.btnMoreLocal).performClick();
        MoreNewsActivity list = Host.startNext(main, MoreNewsActivity.class);
        RecyclerView rows = list.findViewById(R.id.rvNews);
        // The paged list starts with the five articles the section showed.
        assertEquals(5, rows.getAdapter().getItemCount());

        rows.scrollToPosition(4);
        // The local section has 12 articles: the 5 shown and the 7 after them.
        Host.until("the next page", () -> rows.getAdapter().getItemCount() == 12);
    }

    @Test
    public void newsTabLoadsAndPages() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_news_tabs);
        Host.until("the top news tab", () -> rows(main) != null && rows(main).getAdapter().getItemCount() == 10);

        rows(main).scrollToPosition(9);
        Host.until("the second page", () -> rows(main).getAdapter().getItemCount() == 16);
    }

    @Test
    public void shareFromANewsTabAsksForStorageThenSharesTheText() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_news_tabs);
        Host.until("the top news tab", () -> rows(main) != null && rows(main).getAdapter().getItemCount() == 10);

        // The first press on the first card's share button asks for storage read permission; the
        // test checks that request, then grants it so the second press can share.
        View card = rows(main).findViewHolderForAdapterPosition(0).itemView;
        card.findViewById(R.id.btnAction1).performClick();
        Host.until("the permission prompt", () -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        // Once the picture has loaded it goes to the device's picture store, which takes none here.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Waits for the card's picture to be loaded, then idles 300 ms more so steps posted after
        // the load run before the share is pressed.
        Host.until("the card's picture", () -> loaded(card.findViewById(R.id.imgImage)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        card.findViewById(R.id.btnAction1).performClick();
        // The share is started by action as a chooser, so Host.started gets no type and the send
        // intent is read from its EXTRA_INTENT.
        Intent share = Host.started(main, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
    }

    private static boolean loaded(View picture) {
        Drawable drawable = ((ImageView) picture).getDrawable();
        // A picture counts as loaded only when the drawable is a bitmap 64 pixels wide; any other
        // drawable, or a bitmap of another width, does not.
        return drawable instanceof BitmapDrawable && ((BitmapDrawable) drawable).getBitmap().getWidth() == 64;
    }

    private static RecyclerView rows(MainActivity main) {
        // The tab's list lives in a MoreNewsFragment; this returns the list of the first one with
        // a view, or null while none has one, which callers check before reading the adapter.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof MoreNewsFragment && fragment.getView() != null) {
                return fragment.getView().findViewById(R.id.rvNews);
            }
        }
        return null;
    }

    @Test
    public void articleOpensWithItsBodyAndMoreStripAndSharesIt() {
        MainActivity main = openSection(R.id.action_news);
        tapCard(main, R.id.recycler_topnews, 0);
        ArticleActivity article = Host.startNext(main, ArticleActivity.class);

        String heading = ((TextView) article.findViewById(R.id.lblHeading)).getText().toString();
        // The heading is passed as the failure message, so a wrong heading is shown when this
        // fails.
        assertTrue(heading, heading.startsWith("Top News: "));
        WebView body = article.findViewById(R.id.wvContent);
        // The body is put in with loadDataWithBaseURL, read back here through the WebView's
        // shadow.
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Officials gave an update"));
        RecyclerView more = article.findViewById(R.id.recycler_more);
        // The more strip below the article fills from the network with five items.
        Host.until("the more strip", () -> more.getAdapter() != null && more.getAdapter().getItemCount() == 5);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Host.until("the article's picture", () -> loaded(article.findViewById(R.id.imgImage)));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        article.findViewById(R.id.btnAction1).performClick();
        // The chooser is read straight from the next started activity rather than through
        // Host.started.
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(heading));
        // The device's picture store takes no copy of the picture here, so the text goes alone.
        assertEquals("text/plain", share.getType());
    }

    @Test
    public void podcastEpisodeIsDownloadedAndPlayed() throws Exception {
        // Every media source reports a duration of 61000 ms, which the player shows as 01:01,
        // minutes and seconds.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        MainActivity main = openSection(R.id.action_agriculture);
        tapCard(main, R.id.recycler_AgriNews, 0);
        ArticleWithPodcastsActivity article = Host.startNext(main, ArticleWithPodcastsActivity.class);
        Host.endEnterTransition(article);
        article.findViewById(R.id.floatingActionButton2).performClick();

        TextView duration = article.findViewById(R.id.txt2);
        Host.until("the episode to play", () -> "01:01".equals(duration.getText().toString()));
        // The episode is saved in the app's files directory; a length above zero shows the
        // download was written.
        File episode = article.getFileStreamPath("farm-report-1.mp3");
        assertTrue(episode.length() > 0);
        assertEquals(2, ((LinearLayout) article.findViewById(R.id.linPodcasts)).getChildCount());
    }

    @Test
    public void episodePlayerIsReleasedWhenLeftPausedOrClosedWhilePlaying() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        List<MediaPlayer> players = new ArrayList<>();
        // Every MediaPlayer created is recorded, so the last in the list is the one the play
        // button just made.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        MainActivity main = openSection(R.id.action_agriculture);
        // Runs twice: first the episode is paused and back pressed, then it is left playing and
        // the activity destroyed; both ways the player must end in END, the state a released
        // player is in.
        for (boolean paused : new boolean[]{true, false}) {
            tapCard(main, R.id.recycler_AgriNews, 0);
            ActivityController<ArticleWithPodcastsActivity> article = Robolectric.buildActivity(
                    ArticleWithPodcastsActivity.class, Host.started(main, ArticleWithPodcastsActivity.class)).setup();
            Host.endEnterTransition(article.get());
            int before = players.size();
            article.get().findViewById(R.id.floatingActionButton2).performClick();
            // Waits for a new player that is playing, so the click that follows pauses a playing
            // episode.
            Host.until("the episode to play", () -> players.size() > before && players.get(players.size() - 1).isPlaying());
            if (paused) {
                article.get().findViewById(R.id.floatingActionButton2).performClick();
                article.get().onBackPressed();
            } else {
                article.pause().stop().destroy();
            }
            assertEquals(ShadowMediaPlayer.State.END, shadowOf(players.get(players.size() - 1)).getState());
        }
    }

    @Test
    public void podcastPageThatFailsLeavesTheArticleReadable() throws Exception {
        // With /e/ down the podcast page fails, but the article's body and heading must still show
        // and the pbIono bar be hidden.
        server.setDown("/e/", true);
        MainActivity main = openSection(R.id.action_agriculture);
        tapCard(main, R.id.recycler_beforedawn, 0);
        ArticleWithPodcastsActivity article = Host.startNext(main, ArticleWithPodcastsActivity.class);
        Host.endEnterTransition(article);
        Host.until("the article", () -> article.findViewById(R.id.wvContent).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, article.findViewById(R.id.lblHeading).getVisibility());
        assertEquals(View.GONE, article.findViewById(R.id.pbIono).getVisibility());
    }

    @Test
    public void ionoPageGivesTheEpisodeTitleAndAudioLink() throws Exception {
        // The beforedawn card's episodes come from the iono page: one row is expected with the
        // page's title, and playing it must download episode-7301.mp3.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(1000, 0));
        MainActivity main = openSection(R.id.action_agriculture);
        tapCard(main, R.id.recycler_beforedawn, 0);
        ArticleWithPodcastsActivity article = Host.startNext(main, ArticleWithPodcastsActivity.class);
        Host.endEnterTransition(article);

        LinearLayout episodes = article.findViewById(R.id.linPodcasts);
        Host.until("the iono page", () -> episodes.getChildCount() == 1);
        CheckBox episode = episodes.getChildAt(0).findViewById(R.id.checkBox);
        assertEquals("Before Dawn: the morning's farming news", episode.getText().toString());

        article.findViewById(R.id.floatingActionButton2).performClick();
        Host.until("the episode from the page's audio link", () -> article.getFileStreamPath("episode-7301.mp3").length() > 0);
    }

    @Test
    public void feedErrorShowsRetryAndRetryReloads() {
        // The news API is taken down before the activity opens, so the first load fails and shows
        // both the retry card and lblError.
        StationServer.start().setDown("/api/News/", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_news);
        Host.until("the error", () -> main.findViewById(R.id.cardButtonRetryButton) != null
                && main.findViewById(R.id.cardButtonRetryButton).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lblError).getVisibility());

        // Once the API is back, pressing btnRetry must load again and show layout_news.
        StationServer.start().setDown("/api/News/", false);
        main.findViewById(R.id.btnRetry).performClick();
        Host.until("the news after retry", () -> main.findViewById(R.id.layout_news).getVisibility() == View.VISIBLE);
    }
}
