/*
 * Shows a show page with an audio clip: a header image, heading and time labels, an HTML
 * description in a WebView, a podcast picker, and a play button with a seek bar and elapsed and
 * total times. onCreate wraps the "path" intent extra as the picker's only podcast, then
 * loadArticle builds the page either when the shared-element enter transition ends or at once. The
 * play button reads selectedPC, which the picker sets. It either plays a copy already saved in
 * app-private storage, or downloads one through a Volley request tagged REQ_PREVIEW and plays it
 * when it arrives. The MediaPlayer in mp is shared by the play button, the picker, completion,
 * back and onDestroy; each of those that releases it also nulls mp and clears shouldUpdate, which
 * ends the UpdateSongTime loop that moves the seek bar every 100 ms.
 */
package za.co.solrovel.ofm.today;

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
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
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

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HurlStack;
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

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.Media.InputStreamVolleyRequest;
import za.co.solrovel.ofm.Media.Podcast;
import za.co.solrovel.ofm.R;

public class JusinCohenActivity extends AppCompatActivity {

    private boolean loaded = false;
    /**
     * True from a play press until a pause press, completion, a picker change or back; the play
     * button reads it to choose between pausing and starting.
     */
    private boolean isPlaying = false;
    private ArrayList<Boolean> didLoad = new ArrayList<Boolean>();
    /**
     * The single player: null until the first playPreview, and null again after completion, a
     * picker change or back. playPreview relies on that null to tell a fresh start from a resume.
     */
    private MediaPlayer mp;
    /**
     * Address of the chosen clip. It comes from the podcast field of the checked item, or from its
     * iono field when the podcast field holds the text "null".
     */
    private String selectedPC = "";
    /**
     * True when selectedPC came from the iono field; the play button builds the same address in
     * both cases.
     */
    private Boolean isIono = false;
    /**
     * tx1 shows elapsed time and tx2 total time; all three labels are looked up again and hidden
     * together on setup and on each picker change.
     */
    private TextView tx1, tx2,tx3;
    private RequestQueue mRequestQueue;
    /**
     * Playback position and clip length, both in milliseconds as read from the MediaPlayer.
     */
    private double startTime = 0;
    private double finalTime = 0;
    private AppCompatSeekBar seekbar;
    /**
     * The picker's check boxes in list order, so an index here is the same index in podcasts.
     */
    private ArrayList<CheckBox> checkBoxes = new ArrayList<CheckBox>();
    /**
     * The box that is checked now. Clicking it again changes nothing; clicking another box resets
     * playback.
     */
    private CheckBox currentCheckBox;
    String strHeading;
    String strImage;
    String strContent;
    String strDate;
    String strTeaser;
    /**
     * Created during construction on the main thread, so UpdateSongTime runs on the UI thread, in
     * turn with the click and completion callbacks, and never at the same time as them.
     */
    private Handler myHandler = new Handler();
    /**
     * Gates UpdateSongTime: while it is true the runnable keeps rescheduling itself, and setting
     * it false ends the loop at the next tick. The runnable reads mp without a null check, so this
     * must be cleared whenever mp is released.
     */
    private Boolean shouldUpdate = false;
    WebView wvContent;
    /**
     * Request tags that onBackPressed cancels in addition to REQ_PREVIEW.
     */
    private ArrayList<String> tags = new ArrayList<String>();
    /**
     * Lets the setup in onTransitionEnd run only on the first end of the shared-element enter
     * transition, because the listener stays attached afterwards.
     */
    boolean enter = true;
    /**
     * Chooses in loadArticle between waiting for the enter transition and building the page at
     * once.
     */
    boolean isNotification = false;

    /**
     * Clips offered in the picker; onCreate fills it before loadArticle reads it.
     */
    private ArrayList<Podcast> podcasts;

