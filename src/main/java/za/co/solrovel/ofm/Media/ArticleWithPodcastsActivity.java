/*
 * Shows a news article with its attached audio episodes and a small player for them. The article
 * comes from intent extras or, when only an id is passed, from a JSON request that parseArticle
 * turns into an Article; either way loadArticle builds the screen. If any episode has an iono
 * link, getIonoDownload first reads that page for a title and audio address, and the episode list
 * is built only once every entry has resolved. The list rows work as a single-choice group that
 * sets selectedPC and isIono. The play button then plays a cached file or fetches it with
 * downloadPreview before playPreview starts a MediaPlayer, and the state kept in mp, isPlaying and
 * shouldUpdate is reset by row switches, back navigation, playback completion and onDestroy.
 */
package za.co.solrovel.ofm.Media;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.DateUtils;
import android.transition.Transition;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.io.File;
import java.io.FileOutputStream;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

/**
 * Holds all state for one article visit. The episode rows, the preview request queue and the
 * player are created later by loadArticle or getIonoDownload and are released by onBackPressed and
 * onDestroy, so most fields stay null until that setup has run.
 */
public class ArticleWithPodcastsActivity extends AppCompatActivity {

    /**
     * Article values taken from the intent or copied in from a fetched Article. An empty image
     * extra is replaced by the placeholder address, while a missing one stays null.
     */
    String strImage, strHeading, strDate, strContent, strTeaser;
    /**
     * Episodes of the article, each with heading, podcast and iono strings. A JSON null reaches
     * this list as the four-letter text null, so the code tests against that text. getIonoDownload
     * overwrites heading and iono in place.
     */
    private ArrayList<Podcast> podcasts;

    private boolean loaded = false;
    /**
     * Set from the moment play is pressed until pause, completion, a row switch or back, so it
     * also covers the time spent downloading and preparing, not only audible playback.
     */
    private boolean isPlaying = false;
    /**
     * The one player for the chosen episode. Null means nothing is prepared. A paused episode
     * keeps its instance, so the next play press resumes it through mp.start() instead of building
     * a new player.
     */
    private MediaPlayer mp;
    WebView wvContent;
    /**
     * One flag per podcast, added in list order, so index i always matches podcasts.get(i).
     * Entries without an iono link start true, and the others turn true when getIonoDownload
     * resolves them.
     */
    private ArrayList<Boolean> didLoad = new ArrayList<>();

    /**
     * Source of the chosen episode. When isIono is true it is a full audio URL; otherwise it is a
     * path that is appended to the fixed content host.
     */
    private String selectedPC = "";
    /**
     * Tells the play button how to read selectedPC and is always set together with it. The local
     * isIono inside loadArticle is a separate check over the whole list.
     */
    private Boolean isIono = false;

    /**
     * Player position and length in milliseconds, stored as doubles and cast to long before
     * formatting.
     */
    private double startTime = 0;
    private double finalTime = 0;
    /**
     * Rows of the episode list in podcast order, so a row's index here is also the index of its
     * podcast.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<>();
    /**
     * Row whose episode is selected. A click on any other row stops and releases the current
     * player before the source changes.
     */
    private CheckBox currentCheckBox;
    private AppCompatSeekBar seekbar;
    private TextView tx1, tx2, tx3;
    /**
     * Main-thread handler that runs the UpdateSongTime loop.
     */
    private Handler myHandler = new android.os.Handler();
    /**
     * Volley tags of the iono page requests, one per resolved podcast, kept so that onBackPressed
     * can cancel them by name.
     */
    private ArrayList<String> tags = new ArrayList<>();

    /**
     * Separate queue on a HurlStack, created when the episode list is built. Only preview
     * downloads tagged REQ_PREVIEW are added to it, so it must exist before downloadPreview or any
     * cancelAll on it runs.
     */
    private RequestQueue mRequestQueue;
    /**
     * Gate for the progress loop. UpdateSongTime reposts itself only while this is true, so
     * setting it to false ends the loop at its next tick.
     */
    private Boolean shouldUpdate = false;
    /**
     * Makes the setup in the transition-end listener run at most once; it is cleared after the
     * first end.
     */
    boolean enter = true;
    /**
     * Set when the intent carries a tid. loadArticle then skips the shared-element transition and
     * builds the screen at once.
     */
    boolean isNotification = false;

