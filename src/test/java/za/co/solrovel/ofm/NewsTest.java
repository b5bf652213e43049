package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.view.View;
import android.webkit.WebView;
import android.widget.CheckBox;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowMediaPlayer;

import java.io.File;

import station.StationServer;
import za.co.solrovel.ofm.Media.ArticleActivity;
import za.co.solrovel.ofm.Media.ArticleWithPodcastsActivity;
import za.co.solrovel.ofm.Media.News.MoreNewsActivity;
import za.co.solrovel.ofm.Media.News.MoreNewsFragment;

@RunWith(StationTestRunner.class)
public class NewsTest {

    @After
    public void serverBack() {
        StationServer.start().setDown("/api/News/", false);
    }

    private static MainActivity openSection(int menuItem) {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuItem);
        Host.until("the section's rows", () -> main.findViewById(R.id.layout_news) != null
                && main.findViewById(R.id.layout_news).getVisibility() == View.VISIBLE);
        return main;
    }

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
    public void shareFromANewsTabAsksForStoragePermission() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_news_tabs);
        Host.until("the top news tab", () -> rows(main) != null && rows(main).getAdapter().getItemCount() == 10);

        rows(main).findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.btnAction1).performClick();
        Host.until("the permission prompt", () -> main.findViewById(R.id.snackbar_text) != null);
        assertEquals("Sharing requires permission to access device storage.",
                ((TextView) main.findViewById(R.id.snackbar_text)).getText().toString());
    }

    private static RecyclerView rows(MainActivity main) {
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
        assertTrue(heading, heading.startsWith("Top News: "));
        WebView body = article.findViewById(R.id.wvContent);
        assertTrue(shadowOf(body).getLastLoadDataWithBaseURL().data.contains("Officials gave an update"));
        RecyclerView more = article.findViewById(R.id.recycler_more);
        Host.until("the more strip", () -> more.getAdapter() != null && more.getAdapter().getItemCount() == 5);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        article.findViewById(R.id.btnAction1).performClick();
        Intent chooser = shadowOf(article).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, share.getAction());
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith(heading));
    }

    @Test
    public void podcastEpisodeIsDownloadedAndPlayed() throws Exception {
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(61000, 0));
        MainActivity main = openSection(R.id.action_agriculture);
        tapCard(main, R.id.recycler_AgriNews, 0);
        ArticleWithPodcastsActivity article = Host.startNext(main, ArticleWithPodcastsActivity.class);
        Host.endEnterTransition(article);
        article.findViewById(R.id.floatingActionButton2).performClick();

        TextView duration = article.findViewById(R.id.txt2);
        Host.until("the episode to play", () -> "01:01".equals(duration.getText().toString()));
        File episode = article.getFileStreamPath("farm-report-1.mp3");
        assertTrue(episode.length() > 0);
        assertEquals(2, ((LinearLayout) article.findViewById(R.id.linPodcasts)).getChildCount());
    }

    @Test
    public void ionoPageGivesTheEpisodeTitleAndAudioLink() throws Exception {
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
        StationServer.start().setDown("/api/News/", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_news);
        Host.until("the error", () -> main.findViewById(R.id.cardButtonRetryButton) != null
                && main.findViewById(R.id.cardButtonRetryButton).getVisibility() == View.VISIBLE);
        assertEquals(View.VISIBLE, main.findViewById(R.id.lblError).getVisibility());

        StationServer.start().setDown("/api/News/", false);
        main.findViewById(R.id.btnRetry).performClick();
        Host.until("the news after retry", () -> main.findViewById(R.id.layout_news).getVisibility() == View.VISIBLE);
    }
}