    /**
     * Refreshes the elapsed label and the seek bar every 100 ms. Example: a position of 75300 ms
     * is 1 minute and 75 − 60 = 15 seconds, shown as 01:15. Pausing leaves shouldUpdate true, so
     * the loop keeps ticking through a pause and a resume needs no new post.
     */
    private Runnable UpdateSongTime = new Runnable() {
        public void run() {
            if (shouldUpdate) {
                startTime = mp.getCurrentPosition();
                tx1.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) startTime), TimeUnit.MILLISECONDS.toSeconds((long) startTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
                seekbar.setProgress((int) startTime);
                myHandler.postDelayed(this, 100);
            }
        }
    };

    /**
     * Hides the loading overlay, sets up the toolbar, wraps the "path" extra as the only podcast,
     * builds the page, then logs one SELECT_CONTENT analytics event for it.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_justin);
        RelativeLayout relProgress = findViewById(R.id.relProgressLayout);
        relProgress.setVisibility(View.GONE);

        setupToolbar();

        // The clip address arrives as the "path" extra; if the extra is missing, this is null.
        String podcast = getIntent().getStringExtra("path");
        podcasts = new ArrayList<Podcast>();
        podcasts.add(new Podcast("Business Tips", podcast, ""));

        // These fields hold the same text that loadArticle receives below. Inside loadArticle its
        // parameters hide these fields, so the page is built from the arguments.
        strHeading = "Business Tips with Justin Cohen";
        strDate = "Tuesdays at 11:30";
        strTeaser = "<p>Need to take your business to the next level but struggling to get off the ground?</p>" +
                "<p>Tune in to OFM, Tuesdays at 11:30 for ‘Business Tips with Justin Cohen’ when this renowned author shares his knowledge and expertise. Make sure you don’t miss out!</p>" +
                "<p>Catch the repeat Saturdays at 14:30 or listen to the podcast.</p>";
        strContent = "<p>Justin Cohen is the author of 4 books and 8 audiobooks. He hosts a CNBC Africa TV show in " +
                "which he interviews some of the world’s top experts on success. As a leading authority on " +
                "human potential, with a postgraduate degree in psychology, Justin Cohen speaks and trains in " +
                "the fields of motivation, sales, customer service and leadership. Over the past seventeen years " +
                "he has presented in 20 countries, and in virtually every industry, to an average of 8000 people annually. " +
                "Justin is a Certified Speaker Professional and a Southern African Speaker Hall of Fame inductee.</p>" +
                "<p>https://www.justinpresents.com/</p>";
        loadArticle("Business Tips with Justin Cohen", "Tuesdays at 11:30",  "<p>Justin Cohen is the author of 4 books and 8 audiobooks. He hosts a CNBC Africa TV show in " +
                "which he interviews some of the world’s top experts on success. As a leading authority on " +
                "human potential, with a postgraduate degree in psychology, Justin Cohen speaks and trains in " +
                "the fields of motivation, sales, customer service and leadership. Over the past seventeen years " +
                "he has presented in 20 countries, and in virtually every industry, to an average of 8000 people annually. " +
                "Justin is a Certified Speaker Professional and a Southern African Speaker Hall of Fame inductee.</p>" +
                "<p>https://www.justinpresents.com/</p>",
        "<p>Need to take your business to the next level but struggling to get off the ground?</p>" +
                "<p>Tune in to OFM, Tuesdays at 11:30 for ‘Business Tips with Justin Cohen’ when this renowned author shares his knowledge and expertise. Make sure you don’t miss out!</p>" +
                "<p>Catch the repeat Saturdays at 14:30 or listen to the podcast.</p>");

        // The event carries a fixed item id, the display name and the content type
        // article_w_podcast, and goes through the app-wide analytics instance.
        Bundle params = new Bundle();

        String slug = "JCBT";
        String title = "Justin Cohen";

        params.putString(FirebaseAnalytics.Param.ITEM_ID, slug);
        params.putString(FirebaseAnalytics.Param.ITEM_NAME, title);
        params.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "article_w_podcast");

        AppController.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, params);
    }

    /**
     * Turns a timestamp string into a relative label such as "5 minutes ago", measured from the
     * current time. It tries the day/month/year pattern first and the year-month-day pattern only
     * when the first one does not parse. Each failed parse only prints its stack trace.
     */
    private String getTimeDiff(String time) {
        Date date = new Date(System.currentTimeMillis());
        SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");

        Date mDate = null;

        try {
            mDate = format.parse(time);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (mDate == null) {
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                mDate = format.parse(time);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A date in neither form leaves the label empty.
        if (mDate == null) return "";
        long timeAgo = mDate.getTime();
        // A minimum resolution of 0 lets the label go down to seconds, and a time later than now
        // gives a future form such as "in 5 minutes".
        String ago = DateUtils.getRelativeTimeSpanString(timeAgo, date.getTime(), 0L).toString();

        return ago;
    }

    /**
     * Fills the page from the given texts and wires up the picker, the WebView and the play
     * button. When isNotification is false, it shows the image, releases the postponed enter
     * transition and defers the rest to the end of the shared-element enter transition. Otherwise
     * it runs the same steps at once. In both cases the picker, the request queue and the play
     * button exist only after that setup has run.
     */
    private  void loadArticle(String strHeading, String strDate, String strContent, String strTeaser) {
        if (isNotification == false) {
            // The image is set between postponing and restarting the enter transition, so the
            // transition starts with the picture already in place.
            postponeEnterTransition();
            ImageView image = (ImageView) findViewById(R.id.imgImage);
            image.setImageResource(R.drawable.justin);
            startPostponedEnterTransition();


            // The rest of the page is built only when this transition ends. If it never ends, the
            // picker, the queue and the play button are never set up.
            getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
                @Override
                public void onTransitionStart(Transition transition) {

                }

                @Override
                public void onTransitionEnd(Transition transition) {
                    if (enter) {
                        ProgressBar pbIono = (ProgressBar) findViewById(R.id.pbIono);
                        pbIono.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP );
                        pbIono.setVisibility(View.INVISIBLE);
                        seekbar = findViewById(R.id.seekBar);

                        // Tints the seek bar track red, then recolours layer 0 of its layer list
                        // grey and the thumb red. The cast and the getDrawable calls need the
                        // progress drawable to be a LayerDrawable with at least two layers.
                        DrawableCompat.setTint(
                                seekbar.getProgressDrawable(),
                                ContextCompat.getColor(JusinCohenActivity.this, R.color.ofmred)
                        );

                        LayerDrawable layerDrawable = (LayerDrawable) seekbar.getProgressDrawable();
                        Drawable background = layerDrawable.getDrawable(0);
                        Drawable progress = layerDrawable.getDrawable(1);
                        background.setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
                        seekbar.getThumb().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofmred), PorterDuff.Mode.SRC_ATOP);

                        // Adds one check box per podcast to linPodcasts. Together the boxes act as
                        // a single-choice list, and item 0 starts checked and selected.
                        LinearLayout items = (LinearLayout) findViewById(R.id.linPodcasts);
                        for (int i = 0; i < podcasts.size(); i++){
                            View vi = View.inflate(JusinCohenActivity.this, R.layout.layout_podcast_checkbox, null);
                            final CheckBox checkBox = (CheckBox) vi.findViewById(R.id.checkBox);

                            String string;
                            // A podcast field equal to the text "null" makes the item use its iono
                            // address; both branches show the heading as the label.
                            if (podcasts.get(i).podcast.equals("null")){
                                string = podcasts.get(i).heading;
                                if (i == 0) {
                                    selectedPC = podcasts.get(0).iono;
                                    isIono = true;
                                }
                            } else {
                                string = podcasts.get(i).heading;
                                if (i == 0) {
                                    selectedPC = podcasts.get(0).podcast;
                                    isIono = false;
                                }
                            }

                            checkBox.setText(string);
                            checkBoxes.add(checkBox);
                            if (i == 0) {
                                currentCheckBox = checkBox;
                                checkBox.setChecked(true);
                            }
                            checkBox.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Makes the boxes exclusive: every box is unchecked, the
                                    // clicked one is checked again, and its index is found by
                                    // identity in checkBoxes. That index always exists and matches
                                    // the same clip in podcasts.
                                    int position = -1;
                                    for (int j = 0; j < checkBoxes.size(); j++) {
                                        checkBoxes.get(j).setChecked(false);
                                        if ((CheckBox) view == checkBoxes.get(j))
                                            position = j;
                                    }
                                    checkBox.setChecked(true);

                                    CheckBox checkBox = (CheckBox) view;
                                    // Only a change of item resets playback. The labels and seek
                                    // bar are hidden, the timer is stopped, any pending download
                                    // is cancelled and the player is released, so the next play
                                    // press starts the new clip without a player. mRequestQueue is
                                    // created after this loop, but a click can only come later.
                                    if (checkBox != currentCheckBox) {
                                        tx1 = (TextView) findViewById(R.id.txt1);
                                        tx3 = (TextView) findViewById(R.id.txt3);
                                        tx2 = (TextView) findViewById(R.id.txt2);
                                        tx1.setVisibility(View.INVISIBLE);
                                        tx2.setVisibility(View.INVISIBLE);
                                        tx3.setVisibility(View.INVISIBLE);
                                        seekbar = findViewById(R.id.seekBar);
                                        seekbar.setVisibility(View.GONE);
                                        shouldUpdate = false;
                                        mRequestQueue.cancelAll("REQ_PREVIEW");

                                        if (mp != null) {
                                            mp.stop();
                                            mp.release();
                                            mp = null;
                                        }

                                        ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
                                        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP );
                                        pb.setVisibility(View.INVISIBLE);
                                        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton2);
                                        fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
                                        isPlaying = false;

                                        if (podcasts.get(position).podcast.equals("null")) {
                                            selectedPC = podcasts.get(position).iono;
                                            isIono = true;
                                        } else {
                                            selectedPC = podcasts.get(position).podcast;
                                            isIono = false;
                                        }

                                        currentCheckBox = checkBox;
                                    }
                                }
                            });

                            items.addView(vi);
                        }

                        // One queue for the page, using HttpURLConnection through HurlStack. The
                        // picker, the play button and back all cancel downloads through it.
                        mRequestQueue = Volley.newRequestQueue(JusinCohenActivity.this, new HurlStack());

                        ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
                        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP );
                        pb.setVisibility(View.INVISIBLE);

                        tx1 = (TextView) findViewById(R.id.txt1);
                        tx3 = (TextView) findViewById(R.id.txt3);
                        tx2 = (TextView) findViewById(R.id.txt2);
                        tx1.setVisibility(View.INVISIBLE);
                        tx2.setVisibility(View.INVISIBLE);
                        tx3.setVisibility(View.INVISIBLE);
                        seekbar = findViewById(R.id.seekBar);
                        seekbar.setVisibility(View.GONE);


                        TextView lblHeading = (TextView) findViewById(R.id.lblHeading);
                        lblHeading.setText(strHeading);

                        TextView lblDate = (TextView) findViewById(R.id.lblDate);
                        lblDate.setText(strDate);

                        // JavaScript is on, and the HTML is loaded against a fixed web origin as
                        // its base URL, so relative links and embedded frames resolve against that
                        // site.
                        wvContent = (WebView) findViewById(R.id.wvContent);
                        WebSettings webSettings = wvContent.getSettings();
                        webSettings.setDefaultTextEncodingName("utf-8");
                        webSettings.setJavaScriptEnabled(true);

                        String mimeType = "text/html";
                        String encoding = "utf-8";
                        String css = "body{margin:0;padding:0;font-size:14;}";
                        // Puts the teaser and then the content into one justified paragraph with
                        // zero body margins; both strings bring their own paragraph tags.
                        String htmlData = "<html><head><style>" +
                                css +
                                "</style></head><body><p align=\"justify\">" +
                                strTeaser +
                                strContent + "</p> </body></html>";

                        wvContent.setWebChromeClient(new WebChromeClient());
                        wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
                        // The second setPluginState call replaces the first, leaving ON_DEMAND.
                        wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                        // Any link whose address contains android_asset stays in the WebView.
                        // Every other link is handed to an ACTION_VIEW intent, so it opens in
                        // whichever app handles it and the WebView does not navigate.
                        wvContent.setWebViewClient(new WebViewClient(){
                            @Override
                            public boolean shouldOverrideUrlLoading(WebView view, String url) {

                                if (url.contains("android_asset"))
                                    return false;

                                Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(browserIntent);
                                return true;

                            }
                        });
                        wvContent.getSettings().setJavaScriptEnabled(true);
                        wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));
                        wvContent.loadDataWithBaseURL("https://www.youtube.com", htmlData, mimeType, encoding, null);

                        // Toggles on isPlaying. Pausing cancels a pending download and pauses mp
                        // but keeps it, so the next press resumes. Starting shows the spinner and
                        // the stop icon until playPreview switches to the pause icon.
                        final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton2);
                        fab.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                if (isPlaying) {
                                    mRequestQueue.cancelAll("REQ_PREVIEW");
                                    if (mp != null)
                                        mp.pause();

                                    ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
                                    pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP );
                                    pb.setVisibility(View.INVISIBLE);
                                    fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
                                    isPlaying = false;
                                }
                                else {
                                    ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
                                    pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP );
                                    pb.setVisibility(View.VISIBLE);
                                    fab.setImageDrawable(getResources().getDrawable(R.drawable.stop));

                                    isPlaying = true;

                                    String url;
                                    if (isIono)
                                        url = selectedPC;
                                    else
                                        url = selectedPC;

                                    // Spaces are escaped only for the request, so the stored name
                                    // keeps them. Example: a path ending in /clips/My Show.mp3 is
                                    // fetched as My%20Show.mp3 and stored as My Show.mp3.
                                    // Splitting on the slash also keeps the stored name free of
                                    // path separators, which openFileOutput requires.
                                    String escapedUrl = url.replace(" ", "%20");
                                    // The file name is taken from the unescaped URL
                                    String[] parts = url.split("/");
                                    String filename = parts[parts.length-1];
                                    // A copy saved by an earlier download, or the clip that is
                                    // paused now, is played from app-private storage; only a
                                    // missing file starts a network fetch.
                                    if(fileExistance(filename)) {
                                        playPreview(filename);
                                    } else {
                                        downloadPreview(escapedUrl, filename);
                                    }
                                }
                            }
                        });


                        // Setup ends by showing every part of the page at once, including the time
                        // labels and the seek bar that were hidden a few steps earlier.
                        RelativeLayout frame = (RelativeLayout) findViewById(R.id.frame);
                        frame.setVisibility(View.VISIBLE);
                        RelativeLayout frameInfo = (RelativeLayout) findViewById(R.id.frame_info);
                        frameInfo.setVisibility(View.VISIBLE);
                        TextView lbl2 = (TextView) findViewById(R.id.lblHeading);
                        lbl2.setVisibility(View.VISIBLE);
                        TextView lbl3 = (TextView) findViewById(R.id.lblDate);
                        lbl3.setVisibility(View.VISIBLE);
                        tx1.setVisibility(View.VISIBLE);
                        tx2.setVisibility(View.VISIBLE);
                        tx3.setVisibility(View.VISIBLE);
                        seekbar.setVisibility(View.VISIBLE);
                        LinearLayout linPodcasts = findViewById(R.id.linPodcasts);
                        linPodcasts.setVisibility(View.VISIBLE);
                        wvContent.setVisibility(View.VISIBLE);

                    }
                    // Cleared after the first end whether or not setup ran, so later ends of the
                    // same transition do nothing.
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

            // Same setup as in onTransitionEnd, run at once without a transition; a change to one
            // branch has to be repeated in the other.
            ProgressBar pbIono = (ProgressBar) findViewById(R.id.pbIono);
            pbIono.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP );
            pbIono.setVisibility(View.INVISIBLE);
            seekbar = findViewById(R.id.seekBar);

            DrawableCompat.setTint(
                    seekbar.getProgressDrawable(),
                    ContextCompat.getColor(JusinCohenActivity.this, R.color.ofmred)
            );

            LayerDrawable layerDrawable = (LayerDrawable) seekbar.getProgressDrawable();
            Drawable background = layerDrawable.getDrawable(0);
            Drawable progress = layerDrawable.getDrawable(1);
            background.setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
            seekbar.getThumb().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofmred), PorterDuff.Mode.SRC_ATOP);

            LinearLayout items = (LinearLayout) findViewById(R.id.linPodcasts);
            for (int i = 0; i < podcasts.size(); i++){
                View vi = View.inflate(JusinCohenActivity.this, R.layout.layout_podcast_checkbox, null);
                final CheckBox checkBox = (CheckBox) vi.findViewById(R.id.checkBox);

                String string;
                if (podcasts.get(i).podcast.equals("null")){
                    string = podcasts.get(i).heading;
                    if (i == 0) {
                        selectedPC = podcasts.get(0).iono;
                        isIono = true;
                    }
                } else {
                    string = podcasts.get(i).heading;
                    if (i == 0) {
                        selectedPC = podcasts.get(0).podcast;
                        isIono = false;
                    }
                }

                checkBox.setText(string);
                checkBoxes.add(checkBox);
                if (i == 0) {
                    currentCheckBox = checkBox;
                    checkBox.setChecked(true);
                }
                checkBox.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        int position = -1;
                        for (int j = 0; j < checkBoxes.size(); j++) {
                            checkBoxes.get(j).setChecked(false);
                            if ((CheckBox) view == checkBoxes.get(j))
                                position = j;
                        }
                        checkBox.setChecked(true);

                        CheckBox checkBox = (CheckBox) view;
                        if (checkBox != currentCheckBox) {
                            tx1 = (TextView) findViewById(R.id.txt1);
                            tx3 = (TextView) findViewById(R.id.txt3);
                            tx2 = (TextView) findViewById(R.id.txt2);
                            tx1.setVisibility(View.INVISIBLE);
                            tx2.setVisibility(View.INVISIBLE);
                            tx3.setVisibility(View.INVISIBLE);
                            seekbar = findViewById(R.id.seekBar);
                            seekbar.setVisibility(View.GONE);
                            shouldUpdate = false;
                            mRequestQueue.cancelAll("REQ_PREVIEW");

                            if (mp != null) {
                                mp.stop();
                                mp.release();
                                mp = null;
                            }

                            ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
                            pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP );
                            pb.setVisibility(View.INVISIBLE);
                            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton2);
                            fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
                            isPlaying = false;

                            if (podcasts.get(position).podcast.equals("null")) {
                                selectedPC = podcasts.get(position).iono;
                                isIono = true;
                            } else {
                                selectedPC = podcasts.get(position).podcast;
                                isIono = false;
                            }

                            currentCheckBox = checkBox;
                        }
                    }
                });

                items.addView(vi);
            }

            mRequestQueue = Volley.newRequestQueue(JusinCohenActivity.this, new HurlStack());

            ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
            pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP );
            pb.setVisibility(View.INVISIBLE);

            tx1 = (TextView) findViewById(R.id.txt1);
            tx3 = (TextView) findViewById(R.id.txt3);
            tx2 = (TextView) findViewById(R.id.txt2);
            tx1.setVisibility(View.INVISIBLE);
            tx2.setVisibility(View.INVISIBLE);
            tx3.setVisibility(View.INVISIBLE);
            seekbar = findViewById(R.id.seekBar);
            seekbar.setVisibility(View.GONE);

            // The image is set here because this branch skips the transition code that sets it.
            ImageView image = (ImageView)findViewById(R.id.imgImage);
            image.setImageResource(R.drawable.justin);

            TextView lblHeading = (TextView) findViewById(R.id.lblHeading);
            lblHeading.setText(strHeading);

            TextView lblDate = (TextView) findViewById(R.id.lblDate);
            lblDate.setText(strDate);

            wvContent = (WebView) findViewById(R.id.wvContent);
            WebSettings webSettings = wvContent.getSettings();
            webSettings.setDefaultTextEncodingName("utf-8");
            webSettings.setJavaScriptEnabled(true);
            String mimeType = "text/html";
            String encoding = "utf-8";
            String css = "body{margin:0;padding:0;font-size:14;}";
            String htmlData = "<html><head><style>" +
                    css +
                    "</style></head><body><p align=\"justify\">" +
                    strTeaser +
                    strContent + "</p> </body></html>";

            wvContent.setWebChromeClient(new WebChromeClient());
            wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
            wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
            wvContent.setWebViewClient(new WebViewClient(){
                @Override
                public boolean shouldOverrideUrlLoading(WebView view, String url) {

                    if (url.contains("android_asset"))
                        return false;

                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(browserIntent);
                    return true;

                }
            });
            wvContent.getSettings().setJavaScriptEnabled(true);
            wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));
            wvContent.loadDataWithBaseURL("https://www.youtube.com", htmlData, mimeType, encoding, null);

            final FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton2);
            fab.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {

                    if (isPlaying) {
                        mRequestQueue.cancelAll("REQ_PREVIEW");
                        if (mp != null)
                            mp.pause();
                        ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
                        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP );
                        pb.setVisibility(View.INVISIBLE);
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
                        isPlaying = false;
                    }
                    else {
                        ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
                        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP );
                        pb.setVisibility(View.VISIBLE);
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.stop));

                        isPlaying = true;

                        String url;
                        if (isIono)
                            url = selectedPC;
                        else
                            url = selectedPC;

                        String escapedUrl = url.replace(" ", "%20");
                        // The file name is taken from the unescaped URL
                        String[] parts = url.split("/");
                        String filename = parts[parts.length-1];

                        if(fileExistance(filename)) {
                            playPreview(filename);
                        } else {
                            downloadPreview(escapedUrl, filename);
                        }
                    }
                }
            });
            RelativeLayout frame = (RelativeLayout) findViewById(R.id.frame);
            frame.setVisibility(View.VISIBLE);
            RelativeLayout frameInfo = (RelativeLayout) findViewById(R.id.frame_info);
            frameInfo.setVisibility(View.VISIBLE);
            TextView lbl2 = (TextView) findViewById(R.id.lblHeading);
            lbl2.setVisibility(View.VISIBLE);
            TextView lbl3 = (TextView) findViewById(R.id.lblDate);
            lbl3.setVisibility(View.VISIBLE);
            tx1.setVisibility(View.VISIBLE);
            tx2.setVisibility(View.VISIBLE);
            tx3.setVisibility(View.VISIBLE);
            seekbar.setVisibility(View.VISIBLE);
            LinearLayout linPodcasts = findViewById(R.id.linPodcasts);
            linPodcasts.setVisibility(View.VISIBLE);
            wvContent.setVisibility(View.VISIBLE);
        }

        // Runs after either branch. In the transition branch it runs before the deferred setup.
        RelativeLayout relProgress = (RelativeLayout) findViewById(R.id.relProgressLayout);
        relProgress.setVisibility(View.GONE);
    }

    /**
     * The toolbar's up arrow goes through onBackPressed, so it stops playback and downloads the
     * same way as the back key.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        int id = item.getItemId();

        switch (id) {

            // Home button in the action bar
            case android.R.id.home:
                onBackPressed();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Installs the toolbar as the action bar, titled On Air, with a left-arrow up indicator.
     * getSupportActionBar returns non-null only after setSupportActionBar has run, so the order
     * matters.
     */
    private void setupToolbar(){
        Toolbar toolbar = findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);

        toolbar.setElevation(2);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        actionBar.setTitle("On Air");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Back, including the toolbar up arrow, stops an active or paused playback and its download,
     * then destroys the WebView. wvContent is nulled so a second call does not destroy it again.
     */
    @Override
    public void onBackPressed() {
        // After a pause press mp is still set while isPlaying is false, so both conditions are
        // checked.
        if (isPlaying || mp != null) {
            shouldUpdate = false;
            // Cancelled Volley requests deliver no callbacks, so a download in flight cannot start
            // playback after the screen is left.
            for (int j = 0; j < tags.size(); j++)
                mRequestQueue.cancelAll(tags.get(j));
            mRequestQueue.cancelAll("REQ_PREVIEW");

            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }

            ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
            pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP );
            pb.setVisibility(View.INVISIBLE);
            FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton2);
            fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
            isPlaying = false;
        }

        if (wvContent != null) {
            wvContent.stopLoading();
            wvContent.removeAllViews();
            wvContent.destroy();
            wvContent = null;
        }
        super.onBackPressed();
    }

    /**
     * The player keeps running while the activity is paused; playback stops only through the play
     * button, the picker, completion, back or onDestroy.
     */
    @Override
    public void onPause() {
        super.onPause();
    }

    /** A screen closed without back, as on rotation, releases its player too. */
    @Override
    protected void onDestroy() {
        // Clearing shouldUpdate first means the pending UpdateSongTime tick stops instead of
        // reading the released player.
        shouldUpdate = false;
        if (mp != null) {
            mp.release();
            mp = null;
        }
        super.onDestroy();
    }

    /**
     * Fetches the clip bytes and writes them under fileName in app-private storage with
     * MODE_PRIVATE, which replaces any older file of that name, then plays the file. The
     * REQ_PREVIEW tag lets the pause press, a picker change and back cancel the request. A null
     * body is ignored, and the spinner and icon stay as they are.
     */
    private void downloadPreview(String url, final String fileName){
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        if (response!=null) {
                            try {

                                FileOutputStream outputStream;
                                outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);
                                outputStream.write(response);
                                outputStream.close();
                                playPreview(fileName);
                            } catch (Exception e) {
                                // A failed write shows a toast, hides the spinner and puts back
                                // the play icon, so the user can press play again.
                                Toast.makeText(JusinCohenActivity.this, "UNABLE TO DOWNLOAD FILE", Toast.LENGTH_LONG).show();
                                ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
                                pb.setVisibility(View.INVISIBLE);
                                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton2);
                                fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
                                e.printStackTrace();
                            }
                        }
                    }
                } ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error gets the same recovery as a failed write.
                Toast.makeText(JusinCohenActivity.this, "UNABLE TO DOWNLOAD FILE", Toast.LENGTH_LONG).show();
                ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
                pb.setVisibility(View.INVISIBLE);
                FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton2);
                fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
                error.printStackTrace();
            }
        }, null);

        request.setTag("REQ_PREVIEW");
        mRequestQueue.add(request);
    }

    /**
     * Looks in the same private files directory that openFileOutput writes to, so a name saved by
     * downloadPreview is found on later presses and on later launches.
     */
    public boolean fileExistance(String fname){
        File file = getFileStreamPath(fname);
        return file.exists();
    }

    /**
     * Hides the spinner and shows the pause icon, then either resumes the existing player or, when
     * mp is null, builds one from the saved file. prepare is synchronous and runs on the main
     * thread; any exception while setting up is only printed.
     */
    public void playPreview(String filename) {
        ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
        pb.setVisibility(View.INVISIBLE);
        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton2);
        fab.setImageDrawable(getResources().getDrawable(R.drawable.pause));

        if (mp == null) {
            seekbar.setVisibility(View.VISIBLE);
            mp = new MediaPlayer();

            File file = getFileStreamPath(filename);
            try {
                mp.setDataSource(file.getPath());
                mp.prepare();
                mp.start();

                // The seek bar range is the clip length in milliseconds, so progress, seekTo and
                // getCurrentPosition all use the same units.
                seekbar.setMax(mp.getDuration());
                seekbar.setVisibility(View.VISIBLE);

                finalTime = mp.getDuration();
                startTime = mp.getCurrentPosition();

                // Formats the total length as mm:ss. Example: 125000 ms is 2 minutes and 125 − 120
                // = 5 seconds, shown as 02:05. A clip of 100 minutes or more shows three minute
                // digits.
                tx2.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) finalTime), TimeUnit.MILLISECONDS.toSeconds((long) finalTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) finalTime))));
                tx1.setText(String.format("%02d:%02d", TimeUnit.MILLISECONDS.toMinutes((long) startTime), TimeUnit.MILLISECONDS.toSeconds((long) startTime) - TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
                seekbar.setProgress((int) startTime);

                tx1.setVisibility(View.VISIBLE);
                tx2.setVisibility(View.VISIBLE);
                tx3.setVisibility(View.VISIBLE);

                seekbar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
                    @Override
                    public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                        // Only user drags move the player. Progress set by UpdateSongTime arrives
                        // with fromUser false and is ignored here, so the timer and seeking do not
                        // feed each other.
                        if (fromUser) {
                            if (mp != null) {
                                mp.seekTo(progress);
                                seekbar.setProgress(progress);
                            }
                        }
                    }

                    @Override
                    public void onStartTrackingTouch(SeekBar seekBar) {
                    }

                    @Override
                    public void onStopTrackingTouch(SeekBar seekBar) {
                    }
                });

                // Starts the 100 ms loop; it runs until shouldUpdate is cleared.
                shouldUpdate = true;
                myHandler.postDelayed(UpdateSongTime, 100);

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer mPlayer) {
                        // At the natural end the player is released and nulled and the timer is
                        // stopped, so the next play press builds a new player and starts the saved
                        // file from the beginning.
                        mp.release();
                        shouldUpdate = false;
                        mp = null;
                        ProgressBar pb = (ProgressBar) findViewById(R.id.pb);
                        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(JusinCohenActivity.this, R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP );
                        pb.setVisibility(View.INVISIBLE);
                        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.floatingActionButton2);
                        fab.setImageDrawable(getResources().getDrawable(R.drawable.play));
                        isPlaying = false;
                    }
                });
            } catch (Exception e) {
                e.printStackTrace();
            }
        } else {
            // A paused player resumes from where it stopped. The timer is still running, because
            // pausing never clears shouldUpdate.
            mp.start();
        }
    }
}