    /**
     * Ticks every 100 ms while shouldUpdate is true, copying the player position into the
     * elapsed-time label and the seek bar.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            if (shouldUpdate) {
                startTime = mp.getCurrentPosition();
                // Shows whole minutes and the leftover seconds. For 125000 ms, toMinutes gives 2
                // and toSeconds gives 125, and 125 - 120 = 5, so the label reads 02:05. Minutes
                // are not folded into hours, so 3700000 ms reads 61:40.
                tx1.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                        TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
                seekbar.setProgress((int) startTime);
                // Reposting from inside the runnable keeps the loop alive. It stops only when
                // shouldUpdate is false at a tick.
                myHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Reads the extras, then either fetches the article by tid or renders the passed values at
     * once. Only the second case logs the select event here; the fetch logs its own event once it
     * succeeds.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Every view id used below must exist in this layout, since lookups are not checked for
        // null.
        setContentView(R.layout.activity_article_w_podcasts);

        RelativeLayout rl1 = findViewById(R.id.relProgressLayout);
        // The full-screen loading overlay starts hidden and is shown only while the article is
        // fetched. loadArticle hides it again at its end.
        rl1.setVisibility(View.GONE);

        // Sets the up arrow that onOptionsItemSelected maps to onBackPressed.
        setupToolbar();

        Intent i = getIntent();
        final String tid = i.getStringExtra("tid");
        // Any tid marks the visit as opened from a notification. That changes how loadArticle
        // builds the screen, even when full article data came along with it.
        if (tid != null){
            isNotification = true;
        }
        strImage = i.getStringExtra("image");
        // Only an empty string is replaced; a missing extra stays null and is passed on as it is.
        if (strImage != null && strImage.equals(""))
            strImage = "https://content.example/img/news_placeholder_360x270.jpg?w=350&h=240&mode=crop&anchor=middlecenter";
        strHeading = i.getStringExtra("heading");
        strDate = i.getStringExtra("date");
        strContent = i.getStringExtra("content");
        strTeaser = i.getStringExtra("teaser");
        // loadArticle loops over this list, so it has to be present whenever a heading is passed.
        podcasts = i.getParcelableArrayListExtra("podcasts");

        // No article data was passed in: fetch the article by its id
        if (strHeading == null){
            rl1.setVisibility(View.VISIBLE);
            // The overlay shown above stays up until loadArticle runs from the response callback.
            getArticle(tid);
        } else {
            loadArticle(strImage, strHeading, strDate, strContent, strTeaser);

            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, tid);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, strHeading);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "article_w_podcast");
            // Logged with content type article_w_podcast. The fetched path logs
            // notification_article_w_podcast instead, which keeps the two entry routes apart in
            // analytics.
            AppController.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * Turns the server's start date into a relative phrase by trying two layouts in order:
     * day/month/year with slashes, then year-month-day with dashes. "05/3/2020 14:30:00" matches
     * the first layout. "2020-03-05 14:30:00" fails the first at the dash after the year and then
     * matches the second.
     */
    private String getTimeDiff(String startDate){
        // The current time is the reference point for the relative span.
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
        Date d1 = null;

        try {
            d1 = sdf.parse(startDate);
        } catch (ParseException e) {
            // A failed first parse is only logged; d1 stays null, so the second layout is tried.
            e.printStackTrace();
        }

        if (d1 == null){
            SimpleDateFormat sdf3 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                // The second layout gets the same string unchanged, and a failure here leaves d1
                // null as well.
                d1 = sdf3.parse(startDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A date in neither form leaves the label empty.
        if (d1 == null) return "";
        // A minimum resolution of 0 sets no smallest unit, so a date a few seconds old is
        // described in seconds, and a future date reads as "in ...".
        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(d1.getTime(), date.getTime(), 0);

        return relativeDate.toString();
    }

    /**
     * Maps one article JSON object to an Article. A missing TID, heading, teaser, content,
     * startdate, articleImage or articleThumbnail throws JSONException to the caller, while any
     * problem with the podcasts is absorbed here.
     */
    private Article parseArticle(JSONObject response) throws JSONException {

        ArrayList<Podcast> podcasts = new ArrayList<>();

        try {
            // On a JSON null, getString returns the text null, which is the marker the rest of the
            // class tests for.
            JSONArray podcastsJson = response.getJSONArray("podCasts");

            for (int z = 0; z < podcastsJson.length(); z++) {
                JSONObject pc = podcastsJson.getJSONObject(z);

                // Every entry needs all three keys; a missing one throws and ends the loop early.
                Podcast p = new Podcast(pc.getString("heading"), pc.getString("podcast"), pc.getString("iono"));
                podcasts.add(p);
            }
        } catch (JSONException ignored){}

        Article a = new Article(
                response.getInt("TID"),
                response.getString("heading"),
                response.getString("teaser"),
                response.getString("content"),
                getTimeDiff(response.getString("startdate")),
                response.getString("articleImage"),
                response.getString("articleThumbnail"),
                podcasts
        );

        // Same rule as in onCreate: an empty image gets the placeholder, and a null stays null.
        if (a.getImage() != null && a.getImage().equals(""))
            a.setImage("https://content.example/img/news_placeholder_360x270.jpg?w=350&h=240&mode=crop&anchor=middlecenter");

        return a;
    }

    /**
     * Fetches one article by tid and renders it through loadArticle. Any failure shows an error
     * label with a retry button that calls this method again with the same tid.
     */
    private void getArticle(final String tid) {
        // The endpoint string from resources is used as a prefix, and the tid is appended as it
        // is, without encoding.
        String url = getResources().getString(R.string.api_get_article) + tid;

        JsonObjectRequest jsonObjectReq = new JsonObjectRequest(Request.Method.GET,
                url, null,
                new Response.Listener<JSONObject>() {

                    @SuppressLint("SetTextI18n")
                    @Override
                    public void onResponse(JSONObject response) {

                        try {

                            // A JSONException from parsing jumps to the catch below before any
                            // field is changed.
                            Article a = parseArticle(response);
                            String strContent = a.getContent();
                            strHeading = a.getHeading();
                            strDate = a.getDate();
                            // The local strContent hides the field, so the field is assigned
                            // through the outer instance.
                            ArticleWithPodcastsActivity.this.strContent = strContent;
                            strTeaser = a.getTeaser();
                            // Replaces the field list, so that loadArticle and the later row
                            // clicks index the fetched episodes.
                            podcasts = a.getPodcasts();
                            // The Volley listener runs on the main thread, so the view work inside
                            // loadArticle can happen here.
                            loadArticle(a.getImage(), a.getHeading(), a.getDate(), strContent, a.getTeaser());

                            Bundle bundle = new Bundle();
                            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, tid);
                            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, a.getHeading());
                            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "notification_article_w_podcast");
                            // Logged only after a successful parse and render.
                            AppController.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                        } catch (final JSONException e) {
                            // A parse failure is handled like a network error, with the same label
                            // and retry button.
                            e.printStackTrace();

                            final ProgressBar pb = findViewById(R.id.pbLoading_content);
                            final TextView lblError = findViewById(R.id.lblError);
                            final Button btnRetry = findViewById(R.id.btnRetry);
                            pb.setVisibility(View.GONE);
                            lblError.setText("Whoops, something went wrong.");
                            lblError.setVisibility(View.VISIBLE);
                            btnRetry.setVisibility(View.VISIBLE);
                            // Each failure sets a new listener that replaces the previous one, so
                            // one click starts one retry.
                            btnRetry.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    // The loading spinner comes back and the error controls are
                                    // hidden while the retry runs.
                                    pb.setVisibility(View.VISIBLE);
                                    lblError.setVisibility(View.GONE);
                                    btnRetry.setVisibility(View.GONE);
                                    getArticle(tid);
                                }
                            });
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Same error display as for a parse failure; the retry button calls getArticle
                // again with the tid captured above.
                final ProgressBar pb = findViewById(R.id.pbLoading_content);
                final TextView lblError = findViewById(R.id.lblError);
                final Button btnRetry = findViewById(R.id.btnRetry);
                pb.setVisibility(View.GONE);
                lblError.setText("Whoops, something went wrong.");
                lblError.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.VISIBLE);
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        pb.setVisibility(View.VISIBLE);
                        lblError.setVisibility(View.GONE);
                        btnRetry.setVisibility(View.GONE);
                        getArticle(tid);
                    }
                });
            }
        });

        // 20 s timeout with one retry and a backoff multiplier of 1. Volley adds timeout times
        // multiplier on each retry, so the second attempt waits 20000 + 20000 = 40000 ms, about 60
        // s in all before onErrorResponse runs.
        int socketTimeout = 20000;
        RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, 1, 1f);
        jsonObjectReq.setRetryPolicy(policy);

        // Sent on the app-wide queue under the tag json_article.
        AppController.getInstance().addToRequestQueue(jsonObjectReq, "json_article");
    }

    /**
     * Builds the article screen in one of two ways. Opened from a list (no tid), it holds the
     * shared-element enter transition until the image callback answers and does the rest of the
     * setup when that transition ends. Opened from a notification, it does the same setup at once.
     * In both routes, an iono link anywhere in the list defers the episode rows to
     * getIonoDownload.
     */
    private void loadArticle(String strImage, final String strHeading, final String strDate, final String strContent, final String strTeaser) {
        if (!isNotification){
            // Held until one of the image callbacks below calls startPostponedEnterTransition.
            postponeEnterTransition();
            // Show the placeholder, then load the article image
            ((ImageView) findViewById(R.id.imgImage)).setImageResource(R.drawable.image_placeholder);

            // Every outcome (a bitmap, an empty container or an error) resumes the transition. On
            // a cache miss, Volley's ImageLoader first answers at once with a null bitmap and
            // calls again when the download finishes, so the broken-image drawable and the
            // transition start can come before the real bitmap.
            AppController.getInstance().getImageLoader().get(strImage, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                    ImageView iv = findViewById(R.id.imgImage);
                    if (imageContainer.getBitmap() != null) {
                        iv.setImageBitmap(imageContainer.getBitmap());
                        startPostponedEnterTransition();
                    } else {
                        iv.setImageResource(R.drawable.image_broken);
                        startPostponedEnterTransition();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError volleyError) {
                    ImageView iv = findViewById(R.id.imgImage);
                    iv.setImageResource(R.drawable.image_broken);
                    startPostponedEnterTransition();
                }
            });

            // The remaining setup waits for the end of the shared-element enter transition, on the
            // window's transition object.
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {}

                @Override
                public void onTransitionEnd(Transition transition) {


                    // Only the first end of the transition does the setup; enter is cleared below.
                    if (enter) {

                    ProgressBar pb = findViewById(R.id.pbIono);
                    // Tints the iono spinner with the primary colour. It stays invisible unless
                    // resolution starts below.
                    pb.getIndeterminateDrawable().setColorFilter(
                            ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.colorPrimary),
                            android.graphics.PorterDuff.Mode.SRC_ATOP);
                    pb.setVisibility(View.INVISIBLE);

                    // Load seekbar
                    seekbar = findViewById(R.id.seekBar);
                    // Tints the whole progress drawable red first, then greys layer 0, so the
                    // track is grey and the played part red.
                    DrawableCompat.setTint(seekbar.getProgressDrawable(), ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofmred));


                    // The cast needs the seek bar's progress drawable to be a LayerDrawable with
                    // at least two layers.
                    LayerDrawable drawable = (LayerDrawable) seekbar.getProgressDrawable();
                    Drawable backgroundProgress = drawable.getDrawable(0);
                    Drawable scondaryProgress = drawable.getDrawable(1);
                    backgroundProgress.setColorFilter(ContextCompat.getColor(ArticleWithPodcastsActivity.this, android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
                    // The thumb gets the same red as the played part.
                    seekbar.getThumb().setColorFilter(ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofmred), android.graphics.PorterDuff.Mode.SRC_ATOP);

                    // One podcast with an iono link is enough to send the whole list through
                    // getIonoDownload.
                    boolean isIono = false;
                    for (int i = 0; i < podcasts.size(); i++) {
                        if (!podcasts.get(i).iono.equals("null"))
                            isIono = true;
                    }

                    if (isIono){

                        tx1 = findViewById(R.id.txt1);
                        tx3 = findViewById(R.id.txt3);
                        tx2 = findViewById(R.id.txt2);

                        TextView lblHeading = findViewById(R.id.lblHeading);
                        TextView lblDate = findViewById(R.id.lblDate);
                        WebView wvContent = findViewById(R.id.wvContent);
                        FloatingActionButton fab = findViewById(R.id.floatingActionButton2);

                        // Hides the play spinner, seek bar, time labels, title, date, content and
                        // play button while the links resolve. The reveal block after this if/else
                        // shows the title, date, labels and seek bar again, so only the content
                        // and play button wait for getIonoDownload.
                        ProgressBar pbMain = findViewById(R.id.pb);
                        pbMain.setVisibility(View.GONE);
                        seekbar.setVisibility(View.GONE);
                        tx1.setVisibility(View.INVISIBLE);
                        tx2.setVisibility(View.INVISIBLE);
                        tx3.setVisibility(View.INVISIBLE);
                        lblHeading.setVisibility(View.GONE);
                        lblDate.setVisibility(View.GONE);
                        wvContent.setVisibility(View.GONE);
                        fab.setVisibility(View.GONE);

                        // The iono spinner is the only progress shown while the pages load.
                        pb.setVisibility(View.VISIBLE);

                        // Adds one didLoad entry per podcast, in order, so the pos passed to
                        // getIonoDownload points at both podcasts.get(pos) and didLoad.get(pos).
                        // Each slot is added before its request goes out, and entries without an
                        // iono link count as done at once.
                        for (int i = 0; i < podcasts.size(); i++) {
                            if (!podcasts.get(i).iono.equals("null")){
                                didLoad.add(false);
                                getIonoDownload(podcasts.get(i).iono, i);
                            }
                            else
                                didLoad.add(true);
                        }
                    } else {

                    // No iono links, so the episode rows are built right away.
                    LinearLayout ll = findViewById(R.id.linPodcasts);

                    for (int i = 0; i < podcasts.size(); i++) {
                        // Each row comes from its own inflated layout and holds a single CheckBox.
                        View view = View.inflate(ArticleWithPodcastsActivity.this, R.layout.layout_podcast_checkbox, null);

                        final CheckBox checkBox = view.findViewById(R.id.checkBox);

                        // Both branches use the heading as the row text. Only the first row picks
                        // the initial source: if its podcast field is the text null, the iono
                        // value is used and isIono is set; otherwise the podcast path is used. For
                        // example, a first podcast of /a.mp3 gives selectedPC /a.mp3 with isIono
                        // false.
                        String heading;
                        if (podcasts.get(i).podcast.equals("null")) {
                            heading = podcasts.get(i).heading;
                            if(i == 0){
                                selectedPC = podcasts.get(0).iono;
                                ArticleWithPodcastsActivity.this.isIono = true;
                            }
                        }
                        else {
                            heading = podcasts.get(i).heading;
                            if(i == 0){
                                selectedPC = podcasts.get(0).podcast;
                                ArticleWithPodcastsActivity.this.isIono = false;
                            }
                        }

                        checkBox.setText(heading);

                        checkBoxes.add(checkBox);

                        // The first row starts checked and current, matching the source chosen
                        // above.
                        if (i == 0) {
                            currentCheckBox = checkBox;
                            checkBox.setChecked(true);
                        }

                        // The rows act as a single-choice group. All rows are unchecked, the
                        // clicked one is found by identity, and then it is checked again.
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                int index = -1;
                                for (int i = 0; i < checkBoxes.size(); i++) {
                                    checkBoxes.get(i).setChecked(false);

                                    if ((CheckBox) v == checkBoxes.get(i))
                                        index = i;
                                }

                                // checkBox is the row this listener was made for, the same object
                                // as v, so clicking an already checked row keeps it checked
                                // instead of turning it off.
                                checkBox.setChecked(true);

                                CheckBox cb = (CheckBox) v;
                                // Only a switch to another row resets playback; clicking the
                                // current row again leaves the player as it is.
                                if (cb != currentCheckBox) {

                                    tx1 = findViewById(R.id.txt1);
                                    tx3 = findViewById(R.id.txt3);
                                    tx2 = findViewById(R.id.txt2);
                                    tx1.setVisibility(View.INVISIBLE);
                                    tx2.setVisibility(View.INVISIBLE);
                                    tx3.setVisibility(View.INVISIBLE);
                                    seekbar = findViewById(R.id.seekBar);
                                    seekbar.setVisibility(View.GONE);

                                    // Stops the progress loop, drops any preview still downloading
                                    // and frees the player, so the next play press starts fresh
                                    // with the new source. mRequestQueue is created after this
                                    // loop, but clicks arrive only after setup has finished.
                                    shouldUpdate = false;
                                    mRequestQueue.cancelAll("REQ_PREVIEW");
                                    if (mp != null){
                                        mp.stop();
                                        mp.release();
                                        mp = null;
                                    }

                                    ProgressBar pbMain = findViewById(R.id.pb);
                                    pbMain.getIndeterminateDrawable().setColorFilter(
                                            ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                                            android.graphics.PorterDuff.Mode.SRC_ATOP);
                                    // The spinner goes back to its idle, invisible state.
                                    pbMain.setVisibility(View.INVISIBLE);

                                    FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
                                    // Resets the button to play and clears isPlaying, so the next
                                    // press starts the new episode instead of pausing.
                                    fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
                                    isPlaying = false;

                                    // index is valid here because v is always one of checkBoxes.
                                    // The source rule is the same as for the first row.
                                    if (podcasts.get(index).podcast.equals("null")){
                                        selectedPC = podcasts.get(index).iono;
                                        ArticleWithPodcastsActivity.this.isIono = true;
                                    } else {
                                        selectedPC = podcasts.get(index).podcast;
                                        ArticleWithPodcastsActivity.this.isIono = false;
                                    }

                                    // Later clicks compare against this row.
                                    currentCheckBox = cb;
                                }
                            }
                        });

                        ll.addView(view);
                    }

                    // Created after the rows but before any row click or play press can use it.
                    mRequestQueue = Volley.newRequestQueue(ArticleWithPodcastsActivity.this, new HurlStack());

                    ProgressBar pbMain = findViewById(R.id.pb);
                    pbMain.getIndeterminateDrawable().setColorFilter(
                            ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                            android.graphics.PorterDuff.Mode.SRC_ATOP);
                    // The play spinner is tinted yellow and kept invisible until play is pressed.
                    pbMain.setVisibility(View.INVISIBLE);

                    // The time labels and seek bar stay hidden until playPreview has a prepared
                    // player.
                    tx1 = findViewById(R.id.txt1);
                    tx3 = findViewById(R.id.txt3);
                    tx2 = findViewById(R.id.txt2);
                    tx1.setVisibility(View.INVISIBLE);
                    tx2.setVisibility(View.INVISIBLE);
                    tx3.setVisibility(View.INVISIBLE);

                    seekbar = findViewById(R.id.seekBar);
                    seekbar.setVisibility(View.GONE);

                    final TextView lblHeading = findViewById(R.id.lblHeading);
                    // Title and date take the values passed to this method, not the fields.
                    lblHeading.setText(strHeading);

                    final TextView lblDate = findViewById(R.id.lblDate);
                    lblDate.setText(strDate);

                    wvContent = findViewById(R.id.wvContent);

                    wvContent = findViewById(R.id.wvContent);

                    final WebSettings webSettings = wvContent.getSettings();
                    webSettings.setDefaultTextEncodingName("utf-8");
                    // JavaScript is on for the inserted article content.
                    webSettings.setJavaScriptEnabled(true);

                    // Teaser and content are joined into one justified paragraph with no page
                    // margin, and both strings are inserted as raw HTML.
                    String text = "<html><head>"
                            + "<style>body{margin:0;padding:0;font-size:14;}</style></head>"
                            + "<body><p align=\"justify\">"
                            + strTeaser
                            + strContent
                            + "</p> "
                            + "</body></html>";

                    // Rewrites fixed inline pixel widths to full width: style="width: 560px;"
                    // becomes width='100%', so such an element takes the width of the view.
                    text = text.replaceAll("style=\"width: (\\d+)px;\"", "width='100%'");
                    wvContent.setWebChromeClient(new WebChromeClient());
                    wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
                    wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

                    // Links containing android_asset stay inside the WebView. Every other URL
                    // opens through an ACTION_VIEW intent, and returning true keeps the WebView
                    // from loading it itself.
                    wvContent.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.contains("android_asset"))
                                return false;

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                            return true;
                        }
                    });

                    wvContent.getSettings().setJavaScriptEnabled(true);
                    wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));
                    // Loaded with a fixed https base URL, so relative links and embeds resolve
                    // against it and the page takes that origin.
                    wvContent.loadDataWithBaseURL("https://www.youtube.com", text, "text/html", "utf-8", null);

                    final FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
                    // Toggles between pause and play, deciding by isPlaying rather than by the
                    // player's own state.
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            // Pausing keeps mp, so the next press finds the cached file and
                            // playPreview resumes it with mp.start(). shouldUpdate stays on, so
                            // after the resume the loop still moves the labels.
                            if (isPlaying) {
                                mRequestQueue.cancelAll("REQ_PREVIEW");
                                if (mp != null)
                                    mp.pause();

                                ProgressBar pbMain = findViewById(R.id.pb);
                                pbMain.getIndeterminateDrawable().setColorFilter(
                                        ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                                        android.graphics.PorterDuff.Mode.SRC_ATOP);
                                pbMain.setVisibility(View.INVISIBLE);

                                fab.setImageDrawable(getResources().getDrawable(R.drawable.play));

                                isPlaying = false;

                            } else {

                                ProgressBar pbMain = findViewById(R.id.pb);
                                pbMain.getIndeterminateDrawable().setColorFilter(
                                        ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                                        android.graphics.PorterDuff.Mode.SRC_ATOP);
                                // The spinner shows while the file is fetched or prepared;
                                // playPreview hides it.
                                pbMain.setVisibility(View.VISIBLE);

                                // The stop icon shows during that wait, and playPreview swaps it
                                // for the pause icon.
                                fab.setImageDrawable(getResources().getDrawable(R.drawable.stop));

                                isPlaying = true;

                                String fn;
                                // Reads the field set by the row selection, not the local list
                                // check above.
                                if (ArticleWithPodcastsActivity.this.isIono) {
                                    fn = selectedPC;
                                } else {
                                    String url = "https://content.example";
                                    fn = url + selectedPC;
                                }

                                // Only spaces are encoded for the request, and the file name comes
                                // from the unencoded string. A source /shows/My Talk.mp3 gives the
                                // URL ending /shows/My%20Talk.mp3 and the cache file My Talk.mp3.
                                final String url = fn.replace(" ", "%20");
                                String[] parts = fn.split("/");
                                // The last path segment is used as the file name in app storage.
                                final String fname = parts[parts.length-1];

                                // A cached file plays at once; otherwise downloadPreview saves it
                                // first and then plays it.
                                if (fileExistance(fname))
                                    playPreview(fname);
                                else
                                    downloadPreview(url, fname);
                            }
                        }
                    });
                }

                        // Runs after either branch and shows the frames, title, date, time labels,
                        // seek bar and episode list.
                        RelativeLayout frame = findViewById(R.id.frame);
                        frame.setVisibility(View.VISIBLE);

                        RelativeLayout frame_info = findViewById(R.id.frame_info);
                        frame_info.setVisibility(View.VISIBLE);

                        TextView lblHeading = findViewById(R.id.lblHeading);
                        lblHeading.setVisibility(View.VISIBLE);
                        TextView lblDate = findViewById(R.id.lblDate);
                        lblDate.setVisibility(View.VISIBLE);
                        tx1.setVisibility(View.VISIBLE);
                        tx2.setVisibility(View.VISIBLE);
                        tx3.setVisibility(View.VISIBLE);
                        seekbar.setVisibility(View.VISIBLE);

                        LinearLayout linPodcasts = findViewById(R.id.linPodcasts);
                        linPodcasts.setVisibility(View.VISIBLE);

                    }
                    // Cleared after the first end, so the setup above does not run again.
                    enter = false;

                }

                @Override
                public void onTransitionCancel(Transition transition) {
                }

                @Override
                public void onTransitionPause(Transition transition) {
                }

                @Override
                public void onTransitionResume(Transition transition) {
                }
            });
        } else {
            // Notification route: no shared element to wait for, so the same setup runs straight
            // away, with the image loaded inside the branches.
            ProgressBar pb = findViewById(R.id.pbIono);
            pb.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.colorPrimary),
                    android.graphics.PorterDuff.Mode.SRC_ATOP);
            pb.setVisibility(View.INVISIBLE);

            // Load seekbar
            seekbar = findViewById(R.id.seekBar);
            // Same seek bar tinting as in the transition route.
            DrawableCompat.setTint(seekbar.getProgressDrawable(), ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofmred));


            // Again needs a LayerDrawable with at least two layers.
            LayerDrawable drawable = (LayerDrawable) seekbar.getProgressDrawable();
            Drawable backgroundProgress = drawable.getDrawable(0);
            Drawable scondaryProgress = drawable.getDrawable(1);
            backgroundProgress.setColorFilter(ContextCompat.getColor(ArticleWithPodcastsActivity.this, android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
            seekbar.getThumb().setColorFilter(ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofmred), android.graphics.PorterDuff.Mode.SRC_ATOP);

            // Same rule as above: one iono link anywhere routes the whole list through
            // getIonoDownload.
            boolean isIono = false;
            for (int i = 0; i < podcasts.size(); i++) {
                if (!podcasts.get(i).iono.equals("null"))
                    isIono = true;
            }

            if (isIono){

                tx1 = findViewById(R.id.txt1);
                tx3 = findViewById(R.id.txt3);
                tx2 = findViewById(R.id.txt2);

                TextView lblHeading = findViewById(R.id.lblHeading);
                TextView lblDate = findViewById(R.id.lblDate);
                WebView wvContent = findViewById(R.id.wvContent);
                FloatingActionButton fab = findViewById(R.id.floatingActionButton2);

                // Hides the same views as the transition route. The reveal block after this
                // if/else brings back everything except the content and play button.
                ProgressBar pbMain = findViewById(R.id.pb);
                pbMain.setVisibility(View.GONE);
                seekbar.setVisibility(View.GONE);
                tx1.setVisibility(View.INVISIBLE);
                tx2.setVisibility(View.INVISIBLE);
                tx3.setVisibility(View.INVISIBLE);
                lblHeading.setVisibility(View.GONE);
                lblDate.setVisibility(View.GONE);
                wvContent.setVisibility(View.GONE);
                fab.setVisibility(View.GONE);

                pb.setVisibility(View.VISIBLE);

                // One didLoad slot per podcast in list order, added before its request so
                // getIonoDownload can set it by pos.
                for (int i = 0; i < podcasts.size(); i++) {
                    if (!podcasts.get(i).iono.equals("null")){
                        didLoad.add(false);
                        getIonoDownload(podcasts.get(i).iono, i);
                    }
                    else
                        didLoad.add(true);
                }
            } else {

                // Without iono links the rows are built now, as in the transition route.
                LinearLayout ll = findViewById(R.id.linPodcasts);

                for (int i = 0; i < podcasts.size(); i++) {
                    View view = View.inflate(ArticleWithPodcastsActivity.this, R.layout.layout_podcast_checkbox, null);

                    final CheckBox checkBox = view.findViewById(R.id.checkBox);

                    String heading;
                    // The first row decides the initial source, using the same null-text test as
                    // before.
                    if (podcasts.get(i).podcast.equals("null")) {
                        heading = podcasts.get(i).heading;
                        if(i == 0){
                            selectedPC = podcasts.get(0).iono;
                            ArticleWithPodcastsActivity.this.isIono = true;
                        }
                    }
                    else {
                        heading = podcasts.get(i).heading;
                        if(i == 0){
                            selectedPC = podcasts.get(0).podcast;
                            ArticleWithPodcastsActivity.this.isIono = false;
                        }
                    }

                    checkBox.setText(heading);

                    checkBoxes.add(checkBox);

                    if (i == 0) {
                        currentCheckBox = checkBox;
                        checkBox.setChecked(true);
                    }

                    // Same single-choice handling as in the transition route; only a change of row
                    // stops and releases the player.
                    checkBox.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            int index = -1;
                            for (int i = 0; i < checkBoxes.size(); i++) {
                                checkBoxes.get(i).setChecked(false);

                                if ((CheckBox) v == checkBoxes.get(i))
                                    index = i;
                            }

                            checkBox.setChecked(true);

                            CheckBox cb = (CheckBox) v;
                            if (cb != currentCheckBox) {

                                tx1 = findViewById(R.id.txt1);
                                tx3 = findViewById(R.id.txt3);
                                tx2 = findViewById(R.id.txt2);
                                tx1.setVisibility(View.INVISIBLE);
                                tx2.setVisibility(View.INVISIBLE);
                                tx3.setVisibility(View.INVISIBLE);
                                seekbar = findViewById(R.id.seekBar);
                                seekbar.setVisibility(View.GONE);

                                shouldUpdate = false;
                                // The queue exists by the time a click arrives, because it is
                                // created right after this loop.
                                mRequestQueue.cancelAll("REQ_PREVIEW");
                                if (mp != null){
                                    mp.stop();
                                    mp.release();
                                    mp = null;
                                }

                                ProgressBar pbMain = findViewById(R.id.pb);
                                pbMain.getIndeterminateDrawable().setColorFilter(
                                        ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                                        android.graphics.PorterDuff.Mode.SRC_ATOP);
                                pbMain.setVisibility(View.INVISIBLE);

                                FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
                                fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
                                isPlaying = false;

                                // The new source follows the clicked row's podcast, falling back
                                // to its iono value when podcast is the text null.
                                if (podcasts.get(index).podcast.equals("null")){
                                    selectedPC = podcasts.get(index).iono;
                                    ArticleWithPodcastsActivity.this.isIono = true;
                                } else {
                                    selectedPC = podcasts.get(index).podcast;
                                    ArticleWithPodcastsActivity.this.isIono = false;
                                }

                                currentCheckBox = cb;
                            }
                        }
                    });

                    ll.addView(view);
                }

                // Created before any click or play press can reach it.
                mRequestQueue = Volley.newRequestQueue(ArticleWithPodcastsActivity.this, new HurlStack());

                ProgressBar pbMain = findViewById(R.id.pb);
                pbMain.getIndeterminateDrawable().setColorFilter(
                        ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                        android.graphics.PorterDuff.Mode.SRC_ATOP);
                // Idle spinner, yellow and invisible.
                pbMain.setVisibility(View.INVISIBLE);

                tx1 = findViewById(R.id.txt1);
                tx3 = findViewById(R.id.txt3);
                tx2 = findViewById(R.id.txt2);
                tx1.setVisibility(View.INVISIBLE);
                tx2.setVisibility(View.INVISIBLE);
                tx3.setVisibility(View.INVISIBLE);

                // The seek bar stays hidden until a player is prepared.
                seekbar = findViewById(R.id.seekBar);
                seekbar.setVisibility(View.GONE);

                // Show the placeholder, then load the article image
                ((ImageView) findViewById(R.id.imgImage)).setImageResource(R.drawable.image_placeholder);

                // This route has no transition to resume, so the callbacks only set the drawable.
                // The same immediate null-bitmap answer on a cache miss applies.
                AppController.getInstance().getImageLoader().get(strImage, new ImageLoader.ImageListener() {
                    @Override
                    public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                        ImageView iv = findViewById(R.id.imgImage);
                        if (imageContainer.getBitmap() != null) {
                            iv.setImageBitmap(imageContainer.getBitmap());
                        } else {
                            iv.setImageResource(R.drawable.image_broken);
                        }
                    }

                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        ImageView iv = findViewById(R.id.imgImage);
                        iv.setImageResource(R.drawable.image_broken);
                    }
                });

                final TextView lblHeading = findViewById(R.id.lblHeading);
                lblHeading.setText(strHeading);

                final TextView lblDate = findViewById(R.id.lblDate);
                // The date text is already in relative form when it comes from parseArticle.
                lblDate.setText(strDate);

                wvContent = findViewById(R.id.wvContent);

                wvContent = findViewById(R.id.wvContent);

                final WebSettings webSettings = wvContent.getSettings();
                webSettings.setDefaultTextEncodingName("utf-8");
                webSettings.setJavaScriptEnabled(true);

                // The same HTML wrapper as before; in this route inline widths are passed through
                // unchanged.
                String text = "<html><head>"
                        + "<style>body{margin:0;padding:0;font-size:14;}</style></head>"
                        + "<body><p align=\"justify\">"
                        + strTeaser
                        + strContent
                        + "</p> "
                        + "</body></html>";

                wvContent.setWebChromeClient(new WebChromeClient());
                wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
                wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

                // Same link routing as before: asset pages load in place and everything else opens
                // externally.
                wvContent.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.contains("android_asset"))
                            return false;

                        Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                        startActivity(i);
                        return true;
                    }
                });

                wvContent.getSettings().setJavaScriptEnabled(true);
                wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));
                // Same fixed https base URL as in the transition route.
                wvContent.loadDataWithBaseURL("https://www.youtube.com", text, "text/html", "utf-8", null);

                final FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
                // Same play and pause toggle as in the transition route.
                fab.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {

                        if (isPlaying) {
                            mRequestQueue.cancelAll("REQ_PREVIEW");
                            if (mp != null)
                                mp.pause();

                            ProgressBar pbMain = findViewById(R.id.pb);
                            pbMain.getIndeterminateDrawable().setColorFilter(
                                    ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                                    android.graphics.PorterDuff.Mode.SRC_ATOP);
                            pbMain.setVisibility(View.INVISIBLE);

                            fab.setImageDrawable(getResources().getDrawable(R.drawable.play));

                            isPlaying = false;

                        } else {

                            ProgressBar pbMain = findViewById(R.id.pb);
                            pbMain.getIndeterminateDrawable().setColorFilter(
                                    ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                                    android.graphics.PorterDuff.Mode.SRC_ATOP);
                            pbMain.setVisibility(View.VISIBLE);

                            fab.setImageDrawable(getResources().getDrawable(R.drawable.stop));

                            isPlaying = true;

                            String fn;
                            // The field set by the row selection decides whether a host prefix is
                            // added.
                            if (ArticleWithPodcastsActivity.this.isIono) {
                                fn = selectedPC;
                            } else {
                                String url = "https://content.example";
                                fn = url + selectedPC;
                            }

                            // Only spaces are encoded, and the cache name is the last segment of
                            // the unencoded source.
                            final String url = fn.replace(" ", "%20");
                            String[] parts = fn.split("/");
                            final String fname = parts[parts.length-1];

                            if (fileExistance(fname))
                                playPreview(fname);
                            else
                                downloadPreview(url, fname);
                        }
                    }
                });
            }

            // Reveal block shared by both branches, as in the transition route.
            RelativeLayout frame = findViewById(R.id.frame);
            frame.setVisibility(View.VISIBLE);

            RelativeLayout frame_info = findViewById(R.id.frame_info);
            frame_info.setVisibility(View.VISIBLE);

            TextView lblHeading = findViewById(R.id.lblHeading);
            lblHeading.setVisibility(View.VISIBLE);
            TextView lblDate = findViewById(R.id.lblDate);
            lblDate.setVisibility(View.VISIBLE);
            tx1.setVisibility(View.VISIBLE);
            tx2.setVisibility(View.VISIBLE);
            tx3.setVisibility(View.VISIBLE);
            seekbar.setVisibility(View.VISIBLE);

            LinearLayout linPodcasts = findViewById(R.id.linPodcasts);
            linPodcasts.setVisibility(View.VISIBLE);

        }
        // Both routes end by hiding the loading overlay that onCreate shows while fetching.
        RelativeLayout rl1 = findViewById(R.id.relProgressLayout);
        rl1.setVisibility(View.GONE);


    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so the same player and WebView cleanup
     * runs.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Styles the toolbar, sets a custom up icon and enables it, and sets the fixed title News.
     */
    private void setupToolbar() {
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        toolbar.setElevation(2.0f);

        // getSupportActionBar returns the toolbar set just above, so ab is not null here.
        ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        String title = "News";
        ab.setTitle(title);
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Stops audio and pending downloads, resets the play controls, destroys the content WebView
     * and then lets the system finish the screen.
     */
    @Override
    public void onBackPressed() {

        // A paused episode keeps its player, which goes too.
        if (isPlaying || mp != null) {
            shouldUpdate = false;
            // Cancels each iono page request by the tag recorded in getIonoDownload, and then any
            // preview download.
            for (int i = 0; i < tags.size(); i++) {
                mRequestQueue.cancelAll(tags.get(i));
            }
            mRequestQueue.cancelAll("REQ_PREVIEW");
            if (mp != null){
                // The player is stopped before it is released and then nulled, so no later code
                // can touch it.
                mp.stop();
                mp.release();
                mp = null;
            }

            ProgressBar pbMain = findViewById(R.id.pb);
            pbMain.getIndeterminateDrawable().setColorFilter(
                    ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                    android.graphics.PorterDuff.Mode.SRC_ATOP);
            pbMain.setVisibility(View.INVISIBLE);

            final FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
            fab.setImageDrawable(getResources().getDrawable(R.drawable.play));

            // The button and flag are reset to the idle play state.
            isPlaying = false;
        }

        // Stops loading, removes child views and destroys the WebView before the activity
        // finishes, then drops the reference.
        if (wvContent != null) {
            wvContent.stopLoading();
            wvContent.removeAllViews();
            wvContent.destroy();
            wvContent = null;
        }

        super.onBackPressed();
    }

    @Override
    public void onPause(){
        super.onPause();
    }

    /** A screen closed without back, as on rotation, releases its player too. */
    @Override
    protected void onDestroy() {
        // Cleared before the release, so a queued UpdateSongTime tick returns without reading the
        // freed player.
        shouldUpdate = false;
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    /** A podcast page that fails, or has no audio link, leaves the article readable without its player. */
    private void showArticleWithoutPodcasts() {
        // Hides the resolution spinner and shows the title, date and content; the episode rows and
        // play button are left as they are.
        findViewById(R.id.pbIono).setVisibility(View.GONE);
        findViewById(R.id.lblHeading).setVisibility(View.VISIBLE);
        findViewById(R.id.lblDate).setVisibility(View.VISIBLE);
        findViewById(R.id.wvContent).setVisibility(View.VISIBLE);
    }

    /**
     * Fetches the page behind one iono link, takes the episode title and audio address from its
     * anchors and stores them in podcasts.get(pos). When the response that fills the last pending
     * slot arrives, it builds the episode rows, player controls, image and content the same way
     * loadArticle does.
     */
    private void getIonoDownload(final String url, final int pos) {

        String url2 = url;
        // A link containing iframe has its /e/ segment rewritten to /fallback/e/, so
        // host/e/abc?iframe becomes host/fallback/e/abc?iframe; other links are fetched unchanged.
        if (url.contains("iframe"))
            url2 = url.replace("/e/", "/fallback/e/");

        // Logs the link as given, before the rewrite.
        Log.d("iono", url);

        CustomStringRequest jsonObjectReq = new CustomStringRequest(Request.Method.GET,
                url2, new Response.Listener<CustomStringRequest.ResponseM>() {

            @Override
            public void onResponse(CustomStringRequest.ResponseM response) {

                // The response body is parsed as HTML, and only anchors that have an href are
                // considered.
                Document doc = Jsoup.parse(response.response);
                Elements links = doc.select("a[href]");

                String link = "";
                String heading = "";

                // The first link carries the title, the second the audio address
                for (int i = 0; i < links.size(); i++) {

                    // Anchors after the second are ignored, and a page with fewer than two leaves
                    // link empty.
                    if (i == 0)
                        heading = links.get(i).text();

                    if (i == 1)
                        link = links.get(i).attr("href");
                }

                // Overwrites the entry, so its iono field now holds the audio address and the row
                // later plays that URL directly.
                podcasts.get(pos).heading = heading;
                podcasts.get(pos).iono = link;

                // Both values must be non-empty. Otherwise the slot stays false, the article is
                // shown without its player, and the check below cannot pass for this article.
                if (!heading.equals("") && !link.equals(""))
                    didLoad.set(pos, true);
                else {
                    showArticleWithoutPodcasts();
                    return;
                }

                // Only the response that fills the last pending slot goes on. With three podcasts
                // and didLoad [false, true, false], the first answer gives [true, true, false] and
                // stops here, and the second gives all true and builds the list. Volley delivers
                // on the main thread, so two responses never run this check at the same time.
                boolean finished = true;
                for (int i = 0; i < didLoad.size(); i++) {
                    if (!didLoad.get(i))
                        finished = false;
                }

                if (finished) {

                    ProgressBar pbIono = findViewById(R.id.pbIono);
                    // The iono spinner is removed now that every link has resolved.
                    pbIono.setVisibility(View.GONE);

                    LinearLayout ll = findViewById(R.id.linPodcasts);

                    // Rows use the resolved headings. For entries whose podcast field is the text
                    // null, the iono field now holds the scraped audio address.
                    for (int i = 0; i < podcasts.size(); i++) {
                        View view = View.inflate(ArticleWithPodcastsActivity.this, R.layout.layout_podcast_checkbox, null);

                        final CheckBox checkBox = view.findViewById(R.id.checkBox);

                        String heading2;
                        if (podcasts.get(i).podcast.equals("null")) {
                            heading2 = podcasts.get(i).heading;
                            if (i == 0) {
                                selectedPC = podcasts.get(0).iono;
                                ArticleWithPodcastsActivity.this.isIono = true;
                            }
                        } else {
                            heading2 = podcasts.get(i).heading;
                            if (i == 0) {
                                selectedPC = podcasts.get(0).podcast;
                                ArticleWithPodcastsActivity.this.isIono = false;
                            }
                        }

                        checkBox.setText(heading2);

                        checkBoxes.add(checkBox);

                        // The first row starts checked and current, as in loadArticle.
                        if (i == 0) {
                            currentCheckBox = checkBox;
                            checkBox.setChecked(true);
                        }

                        // Same single-choice handling as in loadArticle; only a change of row
                        // resets playback.
                        checkBox.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {

                                int index = -1;
                                for (int k = 0; k < checkBoxes.size(); k++) {
                                    checkBoxes.get(k).setChecked(false);

                                    if ((CheckBox) v == checkBoxes.get(k))
                                        index = k;
                                }

                                checkBox.setChecked(true);

                                CheckBox cb = (CheckBox) v;
                                if (cb != currentCheckBox) {

                                    tx1 = findViewById(R.id.txt1);
                                    tx3 = findViewById(R.id.txt3);
                                    tx2 = findViewById(R.id.txt2);
                                    tx1.setVisibility(View.INVISIBLE);
                                    tx2.setVisibility(View.INVISIBLE);
                                    tx3.setVisibility(View.INVISIBLE);
                                    seekbar = findViewById(R.id.seekBar);
                                    seekbar.setVisibility(View.GONE);

                                    shouldUpdate = false;
                                    // The preview queue already exists, because it is created
                                    // right after these rows.
                                    mRequestQueue.cancelAll("REQ_PREVIEW");
                                    if (mp != null) {
                                        mp.stop();
                                        mp.release();
                                        mp = null;
                                    }

                                    ProgressBar pbMain = findViewById(R.id.pb);
                                    pbMain.getIndeterminateDrawable().setColorFilter(
                                            ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                                            android.graphics.PorterDuff.Mode.SRC_ATOP);
                                    pbMain.setVisibility(View.INVISIBLE);

                                    FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
                                    fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
                                    isPlaying = false;

                                    // The selection rule matches loadArticle, but an iono source
                                    // is now the scraped audio URL.
                                    if (podcasts.get(index).podcast.equals("null")) {
                                        selectedPC = podcasts.get(index).iono;
                                        ArticleWithPodcastsActivity.this.isIono = true;
                                    } else {
                                        selectedPC = podcasts.get(index).podcast;
                                        ArticleWithPodcastsActivity.this.isIono = false;
                                    }

                                    currentCheckBox = cb;
                                }
                            }
                        });

                        ll.addView(view);
                    }

                    // The preview queue for this route is created here, before any row click or
                    // play press can use it.
                    mRequestQueue = Volley.newRequestQueue(ArticleWithPodcastsActivity.this, new HurlStack());

                    ProgressBar pbMain = findViewById(R.id.pb);
                    pbMain.getIndeterminateDrawable().setColorFilter(
                            ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                            android.graphics.PorterDuff.Mode.SRC_ATOP);
                    // Idle spinner, yellow and invisible.
                    pbMain.setVisibility(View.INVISIBLE);

                    tx1 = findViewById(R.id.txt1);
                    tx3 = findViewById(R.id.txt3);
                    tx2 = findViewById(R.id.txt2);
                    tx1.setVisibility(View.INVISIBLE);
                    tx2.setVisibility(View.INVISIBLE);
                    tx3.setVisibility(View.INVISIBLE);

                    seekbar = findViewById(R.id.seekBar);
                    seekbar.setVisibility(View.GONE);

                    // Show the placeholder, then load the article image
                    ((ImageView) findViewById(R.id.imgImage)).setImageResource(R.drawable.image_placeholder);

                    // On this route the article image is loaded only now and without transition
                    // handling.
                    AppController.getInstance().getImageLoader().get(strImage, new ImageLoader.ImageListener() {
                        @Override
                        public void onResponse(ImageLoader.ImageContainer imageContainer, boolean b) {
                            ImageView iv = findViewById(R.id.imgImage);
                            if (imageContainer.getBitmap() != null) {
                                iv.setImageBitmap(imageContainer.getBitmap());
                            } else {
                                iv.setImageResource(R.drawable.image_broken);
                            }
                        }

                        @Override
                        public void onErrorResponse(VolleyError volleyError) {
                            ImageView iv = findViewById(R.id.imgImage);
                            iv.setImageResource(R.drawable.image_broken);
                        }
                    });

                    final TextView lblHeading = findViewById(R.id.lblHeading);
                    // Title and date come from the fields, filled either from the extras or by
                    // getArticle.
                    lblHeading.setText(strHeading);

                    final TextView lblDate = findViewById(R.id.lblDate);
                    lblDate.setText(strDate);

                    wvContent = findViewById(R.id.wvContent);

                    wvContent = findViewById(R.id.wvContent);

                    final WebSettings webSettings = wvContent.getSettings();
                    webSettings.setDefaultTextEncodingName("utf-8");
                    webSettings.setJavaScriptEnabled(true);

                    // Same HTML wrapper as the notification route, with inline widths left
                    // unchanged.
                    String text = "<html><head>"
                            + "<style>body{margin:0;padding:0;font-size:14;}</style></head>"
                            + "<body><p align=\"justify\">"
                            + strTeaser
                            + strContent
                            + "</p> "
                            + "</body></html>";

                    wvContent.setWebChromeClient(new WebChromeClient());
                    wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
                    wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

                    // Same link routing: asset pages load in place, and every other URL opens
                    // externally.
                    wvContent.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.contains("android_asset"))
                                return false;

                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                            return true;
                        }
                    });

                    wvContent.getSettings().setJavaScriptEnabled(true);
                    wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));
                    // Same fixed https base URL as the other routes.
                    wvContent.loadDataWithBaseURL("https://www.youtube.com", text, "text/html", "utf-8", null);

                    final FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
                    // Same play and pause toggle as in loadArticle.
                    fab.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {

                            if (isPlaying) {
                                mRequestQueue.cancelAll("REQ_PREVIEW");
                                if (mp != null)
                                    mp.pause();

                                ProgressBar pbMain = findViewById(R.id.pb);
                                pbMain.getIndeterminateDrawable().setColorFilter(
                                        ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                                        android.graphics.PorterDuff.Mode.SRC_ATOP);
                                pbMain.setVisibility(View.INVISIBLE);

                                fab.setImageDrawable(getResources().getDrawable(R.drawable.play));

                                isPlaying = false;

                            } else {

                                ProgressBar pbMain = findViewById(R.id.pb);
                                pbMain.getIndeterminateDrawable().setColorFilter(
                                        ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                                        android.graphics.PorterDuff.Mode.SRC_ATOP);
                                pbMain.setVisibility(View.VISIBLE);

                                fab.setImageDrawable(getResources().getDrawable(R.drawable.stop));

                                isPlaying = true;

                                String fn;
                                // Reads the field. For a resolved entry, selectedPC is already a
                                // full URL, so no host is added.
                                if (isIono) {
                                    fn = selectedPC;
                                } else {
                                    String url = "https://content.example";
                                    fn = url + selectedPC;
                                }

                                // Spaces are encoded for the request only; the cache name keeps
                                // them.
                                final String url = fn.replace(" ", "%20");
                                String[] parts = fn.split("/");
                                final String fname = parts[parts.length - 1];
                                if (fileExistance(fname))
                                    playPreview(fname);
                                else
                                    downloadPreview(url, fname);
                            }
                        }
                    });

                    // The time labels stay hidden until playPreview runs, while the title, date,
                    // content and play button become visible now that the list is ready.
                    tx1 = findViewById(R.id.txt1);
                    tx3 = findViewById(R.id.txt3);
                    tx2 = findViewById(R.id.txt2);
                    tx1.setVisibility(View.INVISIBLE);
                    tx2.setVisibility(View.INVISIBLE);
                    tx3.setVisibility(View.INVISIBLE);

                    TextView lblHeading2 = findViewById(R.id.lblHeading);
                    TextView lblDate2 = findViewById(R.id.lblDate);
                    // Local lookup of the same view the field already holds.
                    WebView wvContent = findViewById(R.id.wvContent);
                    FloatingActionButton fab2 = findViewById(R.id.floatingActionButton2);

                    lblHeading2.setVisibility(View.VISIBLE);
                    lblDate2.setVisibility(View.VISIBLE);
                    wvContent.setVisibility(View.VISIBLE);
                    fab2.setVisibility(View.VISIBLE);
                }


            }
        },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // A failed page request is logged and the article is shown without its
                        // player; the slot stays false.
                        Log.d("iono", error.toString());
                        showArticleWithoutPodcasts();
                    }
                }) {};


        // The tag is ionodl plus the list index, for example ionodl2 for the third podcast. It is
        // recorded so that onBackPressed can cancel the request by name.
        tags.add("ionodl" + pos);
        AppController.getInstance().addToRequestQueue(jsonObjectReq, "ionodl" + pos);

    }

    /**
     * Downloads an audio file as bytes on the preview queue, writes it to private app storage
     * under filename and then plays it. Any failure shows a toast and puts the spinner and play
     * icon back.
     */
    private void downloadPreview(final String p, final String filename){

        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, p,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        // Only a non-null body is saved and played.
                        if (response != null) {
                            try {
                                // Save the downloaded audio to app storage, then play it
                                FileOutputStream fos = openFileOutput(filename, Context.MODE_PRIVATE);
                                // MODE_PRIVATE replaces any file with the same name, and
                                // fileExistance finds the file there on the next play.
                                fos.write(response);
                                fos.close();

                                // Plays from the saved file rather than from the bytes in memory.
                                playPreview(filename);

                            } catch (Exception e) {
                                // A write or close failure ends up here, and the controls go back
                                // to idle.
                                Toast.makeText(ArticleWithPodcastsActivity.this,
                                        "UNABLE TO DOWNLOAD FILE", Toast.LENGTH_LONG).show();

                                ProgressBar pbMain = findViewById(R.id.pb);
                                pbMain.setVisibility(View.INVISIBLE);

                                FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
                                fab.setImageDrawable(getResources().getDrawable(R.drawable.play));

                                e.printStackTrace();
                            }
                        }
                    }
                } ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network failure resets the controls the same way.
                Toast.makeText(ArticleWithPodcastsActivity.this,
                        "UNABLE TO DOWNLOAD FILE", Toast.LENGTH_LONG).show();

                ProgressBar pbMain = findViewById(R.id.pb);
                pbMain.setVisibility(View.INVISIBLE);

                FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
                fab.setImageDrawable(getResources().getDrawable(R.drawable.play));

                error.printStackTrace();
            }
        }, null);

        // The tag lets row switches, pause and back cancel a download in progress through
        // mRequestQueue.cancelAll.
        request.setTag("REQ_PREVIEW");
        // mRequestQueue must already exist; it is created when the episode list is built.
        mRequestQueue.add(request);
    }

    /**
     * Checks the app's private files directory, the same place openFileOutput writes to, so a
     * downloaded episode counts as cached from then on.
     */
    public boolean fileExistance(String fname){
        File file = getFileStreamPath(fname);
        return file.exists();
    }

    /**
     * Starts a saved file, or resumes the existing player. A new player is prepared with the
     * synchronous prepare(), so this call returns only after the file is ready to play.
     */
    public void playPreview(String filename){

        ProgressBar pbMain = findViewById(R.id.pb);
        pbMain.setVisibility(View.INVISIBLE);

        FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
        // Pause icon while playing. The button handler chooses its action by isPlaying, which is
        // already true, so the next press pauses.
        fab.setImageDrawable(getResources().getDrawable(R.drawable.pause));

        // Only a fresh player is set up here; an existing one is a paused episode and simply
        // resumes below.
        if (mp == null) {
            seekbar.setVisibility(View.VISIBLE);
            mp = new MediaPlayer();

            File file = getFileStreamPath(filename);
            try {
                // Reads the cache file by the absolute path from getFileStreamPath.
                mp.setDataSource(file.getPath());
                mp.prepare();
                mp.start();

                // The seek bar range is the duration in milliseconds, so its progress and the
                // player positions share one unit.
                seekbar.setMax(mp.getDuration());
                seekbar.setVisibility(View.VISIBLE);
                tx1.setVisibility(View.VISIBLE);
                tx2.setVisibility(View.VISIBLE);
                tx3.setVisibility(View.VISIBLE);

                finalTime = mp.getDuration();
                startTime = mp.getCurrentPosition();
                // tx2 shows the total length and tx1 the elapsed time, both as mm:ss using the
                // same arithmetic as UpdateSongTime.
                tx2.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) finalTime),
                        TimeUnit.MILLISECONDS.toSeconds((long) finalTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
                tx1.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                        TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
                seekbar.setProgress((int) startTime);

                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {

                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags seek the player. The loop's own setProgress calls pass
                        // fromUser as false and are ignored here.
                        if (fromUser && mp != null) {
                            mp.seekTo(progress);
                            seekbar.setProgress(progress);
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Starts the 100 ms loop. shouldUpdate must be true before the first tick, or the
                // loop ends at once.
                shouldUpdate = true;
                myHandler.postDelayed(UpdateSongTime,100);

                // At the end the player is released and nulled, so the next play press builds a
                // new player from the cached file.
                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override public void onCompletion(MediaPlayer mediaPlayer) {
                        mp.release();
                        shouldUpdate = false;
                        mp = null;

                        ProgressBar pbMain = findViewById(R.id.pb);
                        pbMain.getIndeterminateDrawable().setColorFilter(
                                ContextCompat.getColor(ArticleWithPodcastsActivity.this, R.color.ofm_yellow),
                                android.graphics.PorterDuff.Mode.SRC_ATOP);
                        pbMain.setVisibility(View.INVISIBLE);

                        FloatingActionButton fab = findViewById(R.id.floatingActionButton2);
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.play));

                        // The button returns to play, and the next press starts the episode from
                        // the beginning.
                        isPlaying = false;

                    }
                });

            } catch (Exception e) {
                // A failing setDataSource, prepare or start is only logged.
                e.printStackTrace();
            }
        } else {
            // Resume path after a pause; the position carries on from where it stopped, and the
            // update loop is still running.
            mp.start();
        }
    }
}
