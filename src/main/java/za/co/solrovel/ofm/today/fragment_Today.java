/*
 * Builds the home screen: a collapsing header that switches between two live streams and starts or
 * stops the live service, a now-playing area where songs can be rated, and a feed of cards filled
 * from web endpoints. onViewCreated binds the header views through bindActivity, restores saved
 * song ratings and starts the card loads in retryConnection; the top-news reply then triggers
 * every other card setup. onResume starts a NowPlaying thread that polls every 30 seconds, and
 * onPause stops it, trims and saves the ratings and halts any preview audio. Default shared
 * preferences are the shared state: SELECTED_STREAM picks the stream for the poller and the two
 * station buttons, and STREAMING_ON records whether the live service was started, so the play
 * button, the stream switchers and the autoplay path all read and write them. App bar scrolling
 * feeds onOffsetChanged, which blends colors and scales the header buttons from a collapse
 * fraction running from 0 to 1.
 */
package za.co.solrovel.ofm.today;

import android.animation.AnimatorSet;
import android.animation.ArgbEvaluator;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.Point;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.LayerDrawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.Html;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AlphaAnimation;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.SeekBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatTextView;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.content.ContextCompat;
import androidx.core.graphics.drawable.DrawableCompat;
import androidx.core.util.Pair;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentActivity;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.NetworkImageView;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.daasuu.ei.Ease;
import com.daasuu.ei.EasingInterpolator;
import com.google.android.exoplayer2.util.Util;
import com.google.android.material.appbar.AppBarLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;
import com.like.LikeButton;
import com.like.OnLikeListener;

import de.hdodenhof.circleimageview.CircleImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.ref.WeakReference;
import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.Adapters.ArticleListDataAdapter;
import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.AtWorkNetwork.AtWorkNetworkActivity;
import za.co.solrovel.ofm.CashCall.CashCallActivity;
import za.co.solrovel.ofm.Competitions.Competition;
import za.co.solrovel.ofm.Competitions.Field;
import za.co.solrovel.ofm.Competitions.Fields;
import za.co.solrovel.ofm.Competitions.WinActivity;
import za.co.solrovel.ofm.Events.Event;
import za.co.solrovel.ofm.EventActivity;
import za.co.solrovel.ofm.MainActivity;
import za.co.solrovel.ofm.Media.Article;
import za.co.solrovel.ofm.Media.InputStreamVolleyRequest;
import za.co.solrovel.ofm.Media.Podcast;
import za.co.solrovel.ofm.MediaPlayer.AudioPlayerService;
import za.co.solrovel.ofm.MediaPlayer.ListenLiveStopReceiver;
import za.co.solrovel.ofm.MimoActivity;
import za.co.solrovel.ofm.MoreNewsActivity;
import za.co.solrovel.ofm.OnAir.SchedulesActivity;
import za.co.solrovel.ofm.R;
import za.co.solrovel.ofm.WaveView;
import za.co.solrovel.ofm.listenlive.AlphaScalePageTransformer;
import za.co.solrovel.ofm.listenlive.BackgroundBitmapCache;
import za.co.solrovel.ofm.listenlive.ECBackgroundSwitcherView;
import za.co.solrovel.ofm.listenlive.PagerAdapterNowPlaying;
import za.co.solrovel.ofm.listenlive.SongLikeDislike;

/**
 * Registers itself with the app bar in onViewCreated, so every scroll offset of the header reaches
 * onOffsetChanged, which drives the header's colors, fades and button sizes.
 */
public class fragment_Today extends Fragment implements AppBarLayout.OnOffsetChangedListener {
    //region Variables
    private static final float PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR = 0.9f;
    /**
     * Collapse fraction at which the schedules button and the title container fade out; once the
     * fraction drops under 0.3 they fade back in.
     */
    private static final float PERCENTAGE_TO_HIDE_TITLE_DETAILS = 0.3f;
    /**
     * Duration in milliseconds handed to startAlphaAnimation for every header fade.
     */
    private static final int ALPHA_ANIMATIONS_DURATION              = 400;

    /**
     * Remembers whether the title was last faded in, so the fade runs once per crossing of the
     * threshold rather than on every offset tick.
     */
    private boolean mIsTheTitleVisible          = false;
    /**
     * The same once-per-crossing guard for the title container and the schedules button;
     * handleAlphaOnButton and handleAlphaOnTitle both read and write this one flag.
     */
    private boolean mIsTheTitleContainerVisible = true;
    private LinearLayout mTitleContainer;
    private AppBarLayout mAppBarLayout;
    private Toolbar mToolbar;
    private TextView mTitle;
    private AppCompatButton mButtonSchedules;
    private ImageView imgBackgroundHeader;
    private ImageView imgBackgroundColorFilter;
    private ECBackgroundSwitcherView imgBackgroundPresenter;
    private HalfCircleClipView halfCircleClipView;
    private CircleImageView circleImageView;
    private WaveView waveView;
    private WaveHelper mWaveHelper;
    private LikeButton imgLike;
    private LikeButton imgDislike;
    /**
     * Set from the app bar width in bindActivity and recomputed on every offset change in
     * onOffsetChanged from the bar and button widths.
     */
    int endX;
    int endX2;
    int endXPlay;
    /**
     * Pixel sizes read from dimension resources in bindActivity, so they already include the
     * display density.
     */
    int startH;
    int finalH;
    private RelativeLayout relImgBtn;
    private RelativeLayout relImgPlayBtn;
    private RelativeLayout relImg2Btn;
    /**
     * Holds the receiver from the most recent start of the live service in this fragment; every
     * stop path unregisters it and catches the IllegalArgumentException thrown when it is not
     * registered.
     */
    private ListenLiveStopReceiver listenLiveStopReceiver;
    private static final int REQUEST_READ_ACCESS = 0;    // The request code

    /**
     * A separate queue for preview audio downloads, created in setupBestOf's reply; the play
     * button and onPause cancel its REQ_PREVIEW requests. Those calls happen only while isPlaying
     * is true, which needs the play button that the same reply wires up, so the queue exists by
     * then.
     */
    private RequestQueue mRequestQueue;
    /**
     * The running poll task; onPause and both stream switchers clear its run flag and, in the
     * switchers, replace it with a fresh task on a new thread.
     */
    private NowPlaying nowPlayingRunnable;
    /**
     * Songs the listener has rated, restored from preferences in onViewCreated and saved in
     * onPause after trimming to the newest 25. Each entry keeps a state of 1 for liked, 0 for
     * neutral and -1 for disliked.
     */
    private ArrayList<SongLikeDislike> songs;

    /**
     * Width and position of the centre slot (relMain), the side slot (relSec) and the play button
     * (relPlay), captured after the first layout pass in bindActivity. OFMClicked and
     * Stasie2Clicked animate the two station buttons between these recorded slots, so the values
     * must be filled before either runs.
     */
    float relMainW = 0;
    float relMainX = 0;
    float relMainY = 0;
    float relSecW = 0;
    float relSecX = 0;
    float relSecY = 0;
    float relPlayW = 0;
    float relPlayX = 0;
    float relPlayY = 0;
    /**
     * Rebuilt on every now-playing reply with one entry per stream in the order the endpoint lists
     * them; index 0 is the stream that SELECTED_STREAM 0 refers to.
     */
    private ArrayList<za.co.solrovel.ofm.listenlive.NowPlaying> streams = new ArrayList<>();
    /**
     * Song id of the song in the main label, written by the poller; -1 means there is no rateable
     * song, and the like and dislike requests are then skipped.
     */
    private int currentSongID = -1;

    //region Media Player
    private boolean isPlaying = false;
    private String selectedPC = "";
    /**
     * Current position and total length of the preview, in milliseconds as MediaPlayer reports
     * them.
     */
    private double startTime = 0;
    private double finalTime = 0;
    /**
     * Keeps UpdateSongTime re-posting itself; it is set in playPreview and cleared on completion
     * and in onPause. Pausing through the button leaves it set, so the loop keeps running and a
     * resume needs no new post.
     */
    private Boolean shouldUpdate = false;
    /**
     * Bound to the looper of the thread that constructs the fragment; UpdateSongTime runs through
     * it.
     */
    private Handler myHandler = new Handler();
    private AppCompatSeekBar seekbar;
    private TextView tx1;
    private TextView tx2;
    private TextView tx3;
    /**
     * The preview player, null whenever nothing is loaded; playPreview uses that to choose between
     * building a new player and resuming the paused one.
     */
    private MediaPlayer mp;

    /**
     * Every 100 ms while shouldUpdate holds, copies the player position into the elapsed-time
     * label and the seek bar. Minutes are the whole minutes of the position and seconds the
     * remainder: 185000 ms gives 3 minutes and 185 − 180 = 5 seconds, shown as 03:05.
     */
    private Runnable UpdateSongTime = new Runnable() {
        @Override
        public void run() {
            if (shouldUpdate) {
                // Reads mp without a null check; each path that sets mp to null (onPause and the
                // completion listener) also sets shouldUpdate to false.
                startTime = mp.getCurrentPosition();
                tx1.setText(String.format("%02d:%02d",
                        TimeUnit.MILLISECONDS.toMinutes((long) startTime),
                        TimeUnit.MILLISECONDS.toSeconds((long) startTime) -
                                TimeUnit.MINUTES.toSeconds(TimeUnit.MILLISECONDS.toMinutes((long) startTime))));
                seekbar.setProgress((int) startTime);
                // Re-posts itself, so the single post in playPreview starts a loop that lasts
                // until shouldUpdate turns false.
                myHandler.postDelayed(this, 100);
            }
        }
    };
    //endregion

    //endregion

    public static fragment_Today newInstance() {
        // Factory for the fragment; it takes no arguments and sets none.
        return new fragment_Today();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Only inflates the layout; all lookups, listeners and requests wait for onViewCreated,
        // when getView() returns this view.
        final View viewRoot = inflater.inflate(R.layout.fragment_today2, container, false);

        return viewRoot;
    }

    //region Like/Dislike Song Http Request
    private void updateSongLikeCount(final int code) {
        // -1 means the poller found no song id, so no rating is sent.
        if(currentSongID != -1) {
            // The option code is passed through as given: the like listeners send 0 when a song
            // becomes liked from neutral or unrated, 2 when a like is taken back, and 1 when a
            // dislike turns into a like.
            String request = "http://api.radio.example/api/NowPlaying/LikeSong?songId=" + currentSongID + "&option=" + code;
            StringRequest stringReq = new StringRequest(Request.Method.GET, request,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            VolleyLog.d("OFM LIKE", "Success " + code);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("OFM LIKE", "Error: " + error.getMessage());
                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(stringReq, "api_likesong");
        }
    }

    /**
     * Counterpart of updateSongLikeCount for dislikes: the listeners send 0 when a song becomes
     * disliked from neutral or unrated, 2 when a dislike is taken back, and 1 when a like turns
     * into a dislike.
     */
    private void updateSongDisLikeCount(final int code) {
        if(currentSongID != -1) {
            String request = "http://api.radio.example/api/NowPlaying/DislikeSong?songId=" + currentSongID + "&option=" + code;
            StringRequest stringReq = new StringRequest(Request.Method.GET, request,
                    new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            VolleyLog.d("OFM DISLIKE", "Success " + code);
                        }
                    }, new Response.ErrorListener() {

                @Override
                public void onErrorResponse(VolleyError error) {
                    VolleyLog.d("OFM DISLIKE", "Error: " + error.getMessage());
                }
            });

            // Adding request to request queue
            AppController.getInstance().addToRequestQueue(stringReq, "api_dislikesong");
        }
    }
    //endregion

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        super.onCreate(savedInstanceState);

        //region FCM
        //Log an event for this screen
        Bundle bundle = new Bundle();
        // Logs an analytics event with the screen's id and title each time the view is built.
        bundle.putString("fcm_fragment_id", "fragment_today");
        bundle.putString("fcm_fragment_title", "Today");
        AppController.getInstance().getFirebaseAnalytics().logEvent("notification_foreground_received", bundle);
        //endregion

        bindActivity();

        // Ratings are stored as one JSON list in private preferences; with nothing saved the
        // default is the JSON of an empty list, so songs is never null after this step.
        Gson gson = new Gson();
        SharedPreferences preferences = getActivity().getSharedPreferences("OFM_LIKED_DISLIKED_SONGS", Context.MODE_PRIVATE);

        final ArrayList<SongLikeDislike> emptySongs = new ArrayList<>();
        final String serializableArray = preferences.getString("OFMLDS", gson.toJson(emptySongs));

        // The TypeToken keeps the element type, so Gson builds SongLikeDislike objects instead of
        // generic maps.
        this.songs = gson.fromJson(serializableArray, new TypeToken<ArrayList<SongLikeDislike>>() {}.getType());
        imgLike = (LikeButton) getView().findViewById(R.id.imgLike_listenlive);
        imgDislike = (LikeButton) getView().findViewById(R.id.imgDislike_listenlive);

        // These labels are read at tap time, so a rating is tied to whatever title and artist text
        // the poller last put there.
        final TextView lblSong = (TextView) getView().findViewById(R.id.tvSong);
        final TextView lblArtist = (TextView) getView().findViewById(R.id.tvArtist);

        // liked() and unLiked() share one body: the button's own toggle direction is ignored and
        // the next state comes from the stored rating. Neutral goes to liked, liked goes back to
        // neutral, disliked goes to liked, and an unrated song is added as liked.
        imgLike.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                int songCode = -1;

                // Scans the whole list without stopping, so if the same title was saved twice the
                // later entry is the one changed.
                for (int counter = 0; counter < songs.size(); counter++) {
                    if (lblSong.getText().toString().equals(songs.get(counter).getSong())) {
                        songCode = counter;
                    }
                }

                // songCode still -1 means this title has no saved rating yet.
                if (songCode != -1) {
                    if (songs.get(songCode).getLikeneutraldislike() == 1) {
                        songs.get(songCode).setLikeneutraldislike(0);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_like");
                        bundle.putString("action_title", "Unlike Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongLikeCount(2);
                    } else if (songs.get(songCode).getLikeneutraldislike() == 0) {
                        songs.get(songCode).setLikeneutraldislike(1);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_like");
                        bundle.putString("action_title", "Like Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongLikeCount(0);
                    } else if (songs.get(songCode).getLikeneutraldislike() == -1) {
                        songs.get(songCode).setLikeneutraldislike(1);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_like");
                        bundle.putString("action_title", "Undislike & Like Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongLikeCount(1);
                        // Clears the dislike button's filled state so both buttons agree with the
                        // new liked state.
                        imgDislike.setLiked(false);
                    }
                } else {
                    // True only when the label equals the fixed default title string; the flag is
                    // stored with the new entry.
                    boolean isDefault = lblSong.getText().toString().equals("OFM THE SOUND OF YOUR LIFE | OFM DIE KLANK VAN JOU LEWE");

                    // New entries start as liked (state 1) and keep the artist text alongside the
                    // title.
                    SongLikeDislike newSong = new SongLikeDislike(lblSong.getText().toString(), lblArtist.getText().toString(), 1, isDefault);
                    songs.add(newSong);
                    updateSongLikeCount(0);

                    //Log an event for this screen
                    Bundle bundle = new Bundle();
                    bundle.putString("action_id", "touch_like");
                    bundle.putString("action_title", "Like Song");
                    AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                }
            }

            // Same body as liked(), so a tap in either direction advances the stored state the
            // same way.
            @Override
            public void unLiked(LikeButton likeButton) {
                int songCode = -1;

                for (int counter = 0; counter < songs.size(); counter++) {
                    if (lblSong.getText().toString().equals(songs.get(counter).getSong())) {
                        songCode = counter;
                    }
                }

                if (songCode != -1) {
                    if (songs.get(songCode).getLikeneutraldislike() == 1) {
                        songs.get(songCode).setLikeneutraldislike(0);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_like");
                        bundle.putString("action_title", "Unlike Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongLikeCount(2);
                    } else if (songs.get(songCode).getLikeneutraldislike() == 0) {
                        songs.get(songCode).setLikeneutraldislike(1);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_like");
                        bundle.putString("action_title", "Like Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongLikeCount(0);
                    } else if (songs.get(songCode).getLikeneutraldislike() == -1) {
                        songs.get(songCode).setLikeneutraldislike(1);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_like");
                        bundle.putString("action_title", "Undislike & Like Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongLikeCount(1);
                    }
                } else {
                    boolean isDefault = lblSong.getText().toString().equals("OFM THE SOUND OF YOUR LIFE | OFM DIE KLANK VAN JOU LEWE");

                    SongLikeDislike newSong = new SongLikeDislike(lblSong.getText().toString(), lblArtist.getText().toString(), 1, isDefault);
                    songs.add(newSong);
                    updateSongLikeCount(0);

                    //Log an event for this screen
                    Bundle bundle = new Bundle();
                    bundle.putString("action_id", "touch_like");
                    bundle.putString("action_title", "Like Song");
                    AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                }
            }
        });

        // Mirror of the like listener: neutral goes to disliked, disliked goes back to neutral,
        // liked goes to disliked and clears the like button, and an unrated song is added as
        // disliked.
        imgDislike.setOnLikeListener(new OnLikeListener() {
            @Override
            public void liked(LikeButton likeButton) {
                int songCode = -1;

                for (int counter = 0; counter < songs.size(); counter++) {
                    if (lblSong.getText().toString().equals(songs.get(counter).getSong().toString())) {
                        songCode = counter;
                    }
                }

                if (songCode != -1) {
                    if (songs.get(songCode).getLikeneutraldislike() == 1) {
                        songs.get(songCode).setLikeneutraldislike(-1);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_dislike");
                        bundle.putString("action_title", "Unlike & Dislike Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongDisLikeCount(1);
                        imgLike.setLiked(false);
                    } else if (songs.get(songCode).getLikeneutraldislike() == 0) {
                        songs.get(songCode).setLikeneutraldislike(-1);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_dislike");
                        bundle.putString("action_title", "Dislike Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongDisLikeCount(0);
                    } else if (songs.get(songCode).getLikeneutraldislike() == -1) {
                        songs.get(songCode).setLikeneutraldislike(0);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_dislike");
                        bundle.putString("action_title", "UnDislike Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongDisLikeCount(2);
                    }
                } else {
                    boolean isDefault = lblSong.getText().toString().equals("OFM THE SOUND OF YOUR LIFE | OFM DIE KLANK VAN JOU LEWE");

                    // New entries here start as disliked (state -1) and send dislike code 0.
                    SongLikeDislike newSong = new SongLikeDislike(lblSong.getText().toString(), lblArtist.getText().toString(), -1, isDefault);
                    songs.add(newSong);

                    //Log an event for this screen
                    Bundle bundle = new Bundle();
                    bundle.putString("action_id", "touch_dislike");
                    bundle.putString("action_title", "Dislike Song");
                    AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                    updateSongDisLikeCount(0);
                }
            }

            @Override
            public void unLiked(LikeButton likeButton) {
                int songCode = -1;

                for (int counter = 0; counter < songs.size(); counter++) {
                    if (lblSong.getText().toString().equals(songs.get(counter).getSong().toString())) {
                        songCode = counter;
                    }
                }

                if (songCode != -1) {
                    if (songs.get(songCode).getLikeneutraldislike() == 1) {
                        songs.get(songCode).setLikeneutraldislike(-1);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_dislike");
                        bundle.putString("action_title", "Unlike & Dislike Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongDisLikeCount(1);
                        // Clears the like button's filled state so both buttons match the new
                        // disliked state.
                        imgLike.setLiked(false);
                    } else if (songs.get(songCode).getLikeneutraldislike() == 0) {
                        songs.get(songCode).setLikeneutraldislike(-1);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_dislike");
                        bundle.putString("action_title", "Dislike Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongDisLikeCount(0);
                    } else if (songs.get(songCode).getLikeneutraldislike() == -1) {
                        songs.get(songCode).setLikeneutraldislike(0);

                        //Log an event for this screen
                        Bundle bundle = new Bundle();
                        bundle.putString("action_id", "touch_dislike");
                        bundle.putString("action_title", "Undislike Song");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                        updateSongDisLikeCount(2);
                    }
                } else {
                    boolean isDefault = lblSong.getText().toString().equals("OFM THE SOUND OF YOUR LIFE | OFM DIE KLANK VAN JOU LEWE");

                    SongLikeDislike newSong = new SongLikeDislike(lblSong.getText().toString(), lblArtist.getText().toString(), -1, isDefault);
                    songs.add(newSong);

                    //Log an event for this screen
                    Bundle bundle = new Bundle();
                    bundle.putString("action_id", "touch_dislike");
                    bundle.putString("action_title", "Dislike Song");
                    AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);
                    updateSongDisLikeCount(0);
                }
            }
        });

        // WaveHelper drives this view's animation; onResume starts it and onPause cancels it.
        waveView = (WaveView) getView().findViewById(R.id.wave);
        mWaveHelper = new WaveHelper(waveView);

        waveView.setShapeType(WaveView.ShapeType.SQUARE);
        waveView.setWaveColor(
                Color.parseColor("#10003362"),
                Color.parseColor("#15003362"));

        // From here on every header scroll calls onOffsetChanged, which uses the views
        // bindActivity looked up above, so bindActivity has to run first.
        mAppBarLayout.addOnOffsetChangedListener(this);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        // Tints the loading spinner with the primary color using multiply blending.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        // Starts the card loads; the now-playing poll is started separately in onResume.
        retryConnection();
    }

    //region Retry Connection/Load
    private void retryConnection() {
        // Hides the news section until the top-news reply has filled it, so each retry starts from
        // the hidden state.
        LinearLayout llHome = ((LinearLayout) getView().findViewById(R.id.llNews));
        llHome.setVisibility(View.GONE);

        final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pbLoading);

        // The base path comes from a string resource and the suffix 0/15 is appended as given; the
        // same base path goes to the "more news" screen.
        String url = getResources().getString(R.string.api_topnews_10);
        url += "0/15";

        // The top-news request gates the page: only its success path fills the list, sets up the
        // other cards and reveals the news section, and only its failure path shows the retry
        // button.
        JsonArrayRequest groupReq = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            final ArrayList<Article> list = parseTopNews(response);
                            try {
                                // If the fragment's view is gone when the reply arrives, getView()
                                // is null; the NullPointerException that follows is caught below
                                // and the reply is dropped.
                                RecyclerView groupsView = (RecyclerView) getView().findViewById(R.id.recycler_topnews);
                                groupsView.setHasFixedSize(true);

                                ArticleListDataAdapter groupsAdapter = new ArticleListDataAdapter(list);
                                // A horizontal list; turning nested scrolling off keeps it from
                                // taking part in nested scrolling with its scrolling parent.
                                groupsView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                                groupsView.setAdapter(groupsAdapter);
                                groupsView.setNestedScrollingEnabled(false);

                                // Each of these calls sets up one card, most with a request of its
                                // own; they start only after top news has arrived, so when top
                                // news fails none of them runs. Several receive the shared spinner
                                // so their error paths can hide it.
                                setupOFMExtra(getView());
                                setupFriday14th(getView());
                                setupTop100(getView());
                                setupTop40(getView());

                                setupCashCall(getView(), progressBar);
                                setupMimo(getView(), progressBar);
                                setupNN(getView());
                                setupJustin(getView(), progressBar);
                                setupBestOf(getView(), progressBar);

                                Button button = (Button) getView().findViewById(R.id.btnMoreTopNews);
                                button.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View view) {
                                        // Hands the already-loaded articles and the base URL to
                                        // the next screen along with a fixed title.
                                        Intent intent = new Intent(getActivity(), MoreNewsActivity.class);
                                        intent.putExtra("title", "Top News");
                                        intent.putExtra("url", getResources().getString(R.string.api_topnews_10));
                                        intent.putExtra("articles", list);
                                        view.getContext().startActivity(intent, null);
                                    }
                                });

                                // The loading layer is hidden and the news shown only after every
                                // setup call above has returned without throwing.
                                RelativeLayout relLayout = (RelativeLayout) getView().findViewById(R.id.relProgressLayout);
                                relLayout.setVisibility(View.GONE);
                                LinearLayout llHome = ((LinearLayout) getView().findViewById(R.id.llNews));
                                llHome.setVisibility(View.VISIBLE);
                            } catch (NullPointerException ex) {
                                // View may already be gone
                            }


                        } catch (JSONException e) {
                            // A malformed reply is only logged; the news section stays hidden and
                            // no retry button appears.
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Views are touched only while the fragment still has one.
                if (getView()!=null) {
                    RelativeLayout relLayout = (RelativeLayout) getView().findViewById(R.id.relProgressLayout);
                    relLayout.setVisibility(View.VISIBLE);
                    progressBar.setVisibility(View.GONE);
                    final TextView tvError = (TextView) getView().findViewById(R.id.lblError);

                    // btn and btnRetry are the same view looked up twice; it is made visible and
                    // given the retry handler.
                    final AppCompatButton btn = (AppCompatButton) getView().findViewById(R.id.btnRetry);
                    btn.setVisibility(View.VISIBLE);
                    Button btnRetry = (Button) getView().findViewById(R.id.btnRetry);
                    btnRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View view) {
                            // Hides the error and retry button, shows the spinner and runs the
                            // whole load again, which re-sends the competition and event requests
                            // as well.
                            tvError.setVisibility(View.GONE);
                            btn.setVisibility(View.GONE);
                            progressBar.setVisibility(View.VISIBLE);
                            retryConnection();
                        }
                    });

                    tvError.setVisibility(View.VISIBLE);
                }
            }
        });

        // 20000 ms timeout, one retry and a backoff multiplier of 1; Volley grows the timeout by
        // timeout × multiplier, so the retry gets 20000 + 20000 × 1 = 40000 ms.
        groupReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1,1));

        AppController.getInstance().addToRequestQueue(groupReq, "l_json_array_topnews");

        //region COMPETITIONS
        String competitionsUrl = getResources().getString(R.string.api_competitions);
        // The competitions base path from resources with 10 appended as given.
        competitionsUrl += "10";

        JsonArrayRequest competitionsReq = new JsonArrayRequest(competitionsUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // parseCompetitions has already dropped the cash-call entries; an
                            // empty result leaves the card as the layout declares it.
                            final ArrayList<Competition> list = parseCompetitions(response);
                            if (list.size() != 0) {
                                try {
                                    final LinearLayout card = (LinearLayout) getView().findViewById(R.id.card_comp_home);
                                    final NetworkImageView image = (NetworkImageView) getView().findViewById(R.id.imgImage_comp_home);
                                    final TextView lblTitle = (TextView) getView().findViewById(R.id.lblTitle_comp_home);
                                    final TextView lblDate = (TextView) getView().findViewById(R.id.lblDate_comp_home);
                                    final TextView lblTeaser = (TextView) getView().findViewById(R.id.lblTeaser_comp_home);
                                    AppCompatButton btnAction1 = (AppCompatButton) getView().findViewById(R.id.btnAction1_competition_home);

                                    // Starts from the first competition, then takes the last entry
                                    // whose TID equals the fixed id checked below, if there is
                                    // one.
                                    Competition currentCompetition = list.get(0);
                                    for (int i = 0; i < list.size(); i++) {
                                        if (list.get(i).getTID() == 3193) {
                                            currentCompetition = list.get(i);
                                        }
                                    }

                                    final Competition finalCompetition = currentCompetition;

                                    //region Set Card Controls
                                    image.setDefaultImageResId(R.drawable.image_placeholder);
                                    image.setErrorImageResId(R.drawable.image_broken);
                                    // NetworkImageView shows the placeholder while loading and the
                                    // broken-image drawable on failure.
                                    image.setImageUrl(currentCompetition.getImage(), AppController.getInstance().getImageLoader());

                                    lblTitle.setText(currentCompetition.getHeading());
                                    lblDate.setText(currentCompetition.getStartdate());
                                    lblDate.setVisibility(View.GONE);
                                    // The content is HTML; fromHtml with flags 0 turns it into
                                    // styled text for the teaser.
                                    lblTeaser.setText(Html.fromHtml(currentCompetition.getContent(), 0));

                                    // The same image is also requested through the shared loader,
                                    // and a non-null bitmap is kept in bitmapImg.
                                    final Bitmap[] bitmapImg = new Bitmap[1];
                                    AppController.getInstance().getImageLoader().get(currentCompetition.getImage(),
                                            new ImageLoader.ImageListener() {
                                                @Override
                                                public void onErrorResponse(VolleyError error) {
                                                }

                                                @Override
                                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                                    if (response.getBitmap() != null) {
                                                        bitmapImg[0] = response.getBitmap();

                                                    }
                                                }
                                            });
                                    //endregion

                                    btnAction1.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            // Both the button and the whole card open the same
                                            // competition screen.
                                            exploreCompetitions(v, finalCompetition);
                                        }
                                    });

                                    card.setOnClickListener(new View.OnClickListener() {
                                        @Override
                                        public void onClick(View v) {
                                            exploreCompetitions(v, finalCompetition);
                                        }
                                    });

                                    // The card is shown only when the title text differs from
                                    // "Sample title"; a heading equal to that text leaves the card
                                    // as the layout has it.
                                    if (lblTitle.getText().toString().compareTo("Sample title") != 0) {
                                        card.setVisibility(View.VISIBLE);
                                    }
                                } catch (NullPointerException ex) {
                                    // View may already be gone
                                }
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failed competition load only hides the shared spinner; the card keeps its
                // layout visibility.
                progressBar.setVisibility(View.GONE);
            }
        });

        competitionsReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1,1));

        AppController.getInstance().addToRequestQueue(competitionsReq, "l_json_array_comp");
        //endregion

        RelativeLayout relEvent = (RelativeLayout) getView().findViewById(R.id.relEvent);
        // The events section starts hidden and appears only once an event with a title other than
        // "Sample title" arrives.
        relEvent.setVisibility(View.GONE);

        //region EVENTS
        String eventsUrl = getResources().getString(R.string.api_events);
        eventsUrl += "10";

        JsonArrayRequest eventsReq = new JsonArrayRequest(eventsUrl,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Only the first event is displayed; the whole list is passed on to
                            // exploreEvent, which also reads only its first entry.
                            final ArrayList<Event> events = parse(response);
                            if(events.size() != 0) {
                                final LinearLayout card = (LinearLayout) getView().findViewById(R.id.card_event_home);
                                final NetworkImageView image = (NetworkImageView) getView().findViewById(R.id.imgImage_event_home);
                                final TextView lblTitle = (TextView) getView().findViewById(R.id.lblTitle_event_home);
                                final TextView lblSubTitle = (TextView) getView().findViewById(R.id.lblSubTitle_event_home);
                                final TextView lblVenue = (TextView) getView().findViewById(R.id.lblVenue_event_home);
                                final TextView btnAction1 = (TextView) getView().findViewById(R.id.btnAction1_event_home);

                                //region Set Card Controls
                                if (image != null) {
                                    image.setDefaultImageResId(R.drawable.image_placeholder);
                                    image.setErrorImageResId(R.drawable.image_broken);
                                    image.setImageUrl(events.get(0).getImage(), AppController.getInstance().getImageLoader());
                                }
                                if (lblTitle != null)
                                    lblTitle.setText(events.get(0).getHeading());

                                if (lblVenue != null)
                                    lblVenue.setText(events.get(0).getVenue());

                                if (lblSubTitle != null) {
                                    lblSubTitle.setText(events.get(0).getDate());
                                    lblSubTitle.setVisibility(View.GONE);
                                }

                                final Bitmap[] bitmapImg = new Bitmap[1];

                                AppController.getInstance().getImageLoader().get(events.get(0).getImage(),
                                        new ImageLoader.ImageListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                            }

                                            @Override
                                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                                if (response.getBitmap() != null) {
                                                    // The loaded bitmap, when there is one, is kept in
                                                    // bitmapImg.
                                                    bitmapImg[0] = response.getBitmap();

                                                }
                                            }
                                        });

                                //endregion

                                final ArrayList<Event> finalEvents = events;
                                btnAction1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        exploreEvent(v, finalEvents);
                                    }
                                });

                                card.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        exploreEvent(v, finalEvents);
                                    }
                                });

                                // As with competitions, the card and its section become visible
                                // only when the title differs from "Sample title".
                                if (lblTitle.getText().toString().compareTo("Sample title") != 0) {
                                    card.setVisibility(View.VISIBLE);
                                    RelativeLayout relEvent = (RelativeLayout) getView().findViewById(R.id.relEvent);
                                    relEvent.setVisibility(View.VISIBLE);
                                }
                            } else {
                                RelativeLayout relEvent = (RelativeLayout) getView().findViewById(R.id.relEvent);
                                // INVISIBLE keeps the section's space in the layout, unlike GONE.
                                relEvent.setVisibility(View.INVISIBLE);
                            }
                        } catch (Exception ex) {
                            // Catches every exception, including the one from a missing view after
                            // the fragment lost it; the section is hidden only while a view still
                            // exists.
                            if (getView()!=null) {
                                RelativeLayout relEvent = (RelativeLayout) getView().findViewById(R.id.relEvent);
                                relEvent.setVisibility(View.INVISIBLE);
                                ex.printStackTrace();
                            }
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("OFM HOME EVENTS", "Error: " + error.getMessage());
                // A failed event load hides the shared spinner; the events section stays hidden
                // from the step before the request.
                progressBar.setVisibility(View.GONE);
            }
        });

        eventsReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1,1));

        AppController.getInstance().addToRequestQueue(eventsReq, "l_json_array_events");
        //endregion
    }

    /**
     * Builds one Article per array element. Each listed key must be present: a missing key throws
     * JSONException, which abandons the whole list rather than one article. The start date is
     * turned into a relative phrase by getTimeDiff.
     */
    private ArrayList<Article> parseTopNews(JSONArray response) throws JSONException {
        ArrayList<Article> articleList = new ArrayList<>();

        for(int i=0; i < response.length();i++) {
            JSONObject object = response.getJSONObject(i);

            // podCasts must be an array, possibly empty; every entry supplies heading, podcast and
            // iono strings in that order.
            JSONArray podcastsArray = object.getJSONArray("podCasts");
            ArrayList<Podcast> podcastList = new ArrayList<>();
            for(int y=0; y < podcastsArray.length();y++) {
                JSONObject objectPodcast = podcastsArray.getJSONObject(y);
                Podcast p = new Podcast(
                        objectPodcast.getString("heading"),
                        objectPodcast.getString("podcast"),
                        objectPodcast.getString("iono")
                );
                podcastList.add(p);
            }

            Article d = new Article(
                    object.getInt("TID"),
                    object.getString("heading"),
                    object.getString("teaser"),
                    object.getString("content"),
                    getTimeDiff(object.getString("startdate")),
                    object.getString("articleImage"),
                    object.getString("thumbnail"),
                    podcastList
            );

            articleList.add(d);
        }
        return articleList;
    }

    /**
     * Reads field1 to field20 and the listed competition keys; any missing key throws and drops
     * the whole reply. Entries whose heading starts with the cash-call prefix are left out; that
     * competition has its own card in setupCashCall.
     */
    private ArrayList<Competition> parseCompetitions(JSONArray response) throws JSONException {
        ArrayList<Competition> competitionList = new ArrayList<>();

        for(int i=0; i < response.length();i++) {
            JSONObject jsonObjectComp = response.getJSONObject(i);

            JSONObject objectFields = jsonObjectComp.getJSONObject("Fields");
            ArrayList<Field> fieldsList = new ArrayList<>();

            Fields f = new Fields(
                    objectFields.getString("field1"),
                    objectFields.getString("field2"),
                    objectFields.getString("field3"),
                    objectFields.getString("field4"),
                    objectFields.getString("field5"),

                    objectFields.getString("field6"),
                    objectFields.getString("field7"),
                    objectFields.getString("field8"),
                    objectFields.getString("field9"),
                    objectFields.getString("field10"),
                    objectFields.getString("field11"),
                    objectFields.getString("field12"),
                    objectFields.getString("field13"),
                    objectFields.getString("field14"),
                    objectFields.getString("field15"),

                    objectFields.getString("field16"),
                    objectFields.getString("field17"),
                    objectFields.getString("field18"),
                    objectFields.getString("field19"),
                    objectFields.getString("field20")
            );

            Competition cc = new Competition(
                    jsonObjectComp.getInt("TID"),
                    jsonObjectComp.getString("heading"),
                    jsonObjectComp.getString("content"),
                    jsonObjectComp.getString("startdate"),
                    jsonObjectComp.getString("Image"),
                    jsonObjectComp.getString("PageUrl"),
                    jsonObjectComp.getBoolean("IsCustom"),
                    f
            );

            // startsWith is case-sensitive, so a heading that differs from the prefix only in case
            // is kept.
            if(cc.getHeading().startsWith("OFM Cash Call") == false) {
                competitionList.add(cc);
            }
        }
        return competitionList;
    }

    /**
     * Turns a start time into a phrase relative to now, trying a day/month/year pattern first and
     * a year-month-day pattern second; both parse in the device's default time zone. A start three
     * hours before now gives a phrase such as "3 hours ago", and a future time gives the "in …"
     * form.
     */
    private String getTimeDiff(String startDate) {
        Date todaysDate = new Date(System.currentTimeMillis());
        // M accepts one- or two-digit months, and HH is the 24-hour clock.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
        Date date1 = null;
        try {
            date1 = dateFormat.parse(startDate);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        //If fails try and use this format yyyy-MM-dd HH:mm:ss
        if(date1 == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                date1 = dateFormat.parse(startDate);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // A date in neither form leaves the label empty.
        if (date1 == null) return "";
        // A minimum resolution of 0 lets the phrase go down to seconds for very recent times.
        CharSequence diff = DateUtils.getRelativeTimeSpanString(date1.getTime(), todaysDate.getTime(), 0);
        return diff.toString();
    }

    /**
     * Builds one Event per element; every listed key is required, but a date that fails to parse
     * only leaves the date text empty instead of failing the event.
     */
    private ArrayList<Event> parse(JSONArray response) throws JSONException {
        ArrayList<Event> eventList = new ArrayList<>();

        for(int i=0; i < response.length();i++) {
            JSONObject object = response.getJSONObject(i);
            String eventStartDate = object.getString("EventDate");

            //region Format Date
            Date date = null;

            // hh is the 12-hour hour field; SimpleDateFormat is lenient by default, so hour values
            // outside 1 to 12 are still accepted.
            SimpleDateFormat dateFormat1 = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");
            try {
                date = dateFormat1.parse(eventStartDate);
            } catch (ParseException e) {
                Log.e("OFM DATE PARSE FAILED", "ParseException - dateFormat");
            }

            // Day without padding, full month name and four-digit year, in the default locale.
            SimpleDateFormat formatNewUI = new SimpleDateFormat("d MMMM yyyy");
            String formattedDate = "";
            if (date != null) {
                formattedDate = formatNewUI.format(date);
            }
            //endregion

            Event e = new Event(
                    object.getString("heading"),
                    object.getString("content"),
                    object.getString("venue"),
                    object.getString("latitude"),
                    object.getString("longitude"),
                    object.getString("homepageimage"),
                    object.getString("thumbPath"),
                    formattedDate
            );

            // replace swaps every occurrence of those two letters anywhere in the image URL, not
            // only one segment.
            if (e.getImage().contains("ho"))
                e.setImage(e.getImage().replace("ho", "fr"));

            eventList.add(e);
        }
        return eventList;
    }

    /**
     * Logs an analytics selection, then opens EventActivity with the first event's image, heading,
     * date, venue and content.
     */
    public void exploreEvent(View view, ArrayList<Event> events) {
        //Log an event for this screen
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "sel_event");
        bundle.putString("item_name", "Card - Event");
        bundle.putString("content_type", "media_event");
        AppController.getInstance().getFirebaseAnalytics().logEvent("select_content", bundle);

        Intent intent = new Intent(view.getContext(), EventActivity.class);

        intent.putExtra("image", events.get(0).getImage());
        intent.putExtra("heading", events.get(0).getHeading());
        intent.putExtra("date", events.get(0).getDate());
        intent.putExtra("venue", events.get(0).getVenue());
        intent.putExtra("content", events.get(0).getContent());

        //region Transition
        NetworkImageView image = (NetworkImageView) getView().findViewById(R.id.imgImage_event_home);
        // The shared-element name must match the transition name the opened screen gives its image
        // for the image to animate across.
        Pair<View, String> p1 = Pair.create((View) image, "image");

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
        // Starts from the tapped view's context with the scene-transition options bundle.
        view.getContext().startActivity(intent, options.toBundle());
        //endregion
    }

    /**
     * Logs an analytics selection with the competition's TID, then opens WinActivity with the
     * competition's details and its twenty form fields.
     */
    public void exploreCompetitions(View view, Competition item) {
        //Log an event for this screen
        Bundle bundle = new Bundle();
        bundle.putString("item_id", "sel_competition_" + item.getTID());
        bundle.putString("item_name", "Card - Competition");
        bundle.putString("content_type", "media_competition");
        AppController.getInstance().getFirebaseAnalytics().logEvent("select_content", bundle);

        Intent intent = new Intent(view.getContext(), WinActivity.class);

        intent.putExtra("TID", item.getTID());
        intent.putExtra("image", item.getImage());
        intent.putExtra("heading", item.getHeading());
        intent.putExtra("content", item.getContent());
        intent.putExtra("pageurl", item.getPageUrl());
        intent.putExtra("iscustom", item.getIsCustom());

        ArrayList<Field> fieldsList = new ArrayList<>();

        // The twenty fields become Field objects in order field1 to field20, each with an empty
        // second value and 0.
        fieldsList.add(new Field(item.getFields().getField1(),"", 0));
        fieldsList.add(new Field(item.getFields().getField2(),"", 0));
        fieldsList.add(new Field(item.getFields().getField3(),"", 0));
        fieldsList.add(new Field(item.getFields().getField4(),"", 0));
        fieldsList.add(new Field(item.getFields().getField5(),"", 0));

        fieldsList.add(new Field(item.getFields().getField6(),"", 0));
        fieldsList.add(new Field(item.getFields().getField7(),"", 0));
        fieldsList.add(new Field(item.getFields().getField8(),"", 0));
        fieldsList.add(new Field(item.getFields().getField9(),"", 0));
        fieldsList.add(new Field(item.getFields().getField10(),"", 0));
        fieldsList.add(new Field(item.getFields().getField11(),"", 0));
        fieldsList.add(new Field(item.getFields().getField12(),"", 0));
        fieldsList.add(new Field(item.getFields().getField13(),"", 0));
        fieldsList.add(new Field(item.getFields().getField14(),"", 0));
        fieldsList.add(new Field(item.getFields().getField15(),"", 0));

        fieldsList.add(new Field(item.getFields().getField16(),"", 0));
        fieldsList.add(new Field(item.getFields().getField17(),"", 0));
        fieldsList.add(new Field(item.getFields().getField18(),"", 0));
        fieldsList.add(new Field(item.getFields().getField19(),"", 0));
        fieldsList.add(new Field(item.getFields().getField20(),"", 0));

        // ArrayList is Serializable, so the whole list travels as one extra.
        intent.putExtra("fields", fieldsList);

        //region Transition
        NetworkImageView image = (NetworkImageView) getView().findViewById(R.id.imgImage_comp_home);
        // Same shared-element pairing as exploreEvent, using the competition card's image.
        Pair<View, String> p1 = Pair.create((View)image, "image");

        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
        view.getContext().startActivity(intent, options.toBundle());
        //endregion
    }
    //endregion

    //region On Pause, On Resume
    @Override
    public void onPause() {
        super.onPause();
        // Stops the wave animation that onResume starts.
        mWaveHelper.cancel();

        // Cancels a now-playing request still waiting in the queue; the loop itself stops through
        // the run flag below.
        AppController.getInstance().getRequestQueue().cancelAll("json_array_nowplaying");

        // The polling thread checks run only at the top of each pass, so it ends after its current
        // sleep of at most 30 seconds.
        nowPlayingRunnable.run = false;

        //region Save Likes/Dislikes
        if (songs.size() > 25) {
            int val = songs.size() - 25;

            for (int count = 0; count < val; count++) {
                songs.remove(0);
            }
        }

        Gson gson = new Gson();
        String serializableArray = gson.toJson(songs);
        SharedPreferences preferences = getActivity().getSharedPreferences("OFM_LIKED_DISLIKED_SONGS", Context.MODE_PRIVATE);
        // commit writes synchronously, so the ratings are saved before the fragment goes on.
        preferences.edit().putString("OFMLDS", serializableArray).commit();
        //endregion

        if (isPlaying == true) {
            shouldUpdate = false;
            // Cancels a preview download still in flight, so its reply cannot start playback after
            // the pause.
            mRequestQueue.cancelAll("REQ_PREVIEW");
            if (mp != null) {
                // stop then release frees the player; setting mp to null makes the next tap build
                // a new one in playPreview.
                mp.stop();
                mp.release();
                mp = null;
            }

            // Resets the preview spinner and play icon to their idle look.
            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pb);
            Drawable drawable = progressBar.getIndeterminateDrawable();
            drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP);

            progressBar.setVisibility(View.INVISIBLE);

            AppCompatImageView playBtn = (AppCompatImageView) getView().findViewById(R.id.floatingActionButton2);
            playBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_big));

            isPlaying = false;
        }
    }

    /**
     * The cards load once, when the view is made, so their requests are cancelled only when it
     * goes; a reply after that would find no view.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Each tag is the one given to addToRequestQueue by the matching load or setup method.
        AppController.getInstance().getRequestQueue().cancelAll("l_json_array_events");
        AppController.getInstance().getRequestQueue().cancelAll("l_json_array_cc");
        AppController.getInstance().getRequestQueue().cancelAll("l_json_array_events");
        AppController.getInstance().getRequestQueue().cancelAll("l_json_array_topnews");
        AppController.getInstance().getRequestQueue().cancelAll("l_json_array_comp");
        AppController.getInstance().getRequestQueue().cancelAll("l_json_bestof");
        AppController.getInstance().getRequestQueue().cancelAll("l_json_array_ofmextra");
        AppController.getInstance().getRequestQueue().cancelAll("l_json_mimo");
        AppController.getInstance().getRequestQueue().cancelAll("l_json_justin");
    }

    @Override
    public void onResume() {
        super.onResume();

        // The wave restarts every time the fragment resumes, matching the cancel in onPause.
        mWaveHelper.start();

        TextView lblSong = (TextView) getView().findViewById(R.id.tvSong);
        TextView lblArtist = (TextView) getView().findViewById(R.id.tvArtist);
        TextView lblShow = (TextView) getView().findViewById(R.id.tvShow);
        ImageView imgColorFilter = (ImageView) getView().findViewById(R.id.main_imageview_colorfilter);
        CircleImageView imgNP = (CircleImageView) getView().findViewById(R.id.imgSong);
        ViewPager vp = (ViewPager) getView().findViewById(R.id.main_pagerview);
        ECBackgroundSwitcherView switcher = (ECBackgroundSwitcherView) getView().findViewById(R.id.main_imageview_presenter);

        // A fresh poller on each resume; it keeps only weak references to the activity and views.
        nowPlayingRunnable = new NowPlaying(getActivity(), lblSong, lblArtist, lblShow, imgColorFilter, imgNP, vp, switcher);
        // Runs on its own thread because the loop sleeps between passes; each pass only queues a
        // request.
        new Thread(nowPlayingRunnable).start();
    }
    //endregion

    //region AppBar Layout Changed Overrides
    private void bindActivity() {
        // Caches the views onOffsetChanged reads on every scroll, and wires the header buttons;
        // onViewCreated calls this before adding the offset listener.
        mTitleContainer = (LinearLayout) getView().findViewById(R.id.main_linearlayout_title);
        mAppBarLayout = (AppBarLayout) getView().findViewById(R.id.main_appbar);
        mButtonSchedules = (AppCompatButton) getView().findViewById(R.id.btnSchedules);
        imgBackgroundHeader = (ImageView) getView().findViewById(R.id.main_imageview_placeholder);
        imgBackgroundColorFilter = (ImageView) getView().findViewById(R.id.main_imageview_colorfilter);
        imgBackgroundPresenter = (ECBackgroundSwitcherView) getView().findViewById(R.id.main_imageview_presenter);
        halfCircleClipView = (HalfCircleClipView) getView().findViewById(R.id.halfCircle);
        circleImageView = (CircleImageView) getView().findViewById(R.id.imgSong);
        relImgBtn = (RelativeLayout) getView().findViewById(R.id.relImgPlayStop);
        relImgPlayBtn = (RelativeLayout) getView().findViewById(R.id.relImgPlay);
        relImg2Btn = (RelativeLayout) getView().findViewById(R.id.relImgStasie2);

        // Pixel sizes from dimension resources.
        startH = getContext().getResources().getDimensionPixelSize(R.dimen.image_width);
        finalH = getContext().getResources().getDimensionPixelSize(R.dimen.image_final_width);

        // Reads the app bar width at binding time; onOffsetChanged recomputes endX, endX2 and
        // endXPlay later.
        endX = mAppBarLayout.getWidth();
        endX2 = mAppBarLayout.getWidth();
        endXPlay = mAppBarLayout.getWidth();

        AppCompatButton imgchoosebtn = (AppCompatButton) getView().findViewById(R.id.btnSchedules);
        // Logs an analytics selection and opens the schedules screen with anim 2.
        imgchoosebtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                //Log an event for this screen
                Bundle bundle = new Bundle();
                bundle.putString("item_id", "sel_schedules");
                bundle.putString("item_name", "Button - Schedules");
                bundle.putString("content_type", "media_schedules");
                AppController.getInstance().getFirebaseAnalytics().logEvent("select_content", bundle);

                Intent intent = new Intent(getActivity(), SchedulesActivity.class);
                intent.putExtra("anim", 2);

                startActivity(intent);
            }
        });

        CircleImageView imgStasie2 = (CircleImageView) getView().findViewById(R.id.imgStasie2);
        RelativeLayout relImgPlay = (RelativeLayout) getView().findViewById(R.id.relImgPlay);
        RelativeLayout relImgPlayStop = (RelativeLayout) getView().findViewById(R.id.relImgPlayStop);
        RelativeLayout relImgStasie2 = (RelativeLayout) getView().findViewById(R.id.relImgStasie2);
        RelativeLayout frameLayoutImage = (RelativeLayout) getView().findViewById(R.id.main_framelayout_image);

        frameLayoutImage.post(new Runnable() {
            @Override
            public void run() {
            }
        });

        // post defers the work until after layout, when getWidth returns measured sizes; the slot
        // coordinates are recorded from there.
        relImgPlay.post(new Runnable() {
            @Override
            public void run() {
                relPlayW = relImgPlay.getWidth();
                // Play button slot: right of centre by half of a 124 dp button plus an 8 dp gap.
                // With density 2 and a 1080 px frame: 540 + 248 / 2 + 16 = 680 px. Its top sits at
                // 392 − 124 − 4 + 12 = 276 dp.
                relImgPlay.setX(frameLayoutImage.getWidth() / 2 + convertDpToPx(124f) / 2 + convertDpToPx(8f));
                relImgPlay.setY(convertDpToPx(392f) - convertDpToPx(124f) - convertDpToPx(4f) + convertDpToPx(12f));
                relPlayX = relImgPlay.getX();
                relPlayY = relImgPlay.getY();
                relImgPlay.setVisibility(View.VISIBLE);
            }
        });

        relImgPlayStop.post(new Runnable() {
            @Override
            public void run() {
                // SELECTED_STREAM decides which station button starts in the centre slot: 0 for
                // the first button, 1 for the second.
                SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                int defaultValue = sharedPref.getInt("za.co.solrovel.ofm.SELECTED_STREAM", 0);

                relMainW = relImgPlayStop.getWidth();
                // Centre slot: horizontally centred with its bottom edge 4 dp above the 392 dp
                // line. relMain is recorded before any swap, so it always holds the centre slot.
                relImgPlayStop.setX(frameLayoutImage.getWidth() / 2 - relMainW / 2f);
                relImgPlayStop.setY(convertDpToPx(392f) - relMainW - convertDpToPx(4f));
                relMainX = relImgPlayStop.getX();
                relMainY = relImgPlayStop.getY();

                // With the second stream selected, this button shrinks to 80 dp and moves to the
                // left slot: centre minus half of 124 dp, minus an 8 dp gap, minus its own 80 dp.
                if (defaultValue == 1) {
                    relImgPlayStop.getLayoutParams().width = convertDpToPx(80f);
                    relImgPlayStop.getLayoutParams().height = convertDpToPx(80f);

                    relImgPlayStop.setX(frameLayoutImage.getWidth() / 2 - convertDpToPx(124f) / 2 - convertDpToPx(8f) - convertDpToPx(80f));
                    relImgPlayStop.setY(convertDpToPx(392f) - convertDpToPx(124f) - convertDpToPx(4f) + convertDpToPx(12f));
                    relImgPlayStop.requestLayout();
                }

                relImgPlayStop.setVisibility(View.VISIBLE);
            }
        });

        relImgStasie2.post(new Runnable() {
            @Override
            public void run() {
                // Falls back to 0 when the fragment has no context by the time this runs and the
                // preference lookup throws.
                int defaultValue = 0;

                try {
                    SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                    defaultValue = sharedPref.getInt("za.co.solrovel.ofm.SELECTED_STREAM", 0);
                } catch(NullPointerException ex) {
                    defaultValue = 0;
                }

                relSecW = relImgStasie2.getWidth();
                // Left slot: its right edge lies 8 dp left of a 124 dp centre button, and its top
                // 12 dp below that button's top. relSec records this slot before any swap.
                relImgStasie2.setX(frameLayoutImage.getWidth() / 2 - convertDpToPx(124f) / 2 - convertDpToPx(8f) - relSecW);
                relImgStasie2.setY(convertDpToPx(392f) - convertDpToPx(124f) - convertDpToPx(4f) + convertDpToPx(12f));
                relSecX = relImgStasie2.getX();
                relSecY = relImgStasie2.getY();

                // With the second stream selected, this button grows to 124 dp and takes the
                // centre slot.
                if (defaultValue == 1) {
                    relImgStasie2.getLayoutParams().width = convertDpToPx(124f);
                    relImgStasie2.getLayoutParams().height = convertDpToPx(124f);

                    relImgStasie2.setX(frameLayoutImage.getWidth() / 2 - convertDpToPx(124f) / 2);
                    relImgStasie2.setY(convertDpToPx(392f) - convertDpToPx(124f) - convertDpToPx(4f));
                    relImgStasie2.requestLayout();
                }

                relImgStasie2.setVisibility(View.VISIBLE);
            }
        });

        // The song image selects the first stream and the second circle selects the second stream.
        circleImageView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                OFMClicked();
            }
        });

        imgStasie2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Stasie2Clicked();
            }
        });

        final CircleImageView imgPlay = (CircleImageView) getView().findViewById(R.id.imgPlay);
        // Fixed background color for the live play button.
        imgPlay.setCircleBackgroundColor(ContextCompat.getColor(getContext(), R.color.october_pink));

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        final SharedPreferences.Editor editor = sharedPref.edit();

        // The icon mirrors STREAMING_ON, the shared record of whether the live service was
        // started.
        boolean defaultValue = sharedPref.getBoolean("za.co.solrovel.ofm.STREAMING_ON", false);
        if (defaultValue == false) {
            imgPlay.setImageResource(R.drawable.play);
        } else {
            imgPlay.setImageResource(R.drawable.stop);
        }

        imgPlay.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                PlayPause();
            }
        });

        // AUTO_ASK false means the autoplay question has never been answered; either answer stores
        // true, so the dialog appears once.
        boolean autoAsk = sharedPref.getBoolean("za.co.solrovel.ofm.AUTO_ASK", false);
        if (autoAsk == false) {
            // Not cancelable, so back or an outside tap cannot close it without an answer.
            final AlertDialog dialog = new AlertDialog.Builder(getContext())
                    .setTitle("Autoplay")
                    .setMessage("Would you like the app to automatically start playing the current live OFM stream when launched?.")
                    .setCancelable(false)
                    .setPositiveButton("YES", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // Stores the choice and marks the question answered before starting
                            // playback.
                            editor.putBoolean("za.co.solrovel.ofm.AUTO_ON", true);
                            editor.putBoolean("za.co.solrovel.ofm.AUTO_ASK", true);
                            editor.commit();

                            PlayOnStart();
                        }
                    })
                    .setNegativeButton("NO", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            // NO stores autoplay off and marks the question answered.
                            editor.putBoolean("za.co.solrovel.ofm.AUTO_ON", false);
                            editor.putBoolean("za.co.solrovel.ofm.AUTO_ASK", true);
                            editor.commit();
                        }
                    })
                    .create();

            // The button colors are set once the dialog is showing, when getButton returns its
            // buttons.
            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button btnPositive = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btnPositive.setTextColor(getResources().getColor(R.color.colorPrimary));

                    Button btnNegative = dialog.getButton(AlertDialog.BUTTON_NEGATIVE);
                    btnNegative.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            });

            dialog.show();
        } else {
            // On later launches playback starts automatically only if the earlier answer was YES.
            boolean autoPlay = sharedPref.getBoolean("za.co.solrovel.ofm.AUTO_ON", false);
            if (autoPlay == true) {
                PlayOnStart();
            }
        }
    }

    /**
     * Selects the first stream. It returns at once if that stream is already selected, which is
     * why the pager can call it on every page change. Otherwise it stores the choice, restarts
     * polling, restarts the live service when it was on, and animates the two station buttons into
     * swapped slots.
     */
    private void OFMClicked() {
        final RelativeLayout relImgPlay = (RelativeLayout) getView().findViewById(R.id.relImgPlay);
        final RelativeLayout relImgPlayStop = (RelativeLayout) getView().findViewById(R.id.relImgPlayStop);
        final RelativeLayout relImgStasie2 = (RelativeLayout) getView().findViewById(R.id.relImgStasie2);
        RelativeLayout frameLayoutImage = (RelativeLayout) getView().findViewById(R.id.main_framelayout_image);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int defaultValue = sharedPref.getInt("za.co.solrovel.ofm.SELECTED_STREAM", 0);

        if (defaultValue != 0) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("za.co.solrovel.ofm.SELECTED_STREAM", 0);
            // The new choice is committed first, so the poller started below reads it.
            editor.commit();

            //region Update Information Labels
            AppController.getInstance().getRequestQueue().cancelAll("json_array_nowplaying");
            // The old loop is stopped before a new one starts, so only one keeps queuing requests.
            nowPlayingRunnable.run = false;

            TextView lblSong = (TextView) getView().findViewById(R.id.tvSong);
            TextView lblArtist = (TextView) getView().findViewById(R.id.tvArtist);
            TextView lblShow = (TextView) getView().findViewById(R.id.tvShow);
            ImageView imgColorFilter = (ImageView) getView().findViewById(R.id.main_imageview_colorfilter);
            CircleImageView imgNP = (CircleImageView) getView().findViewById(R.id.imgSong);
            ViewPager vp = (ViewPager) getView().findViewById(R.id.main_pagerview);
            ECBackgroundSwitcherView switcher = (ECBackgroundSwitcherView) getView().findViewById(R.id.main_imageview_presenter);

            nowPlayingRunnable = new NowPlaying(getActivity(), lblSong, lblArtist, lblShow, imgColorFilter, imgNP, vp, switcher);
            new Thread(nowPlayingRunnable).start();
            //endregion

            final boolean streamPlaying = sharedPref.getBoolean("za.co.solrovel.ofm.STREAMING_ON", false);
            // Only when the stream was on: stop the service, drop the receiver and mark it off,
            // then start it again after a delay with the new selection.
            if (streamPlaying == true) {
                Intent intent = new Intent(getActivity(), AudioPlayerService.class);
                getActivity().stopService(intent);

                try {
                    getActivity().unregisterReceiver(listenLiveStopReceiver);
                } catch (IllegalArgumentException e) {
                    //Already unregistered
                }

                editor.putBoolean("za.co.solrovel.ofm.STREAMING_ON", false);
                editor.commit();

                // Restart the stream after a short delay
                final Handler handler = new Handler();
                // The restart runs 1000 ms later through a handler on the calling thread's looper.
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final SharedPreferences.Editor editor= sharedPref.edit();
                        // The preroll flag is true for the first stream and false for the second,
                        // as in PlayPause.
                        editor.putBoolean("za.co.solrovel.ofm.PLAYINGSTREAM_PLAYPREROLE", true);
                        editor.commit();

                        Intent intent = new Intent(getActivity(), AudioPlayerService.class);
                        Util.startForegroundService(getActivity(), intent);

                        //region BroadCast Receivers

                        listenLiveStopReceiver = new ListenLiveStopReceiver();
                        // The overload with RECEIVER_NOT_EXPORTED exists from API 33; older
                        // releases take the two-argument form.
                        if(Build.VERSION.SDK_INT >=33){
                            getActivity().registerReceiver(listenLiveStopReceiver, new IntentFilter("za.co.solrovel.LISTENLIVE_STOP"), Context.RECEIVER_NOT_EXPORTED);
                        }else{
                            getActivity().registerReceiver(listenLiveStopReceiver,
                                    new IntentFilter("za.co.solrovel.LISTENLIVE_STOP"));
                        }


                        //endregion

                        final SharedPreferences.Editor editor3= sharedPref.edit();
                        editor3.putBoolean("za.co.solrovel.ofm.STREAMING_ON", true);
                        editor3.commit();

                        // Shows the data warning unless the user earlier ticked the "don't remind
                        // me again" box.
                        boolean defaultValue = sharedPref.getBoolean("za.co.solrovel.ofm.SHOULD_NOT_SHOW_WARNING", false);
                        if (defaultValue == false) {
                            streamWarning(editor3);
                        }
                    }
                }, 1000);
            }

            // This button moves from the left slot to the centre on X and Y, while the second
            // button moves from the centre to the left slot; these four use ValueAnimator's
            // default duration and interpolator.
            ValueAnimator scale = ValueAnimator.ofFloat(relSecX, relMainX);
            scale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    relImgPlayStop.setX((float) animation.getAnimatedValue());
                }
            });

            ValueAnimator scale1 = ValueAnimator.ofFloat(relMainX, relSecX);
            scale1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    relImgStasie2.setX((float) animation.getAnimatedValue());
                }
            });

            ValueAnimator scale2 = ValueAnimator.ofFloat(relSecY, relMainY);
            scale2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    relImgPlayStop.setY((float) animation.getAnimatedValue());
                }
            });

            ValueAnimator scale3 = ValueAnimator.ofFloat(relMainY, relSecY);
            scale3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    relImgStasie2.setY((float) animation.getAnimatedValue());
                }
            });

            // The second button's width and height shrink from the centre size to the side size
            // while this button grows back, both over 250 ms with a circular ease-in-out; with a
            // 248 px centre and a 160 px side slot the widths run 248→160 and 160→248.
            ValueAnimator scale4 = ValueAnimator.ofInt(Math.round(relMainW), Math.round(relSecW));
            scale4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    relImgStasie2.getLayoutParams().width = (int) animation.getAnimatedValue();
                    relImgStasie2.getLayoutParams().height = (int) animation.getAnimatedValue();
                    relImgStasie2.requestLayout();
                }
            });
            scale4.setInterpolator(new EasingInterpolator(Ease.CIRC_IN_OUT));
            scale4.setDuration(250);

            ValueAnimator scale5 = ValueAnimator.ofInt(Math.round(relSecW), Math.round(relMainW));
            scale5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    relImgPlayStop.getLayoutParams().width = (int) animation.getAnimatedValue();
                    relImgPlayStop.getLayoutParams().height = (int) animation.getAnimatedValue();
                    relImgPlayStop.requestLayout();
                }
            });
            scale5.setInterpolator(new EasingInterpolator(Ease.CIRC_IN_OUT));
            scale5.setDuration(250);

            AnimatorSet scaleDown = new AnimatorSet();
            // playTogether starts all six at once, so positions and sizes change in step.
            scaleDown.playTogether(scale, scale2, scale1, scale3, scale4, scale5);
            scaleDown.start();
        }
    }

    /**
     * Mirror of OFMClicked for the second stream: the same guard, poll restart, service restart
     * and animation, with the roles of the two buttons swapped and the preroll flag set false.
     */
    private void Stasie2Clicked() {
        final RelativeLayout relImgPlay = (RelativeLayout) getView().findViewById(R.id.relImgPlay);
        final RelativeLayout relImgPlayStop = (RelativeLayout) getView().findViewById(R.id.relImgPlayStop);
        final RelativeLayout relImgStasie2 = (RelativeLayout) getView().findViewById(R.id.relImgStasie2);
        RelativeLayout frameLayoutImage = (RelativeLayout) getView().findViewById(R.id.main_framelayout_image);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        int defaultValue = sharedPref.getInt("za.co.solrovel.ofm.SELECTED_STREAM", 0);

        if (defaultValue != 1) {
            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putInt("za.co.solrovel.ofm.SELECTED_STREAM", 1);
            editor.commit();

            //region Update Information Labels
            AppController.getInstance().getRequestQueue().cancelAll("json_array_nowplaying");
            // Stops the old poll loop before starting one for the new selection.
            nowPlayingRunnable.run = false;

            TextView lblSong = (TextView) getView().findViewById(R.id.tvSong);
            TextView lblArtist = (TextView) getView().findViewById(R.id.tvArtist);
            TextView lblShow = (TextView) getView().findViewById(R.id.tvShow);
            ImageView imgColorFilter = (ImageView) getView().findViewById(R.id.main_imageview_colorfilter);
            CircleImageView imgNP = (CircleImageView) getView().findViewById(R.id.imgSong);
            ViewPager vp = (ViewPager) getView().findViewById(R.id.main_pagerview);
            ECBackgroundSwitcherView switcher = (ECBackgroundSwitcherView) getView().findViewById(R.id.main_imageview_presenter);

            nowPlayingRunnable = new NowPlaying(getActivity(), lblSong, lblArtist, lblShow, imgColorFilter, imgNP, vp, switcher);
            new Thread(nowPlayingRunnable).start();
            //endregion

            final boolean streamPlaying = sharedPref.getBoolean("za.co.solrovel.ofm.STREAMING_ON", false);
            // The same stop, delay and restart sequence as OFMClicked, run only when the stream
            // was on.
            if (streamPlaying == true) {
                Intent intent = new Intent(getActivity(), AudioPlayerService.class);
                getActivity().stopService(intent);

                try {
                    getActivity().unregisterReceiver(listenLiveStopReceiver);
                } catch (IllegalArgumentException e) {
                    //Already unregistered
                }

                editor.putBoolean("za.co.solrovel.ofm.STREAMING_ON", false);
                editor.commit();

                // Restart the stream after a short delay
                final Handler handler = new Handler();
                handler.postDelayed(new Runnable() {
                    @Override
                    public void run() {
                        final SharedPreferences.Editor editor= sharedPref.edit();
                        editor.putBoolean("za.co.solrovel.ofm.PLAYINGSTREAM_PLAYPREROLE", false);
                        editor.commit();

                        Intent intent = new Intent(getActivity(), AudioPlayerService.class);
                        Util.startForegroundService(getActivity(), intent);

                        //region BroadCast Receivers

                        listenLiveStopReceiver = new ListenLiveStopReceiver();
                        // The overload with RECEIVER_NOT_EXPORTED exists from API 33; older
                        // releases take the two-argument form.
                        if(Build.VERSION.SDK_INT >=33){
                            getActivity().registerReceiver(listenLiveStopReceiver, new IntentFilter("za.co.solrovel.LISTENLIVE_STOP"), Context.RECEIVER_NOT_EXPORTED);
                        }else{
                            getActivity().registerReceiver(listenLiveStopReceiver,
                                    new IntentFilter("za.co.solrovel.LISTENLIVE_STOP"));
                        }

                        //endregion

                        final SharedPreferences.Editor editor3= sharedPref.edit();
                        editor3.putBoolean("za.co.solrovel.ofm.STREAMING_ON", true);
                        editor3.commit();

                        boolean defaultValue = sharedPref.getBoolean("za.co.solrovel.ofm.SHOULD_NOT_SHOW_WARNING", false);
                        if (defaultValue == false) {
                            streamWarning(editor3);
                        }
                    }
                }, 1000);
            }

            // Moves the second button into the centre slot and the first button out to the left
            // slot.
            ValueAnimator scale = ValueAnimator.ofFloat(relSecX, relMainX);
            scale.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    relImgStasie2.setX((float) animation.getAnimatedValue());
                }
            });

            ValueAnimator scale1 = ValueAnimator.ofFloat(relMainX, relSecX);
            scale1.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    relImgPlayStop.setX((float) animation.getAnimatedValue());
                }
            });

            ValueAnimator scale2 = ValueAnimator.ofFloat(relSecY, relMainY);
            scale2.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    relImgStasie2.setY((float) animation.getAnimatedValue());
                }
            });

            ValueAnimator scale3 = ValueAnimator.ofFloat(relMainY, relSecY);
            scale3.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                public void onAnimationUpdate(ValueAnimator animation) {
                    relImgPlayStop.setY((float) animation.getAnimatedValue());
                }
            });

            // The first button shrinks from the centre size to the side size while the second
            // grows, each over 250 ms.
            ValueAnimator scale4 = ValueAnimator.ofInt(Math.round(relMainW), Math.round(relSecW));
            scale4.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    relImgPlayStop.getLayoutParams().width = (int) animation.getAnimatedValue();
                    relImgPlayStop.getLayoutParams().height = (int) animation.getAnimatedValue();
                    relImgPlayStop.requestLayout();
                }
            });
            scale4.setInterpolator(new EasingInterpolator(Ease.CIRC_IN_OUT));
            scale4.setDuration(250);

            ValueAnimator scale5 = ValueAnimator.ofInt(Math.round(relSecW), Math.round(relMainW));
            scale5.addUpdateListener(new ValueAnimator.AnimatorUpdateListener()
            {
                @Override
                public void onAnimationUpdate(ValueAnimator animation)
                {
                    relImgStasie2.getLayoutParams().width = (int) animation.getAnimatedValue();
                    relImgStasie2.getLayoutParams().height = (int) animation.getAnimatedValue();
                    relImgStasie2.requestLayout();
                }
            });
            scale5.setInterpolator(new EasingInterpolator(Ease.CIRC_IN_OUT));
            scale5.setDuration(250);

            AnimatorSet scaleDown = new AnimatorSet();
            scaleDown.playTogether(scale, scale2, scale1, scale3, scale4, scale5);
            scaleDown.start();
        }
    }

    /**
     * Toggles the live stream from the STREAMING_ON preference, not from the icon. Starting logs
     * an event, sets preroll by stream, starts the service, registers the stop receiver, marks it
     * on, switches the icon and may show the data warning; stopping reverses this.
     */
    private void PlayPause() {
        final ImageView imgPlay = (ImageView) getView().findViewById(R.id.imgPlay);

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        boolean defaultValue = sharedPref.getBoolean("za.co.solrovel.ofm.STREAMING_ON", false);

        if (defaultValue == false) {
            Bundle bundle = new Bundle();
            bundle.putString("action_id", "touch_play");
            bundle.putString("action_title", "Listen Live Play");
            AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);

            final SharedPreferences.Editor editor = sharedPref.edit();
            int defaultValue2 = sharedPref.getInt("za.co.solrovel.ofm.SELECTED_STREAM", 0);

            Intent intent = new Intent(getActivity(), AudioPlayerService.class);

            // Preroll is requested only for the first stream.
            if(defaultValue2 == 0) {
                editor.putBoolean("za.co.solrovel.ofm.PLAYINGSTREAM_PLAYPREROLE", true);
            } else {
                editor.putBoolean("za.co.solrovel.ofm.PLAYINGSTREAM_PLAYPREROLE", false);
            }
            editor.commit();

            // ExoPlayer's Util.startForegroundService calls startForegroundService on API 26 and
            // later, and startService before that.
            Util.startForegroundService(getActivity(), intent);

            //region BroadCast Receivers

            listenLiveStopReceiver = new ListenLiveStopReceiver();
            // The overload with RECEIVER_NOT_EXPORTED exists from API 33; older releases take the
            // two-argument form.
            if(Build.VERSION.SDK_INT >=33){
                getActivity().registerReceiver(listenLiveStopReceiver, new IntentFilter("za.co.solrovel.LISTENLIVE_STOP"), Context.RECEIVER_NOT_EXPORTED);
            }else{
                getActivity().registerReceiver(listenLiveStopReceiver,
                        new IntentFilter("za.co.solrovel.LISTENLIVE_STOP"));
            }

            //endregion

            final SharedPreferences.Editor editor2 = sharedPref.edit();
            editor2.putBoolean("za.co.solrovel.ofm.STREAMING_ON", true);
            editor2.commit();

            imgPlay.setImageResource(R.drawable.stop);

            // The warning receives editor2 so ticking its box can store the opt-out.
            if (sharedPref.getBoolean("za.co.solrovel.ofm.SHOULD_NOT_SHOW_WARNING", false) == false) {
                streamWarning(editor2);
            }
        } else {
            Bundle bundle = new Bundle();
            bundle.putString("action_id", "touch_stop");
            bundle.putString("action_title", "Listen Live Stop");
            AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);

            Intent intent = new Intent(getActivity(), AudioPlayerService.class);
            // Stops the service, then drops the receiver; the flag and icon are reset afterwards.
            getActivity().stopService(intent);

            try {
                getActivity().unregisterReceiver(listenLiveStopReceiver);
            } catch (IllegalArgumentException e) {
                //Already unregistered
            }

            final SharedPreferences.Editor editor = sharedPref.edit();
            editor.putBoolean("za.co.solrovel.ofm.STREAMING_ON", false);
            editor.commit();

            imgPlay.setImageResource(R.drawable.play);
        }
    }

    /**
     * The same start sequence as PlayPause, guarded by MainActivity's firstRun flag; the flag is
     * cleared before starting, so later calls do nothing while it stays false. It casts the host
     * activity to MainActivity.
     */
    private void PlayOnStart() {
        //region Auto Start
        MainActivity activity = (MainActivity) getActivity();
        if (activity.firstRun == true) {
            activity.firstRun = false;
            final ImageView imgPlay = (ImageView) getView().findViewById(R.id.imgPlay);

            final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());

            Bundle bundle = new Bundle();
            bundle.putString("action_id", "touch_play");
            bundle.putString("action_title", "Listen Live Play");
            AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);

            final SharedPreferences.Editor editor = sharedPref.edit();
            int defaultValue2 = sharedPref.getInt("za.co.solrovel.ofm.SELECTED_STREAM", 0);

            Intent intent = new Intent(getActivity(), AudioPlayerService.class);

            if (defaultValue2 == 0) {
                editor.putBoolean("za.co.solrovel.ofm.PLAYINGSTREAM_PLAYPREROLE", true);
            } else {
                editor.putBoolean("za.co.solrovel.ofm.PLAYINGSTREAM_PLAYPREROLE", false);
            }
            editor.commit();

            Util.startForegroundService(getActivity(), intent);

            //region BroadCast Receivers

            listenLiveStopReceiver = new ListenLiveStopReceiver();
            // The overload with RECEIVER_NOT_EXPORTED exists from API 33; older releases take the
            // two-argument form.
            if(Build.VERSION.SDK_INT >=33){
                getActivity().registerReceiver(listenLiveStopReceiver, new IntentFilter("za.co.solrovel.LISTENLIVE_STOP"), Context.RECEIVER_NOT_EXPORTED);
            }else{
                getActivity().registerReceiver(listenLiveStopReceiver,
                        new IntentFilter("za.co.solrovel.LISTENLIVE_STOP"));
            }


            //endregion

            final SharedPreferences.Editor editor2 = sharedPref.edit();
            editor2.putBoolean("za.co.solrovel.ofm.STREAMING_ON", true);
            editor2.commit();

            imgPlay.setImageResource(R.drawable.stop);

            if (sharedPref.getBoolean("za.co.solrovel.ofm.SHOULD_NOT_SHOW_WARNING", false) == false) {
                streamWarning(editor2);
            }
        }
        //endregion
    }

    /**
     * A public stop path with the same steps as PlayPause's stop branch, minus the analytics
     * event.
     */
    public void stopPlaying() {
        final ImageView imgPlay = (ImageView) getView().findViewById(R.id.imgPlay);

        Intent intent = new Intent(getActivity(), AudioPlayerService.class);
        getActivity().stopService(intent);

        try {
            getActivity().unregisterReceiver(listenLiveStopReceiver);
        } catch (IllegalArgumentException e) {
            //Already unregistered
        }

        final SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
        final SharedPreferences.Editor editor = sharedPref.edit();
        editor.putBoolean("za.co.solrovel.ofm.STREAMING_ON", false);
        editor.commit();

        imgPlay.setImageResource(R.drawable.play);
    }

    /**
     * Shows the data-cost warning with a checkbox. Only OK with the box ticked stores
     * SHOULD_NOT_SHOW_WARNING through the caller's editor, so later starts skip the dialog.
     */
    public void streamWarning(final SharedPreferences.Editor editor) {
        try {
            View checkBoxView = View.inflate(getContext(), R.layout.checkbox, null);
            final CheckBox checkBox = (CheckBox) checkBoxView.findViewById(R.id.checkbox);
            checkBox.setText("Got it, don't remind me again.");

            final AlertDialog dialog = new AlertDialog.Builder(getActivity())
                    .setTitle("Warning")
                    .setMessage("Listening to OFM live stream will incur data costs. Streaming for prolonged periods could result in unexpected charges for which you will be held responsible.")
                    .setView(checkBoxView)
                    .setCancelable(false)
                    .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialogInterface, int i) {
                            if (checkBox.isChecked()) {
                                editor.putBoolean("za.co.solrovel.ofm.SHOULD_NOT_SHOW_WARNING", true);
                                editor.commit();
                            }
                        }
                    })
                    .create();

            dialog.setOnShowListener(new DialogInterface.OnShowListener() {

                @Override
                public void onShow(DialogInterface dialogInterface) {
                    Button btn = dialog.getButton(AlertDialog.BUTTON_POSITIVE);
                    btn.setTextColor(getResources().getColor(R.color.colorPrimary));
                }
            });
            // An IllegalStateException from building or showing the dialog is caught and the
            // warning is skipped.
            dialog.show();
        } catch (IllegalStateException ex) {
            // The dialog cannot be shown when the activity is no longer running
        }
    }
    //endregion

    //region Expanded Menu Overrides
    public int convertDpToPx(float dp) {
        // Multiplies by the display density and rounds: 124 dp at density 2.75 is 341 px.
        return Math.round(dp * (getResources().getDisplayMetrics().density));
    }

    @Override
    public void onOffsetChanged(AppBarLayout appBarLayout, int i) {
        // The offset i is 0 when fully expanded and falls to minus the total scroll range when
        // collapsed, so percentage runs from 0 to 1; a range of 600 with an offset of −300 gives
        // 0.5.
        int maxScroll = appBarLayout.getTotalScrollRange();
        final float percentage = (float) Math.abs(i) / (float) maxScroll;

        // The presenter image fades as the bar collapses: alpha 1 when expanded, 0 when collapsed.
        imgBackgroundPresenter.setAlpha(1.0f - percentage);

        // Default palette; the block below replaces these values inside the fixed date window.
        int transp = Color.parseColor("#ffcb05");
        int solid = Color.parseColor("#003362");

        CircleImageView circleImageView = (CircleImageView) getView().findViewById(R.id.imgPlay);

        int colorTranspPink = Color.parseColor("#30ffcb05");
        int colorSolidPink =  Color.parseColor("#30FFB600");
        int colorTranspBlue = Color.parseColor("#40ffcb05");
        int colorSolidBlue =  Color.parseColor("#40FFB600");

        // ArgbEvaluator blends channel by channel in ARGB, unlike interpolateColor, which blends
        // in HSV.
        int transColor = (Integer) new ArgbEvaluator().evaluate(percentage, colorTranspPink, colorSolidPink);
        int solidColor = (Integer) new ArgbEvaluator().evaluate(percentage, colorTranspBlue, colorSolidBlue);

        // The header overlay goes from fully transparent to opaque as the bar collapses.
        int resultPlay = interpolateColor(Color.parseColor("#00ffcb05"), Color.parseColor("#ffcb05"), percentage);

        int resultTranspPink = Color.parseColor("#00ffcb05");
        int resultSolidPink =  Color.parseColor("#ffcb05");

        try {
            // The window is two fixed dates parsed in the device's time zone; a current time
            // between them, both ends included, switches to the alternate header drawable and
            // palette.
            SimpleDateFormat sdf = new SimpleDateFormat("dd/MM/yyyy");
            Date tsDate = sdf.parse("01/10/2024");
            Date sldDate = sdf.parse("01/11/2024");
            long current = System.currentTimeMillis();

            if(current >= tsDate.getTime() && current <= sldDate.getTime()) {
                //October
                Drawable drawableImageHeader = getResources().getDrawable(R.drawable.bg3);
                imgBackgroundHeader.setImageDrawable(drawableImageHeader);
                transp = Color.parseColor("#F04E98");
                solid = Color.parseColor("#003362");

                colorTranspPink = Color.parseColor("#30F04E98");
                colorSolidPink =  Color.parseColor("#30F04698");
                colorTranspBlue = Color.parseColor("#40F04E98");
                colorSolidBlue =  Color.parseColor("#40F04698");

                resultPlay = interpolateColor(Color.parseColor("#00F04E98"), Color.parseColor("#F04E98"), percentage);
                resultTranspPink = Color.parseColor("#00F04698");
                resultSolidPink =  Color.parseColor("#F04698");
            } else {
                //Not October
                Drawable drawableImageHeader = getResources().getDrawable(R.drawable.bg2);
                imgBackgroundHeader.setImageDrawable(drawableImageHeader);
            }
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The play button circle blends from the first palette color to the second as the bar
        // collapses.
        circleImageView.setCircleBackgroundColor(interpolateColor(transp, solid, percentage));

        int text1 = Color.parseColor("#003362");
        int text2 = Color.parseColor("#ffffff");

        AppCompatTextView lblOnNow = (AppCompatTextView) getView().findViewById(R.id.tvOnNow);
        View v = getView().findViewById(R.id.view_seperator1);
        AppCompatTextView lblShow = (AppCompatTextView) getView().findViewById(R.id.tvShow);
        View v2 = getView().findViewById(R.id.view_seperator2);

        // Text and separators blend between the two text colors by the same fraction, and the menu
        // icons below get the same tint.
        int textColor = interpolateColor(text1, text2, percentage);
        lblOnNow.setTextColor(textColor);
        v.setBackgroundColor(textColor);
        lblShow.setTextColor(textColor);
        v2.setBackgroundColor(textColor);

        // Casts the context to MainActivity; its menu items may still be null when the menu has
        // not been created, hence the checks.
        if (((MainActivity)getContext()).itemTraffic != null) {
            Drawable icon = ((MainActivity)getContext()).itemTraffic.getIcon();
            if (icon != null) {
                // mutate gives this icon its own drawable state, so the tint does not spread to
                // other users of the same resource.
                icon.mutate();
                icon.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        if (((MainActivity)getContext()).itemContact != null) {
            Drawable icon2 = ((MainActivity)getContext()).itemContact.getIcon();
            if (icon2 != null) {
                icon2.mutate();
                icon2.setColorFilter(textColor, PorterDuff.Mode.SRC_ATOP);
            }
        }

        imgBackgroundHeader.setColorFilter(resultPlay, PorterDuff.Mode.SRC_ATOP);

        TextView lblSong = (TextView) getView().findViewById(R.id.tvSong);
        // A fixed 0.9 blend, so this overlay does not change with scrolling.
        int imageFilter = interpolateColor(resultTranspPink, resultSolidPink, 0.9f);
        imgBackgroundColorFilter.setColorFilter(imageFilter, PorterDuff.Mode.SRC_ATOP);
        imgBackgroundColorFilter.setAlpha(1.0f);

        waveView.setWaveColor(colorSolidPink, colorSolidBlue);

        // HalfCircleClipView reads per when it redraws: 1 when expanded, 0 when collapsed.
        halfCircleClipView.per = 1.0f - percentage;
        halfCircleClipView.invalidate();

        // The three buttons scale with 1 − percentage, then clamp at two thirds: past a fraction
        // of 1/3 the scale would drop under 0.6666667, so 0.5 collapse gives 0.5, which is raised
        // to 0.6666667.
        relImgBtn.setScaleX(1.0f - percentage);
        relImgBtn.setScaleY(1.0f - percentage);
        relImgPlayBtn.setScaleX(1.0f - percentage);
        relImgPlayBtn.setScaleY(1.0f - percentage);
        relImg2Btn.setScaleX(1.0f - percentage);
        relImg2Btn.setScaleY(1.0f - percentage);

        if (relImgBtn.getScaleX() < 0.6666667f) {
            relImgBtn.setScaleX(0.6666667f);
            relImgBtn.setScaleY(0.6666667f);
            relImgPlayBtn.setScaleX(0.6666667f);
            relImgPlayBtn.setScaleY(0.6666667f);
            relImg2Btn.setScaleX(0.6666667f);
            relImg2Btn.setScaleY(0.6666667f);
        }

        // Recomputed from current widths on every offset change.
        endX2 = 0;
        endX = mAppBarLayout.getWidth() / 2 - relImgBtn.getWidth();
        endXPlay = mAppBarLayout.getWidth() / 2 - relImgBtn.getWidth() / 2 - relImgPlayBtn.getWidth();
    }

    private float interpolate(float a, float b, float proportion) {
        // Linear blend a + (b − a) × proportion: 10 and 30 at 0.25 give 15.
        return (a + ((b - a) * proportion));
    }

    /**
     * Blends hue, saturation and value one by one, then alpha on its own. Hue is blended as a
     * plain number, so distant hues travel the long way: 350° and 10° at 0.5 give 180°.
     */
    private int interpolateColor(int a, int b, float proportion) {
        // Proportions outside 0 to 1 throw instead of extrapolating.
        if (proportion > 1 || proportion < 0) {
            throw new IllegalArgumentException("proportion must be [0 - 1]");
        }
        float[] hsva = new float[3];
        float[] hsvb = new float[3];
        float[] hsv_output = new float[3];
        Color.colorToHSV(a, hsva);
        Color.colorToHSV(b, hsvb);
        for (int i = 0; i < 3; i++) {
            hsv_output[i] = interpolate(hsva[i], hsvb[i], proportion);
        }

        int alpha_a = Color.alpha(a);
        int alpha_b = Color.alpha(b);
        float alpha_output = interpolate(alpha_a, alpha_b, proportion);

        // The blended alpha is truncated to an int before building the color.
        return Color.HSVToColor((int) alpha_output, hsv_output);
    }

    /**
     * Fades the title in once the fraction reaches 0.9 and out once it falls below, each only on
     * the crossing.
     */
    private void handleToolbarTitleVisibility(float percentage) {
        if (percentage >= PERCENTAGE_TO_SHOW_TITLE_AT_TOOLBAR) {

            if (!mIsTheTitleVisible) {
                startAlphaAnimation(mTitle, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleVisible = true;
            }

        } else {

            if (mIsTheTitleVisible) {
                startAlphaAnimation(mTitle, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleVisible = false;
            }
        }
    }

    /**
     * Fades the schedules button out once the fraction reaches 0.3 and back in below it, using the
     * flag shared with handleAlphaOnTitle.
     */
    private void handleAlphaOnButton(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            if(mIsTheTitleContainerVisible) {
                startAlphaAnimation(mButtonSchedules, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleContainerVisible = false;
            }

        } else {

            if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(mButtonSchedules, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleContainerVisible = true;
            }
        }
    }

    /**
     * Same threshold and shared flag as handleAlphaOnButton, applied to the title container.
     */
    private void handleAlphaOnTitle(float percentage) {
        if (percentage >= PERCENTAGE_TO_HIDE_TITLE_DETAILS) {
            if(mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer, ALPHA_ANIMATIONS_DURATION, View.INVISIBLE);
                mIsTheTitleContainerVisible = false;
            }

        } else {

            if (!mIsTheTitleContainerVisible) {
                startAlphaAnimation(mTitleContainer, ALPHA_ANIMATIONS_DURATION, View.VISIBLE);
                mIsTheTitleContainerVisible = true;
            }
        }
    }

    /**
     * The visibility argument only picks the direction: VISIBLE fades 0 to 1, anything else 1 to
     * 0. The view's own visibility property is left unchanged.
     */
    public static void startAlphaAnimation (View v, long duration, int visibility) {
        AlphaAnimation alphaAnimation = (visibility == View.VISIBLE)
                ? new AlphaAnimation(0f, 1f)
                : new AlphaAnimation(1f, 0f);

        alphaAnimation.setDuration(duration);
        // fillAfter keeps the view at the final alpha once the animation ends.
        alphaAnimation.setFillAfter(true);
        v.startAnimation(alphaAnimation);
    }
    //endregion

    //region Home Cards
    public void setupNN(View fr) {
        // This card is always shown; the card and its button both open the network screen with the
        // card image as the shared element.
        LinearLayout card = (LinearLayout) fr.findViewById(R.id.card_nn_home);
        card.setVisibility(View.VISIBLE);
        card.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AtWorkNetworkActivity.class);
                intent.putExtra("anim", 0);

                ImageView image = (ImageView) getView().findViewById(R.id.imgImage_nn_home);
                Pair<View, String> p1 = Pair.create((View) image, "image");

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
                v.getContext().startActivity(intent, options.toBundle());
            }
        });

        AppCompatButton btnAction1 = (AppCompatButton) getView().findViewById(R.id.btnAction1_nn_home);
        btnAction1.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), AtWorkNetworkActivity.class);
                intent.putExtra("anim", 0);

                ImageView image = (ImageView) getView().findViewById(R.id.imgImage_nn_home);
                Pair<View, String> p1 = Pair.create((View) image, "image");

                ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
                v.getContext().startActivity(intent, options.toBundle());
            }
        });
    }

    public void setupOFMExtra(final View fr) {
        // Fills the extra card from the station-extra endpoint. Any missing key throws
        // JSONException and leaves the card as it was; a tap opens the link with ACTION_VIEW, so
        // the system picks the app that handles it.
        JsonObjectRequest listReq = new JsonObjectRequest(Request.Method.GET, "http://api.radio.example/api/NowPlaying/GetStationExtra", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final String image = response.getString("Image");
                            final String heading = response.getString("heading");
                            final String startDate = response.getString("startDate");
                            final String description = response.getString("Description");
                            final String link = response.getString("URL");

                            if(heading != null) {
                                final NetworkImageView img = (NetworkImageView) fr.findViewById(R.id.imgImage_od_home);
                                final TextView title = (TextView) fr.findViewById(R.id.lblTitle_od_home);
                                final TextView lblDate = (TextView) fr.findViewById(R.id.lblDate_od_home);
                                final TextView lblTeaser = (TextView) fr.findViewById(R.id.lblTeaser_od_home);

                                //region Set Card Controls
                                img.setDefaultImageResId(R.drawable.image_placeholder);
                                img.setErrorImageResId(R.drawable.image_broken);
                                // Placeholder while loading, broken image on failure.
                                img.setImageUrl(image, AppController.getInstance().getImageLoader());

                                title.setText(heading);
                                lblDate.setText(startDate);
                                lblTeaser.setText(description);

                                final Bitmap[] bitmapImg = new Bitmap[1];

                                AppController.getInstance().getImageLoader().get(image,
                                        new ImageLoader.ImageListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                            }

                                            @Override
                                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                                if (response.getBitmap() != null) {
                                                    bitmapImg[0] = response.getBitmap();

                                                }
                                            }
                                        });
                                //endregion

                                LinearLayout card = (LinearLayout) fr.findViewById(R.id.card_od_home);
                                // The card is made visible once its views are filled.
                                card.setVisibility(View.VISIBLE);

                                card.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The URL string is parsed as a Uri for the view intent.
                                        Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(link));
                                        startActivity(intent);
                                    }
                                });
                            } else {
                                final LinearLayout card = (LinearLayout) getView().findViewById(R.id.card_od_home);
                                card.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the card is hidden.
                LinearLayout card = (LinearLayout) getView().findViewById(R.id.card_od_home);
                card.setVisibility(View.GONE);
            }
        });
        listReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1,1));
        AppController.getInstance().addToRequestQueue(listReq, "l_json_array_ofmextra");
    }

    public void setupCashCall(View fr, final ProgressBar progressBar) {
        // The card shows unless the song field equals the fixed text compared below. The teaser is
        // fixed text; the description is passed on as content to the cash-call screen.
        JsonObjectRequest listReq = new JsonObjectRequest(Request.Method.GET, "http://api.radio.example/api/CashCall/CashCall", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {
                            final String image = response.getString("headerImage");
                            final String heading = response.getString("heading");
                            final String date = response.getString("date");
                            final String description = response.getString("description");
                            final String song = response.getString("song");

                            // equals is exact, so any other value, including one differing only in
                            // case, shows the card.
                            if(song.equals("Cash Call 'ShouldShow' = False") == false) {
                                final NetworkImageView img = (NetworkImageView) fr.findViewById(R.id.imgImage_cc_home);
                                final TextView title = (TextView) fr.findViewById(R.id.lblTitle_cc_home);
                                final TextView lblDate = (TextView) fr.findViewById(R.id.lblDate_cc_home);
                                final TextView lblTeaser = (TextView) fr.findViewById(R.id.lblTeaser_cc_home);

                                //region Set Card Controls
                                img.setDefaultImageResId(R.drawable.image_placeholder);
                                img.setErrorImageResId(R.drawable.image_broken);
                                img.setImageUrl(image, AppController.getInstance().getImageLoader());

                                title.setText(heading);
                                lblDate.setText(date);
                                lblTeaser.setText("Catch the songs, count the cash and win with OFM!");

                                final Bitmap[] bitmapImg = new Bitmap[1];

                                AppController.getInstance().getImageLoader().get(image,
                                        new ImageLoader.ImageListener() {
                                            @Override
                                            public void onErrorResponse(VolleyError error) {
                                            }

                                            @Override
                                            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                                                if (response.getBitmap() != null) {
                                                    bitmapImg[0] = response.getBitmap();

                                                }
                                            }
                                        });
                                //endregion

                                LinearLayout card = (LinearLayout) fr.findViewById(R.id.card_cc_home);
                                card.setVisibility(View.VISIBLE);

                                card.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        // The card and its button start the same screen with the
                                        // same extras and shared-element image.
                                        Intent intent = new Intent(getActivity(), CashCallActivity.class);
                                        intent.putExtra("image", image);
                                        intent.putExtra("heading", heading);
                                        intent.putExtra("date", date);
                                        intent.putExtra("content", description);
                                        intent.putExtra("song", song);

                                        //region Transition
                                        ImageView image = (ImageView)getView().findViewById(R.id.imgImage_cc_home);
                                        Pair<View, String> p1 = Pair.create((View)image, "image");

                                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
                                        v.getContext().startActivity(intent, options.toBundle());
                                        //endregion

                                    }
                                });

                                AppCompatButton btnAction1 = (AppCompatButton) getView().findViewById(R.id.btnAction1_cc_home);
                                btnAction1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), CashCallActivity.class);
                                        intent.putExtra("image", image);
                                        intent.putExtra("heading", heading);
                                        intent.putExtra("date", date);
                                        intent.putExtra("content", description);
                                        intent.putExtra("song", song);

                                        //region Transition
                                        ImageView image = (ImageView)getView().findViewById(R.id.imgImage_cc_home);
                                        Pair<View, String> p1 = Pair.create((View)image, "image");

                                        ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
                                        v.getContext().startActivity(intent, options.toBundle());
                                        //endregion
                                    }
                                });
                            } else {
                                LinearLayout llCC = (LinearLayout) fr.findViewById(R.id.card_cc_home);
                                // With the sentinel value the card is hidden.
                                llCC.setVisibility(View.GONE);
                            }
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A failure only hides the shared spinner; the card keeps its layout visibility.
                progressBar.setVisibility(View.GONE);
            }
        });
        listReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1,1));
        AppController.getInstance().addToRequestQueue(listReq, "l_json_array_cc");
    }

    public void setupMimo(final View fr, final ProgressBar progressBar) {
           // A plain string reply; only the exact text true shows the card and wires both taps to
           // open the screen, without a scene transition.
           final StringRequest listReq = new StringRequest(Request.Method.GET, "http://api.radio.example/api/settings/IsMimoActive",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(String response) {
                        try {
                            if(response.equals("true")) {
                                LinearLayout card = (LinearLayout) fr.findViewById(R.id.card_mimo_home);
                                card.setVisibility(View.VISIBLE);

                                card.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), MimoActivity.class);
                                        intent.putExtra("anim", 0);

                                        ImageView image = (ImageView)getView().findViewById(R.id.imgImage_mimo_home);
                                        Pair<View, String> p1 = Pair.create((View)image, "imageMimo");

                                        // Started with a null options bundle, so no shared-element
                                        // animation runs.
                                        v.getContext().startActivity(intent, null);
                                    }
                                });

                                AppCompatButton btnAction1 = (AppCompatButton) getView().findViewById(R.id.btnAction1_mimo_home);
                                btnAction1.setOnClickListener(new View.OnClickListener() {
                                    @Override
                                    public void onClick(View v) {
                                        Intent intent = new Intent(getActivity(), MimoActivity.class);
                                        intent.putExtra("anim", 0);

                                        ImageView image = (ImageView)getView().findViewById(R.id.imgImage_mimo_home);
                                        v.getContext().startActivity(intent, null);

                                    }
                                });
                            } else {
                                // Any other reply hides the card.
                                LinearLayout llCC = (LinearLayout) fr.findViewById(R.id.card_mimo_home);
                                llCC.setVisibility(View.GONE);
                            }
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("OFM HOME EVENTS", "Error: " + error.getMessage());
                progressBar.setVisibility(View.GONE);
            }
        });
        listReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1,1));
        AppController.getInstance().addToRequestQueue(listReq, "l_json_mimo");
    }

    public void setupJustin(final View fr, final ProgressBar progressBar) {
        // Strips every double quote from the reply, so a JSON string whose body is a/b in quotes
        // becomes a/b. The card is shown for any successful reply, and both taps pass that text on
        // as path.
        final StringRequest listReq = new StringRequest(Request.Method.GET, "http://api.radio.example/api/Podcasts/Presenter",
                new Response.Listener<String>() {
                    @Override
                    public void onResponse(final String response) {
                        try {
                            final String path = response.replaceAll("\"", "");
                            LinearLayout card = (LinearLayout) fr.findViewById(R.id.card_justin_home);
                            card.setVisibility(View.VISIBLE);

                            card.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), JusinCohenActivity.class);
                                    intent.putExtra("anim", 0);
                                    intent.putExtra("path", path);

                                    //region Transition
                                    ImageView image = (ImageView)getView().findViewById(R.id.imgImage_justin_home);
                                    Pair<View, String> p1 = Pair.create((View)image, "image");

                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
                                    // Opens with the card image as the shared element.
                                    v.getContext().startActivity(intent, options.toBundle());
                                    //endregion
                                }
                            });

                            AppCompatButton btnAction1 = (AppCompatButton) getView().findViewById(R.id.btnAction1_justin_home);
                            btnAction1.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View v) {
                                    Intent intent = new Intent(getActivity(), JusinCohenActivity.class);
                                    intent.putExtra("anim", 0);
                                    intent.putExtra("path", path);

                                    //region Transition
                                    ImageView image = (ImageView)getView().findViewById(R.id.imgImage_justin_home);
                                    Pair<View, String> p1 = Pair.create((View)image, "image");

                                    ActivityOptionsCompat options = ActivityOptionsCompat.makeSceneTransitionAnimation(getActivity(), p1);
                                    v.getContext().startActivity(intent, options.toBundle());
                                    //endregion
                                }
                            });
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("OFM HOME EVENTS", "Error: " + error.getMessage());
                progressBar.setVisibility(View.GONE);
            }
        });
        listReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1,1));
        AppController.getInstance().addToRequestQueue(listReq, "l_json_justin");
    }

    public void setupBestOf(final View fr, final ProgressBar progressBar) {
        // Sets up the latest-blog card and its preview audio player. The reply supplies the teaser
        // and the podcast URL; the image and title are fixed resources.
        final JsonObjectRequest listReq = new JsonObjectRequest(Request.Method.GET, "http://api.radio.example/api/blogs/getlatest", null,
                new Response.Listener<JSONObject>() {
                    @Override
                    public void onResponse(JSONObject response) {
                        try {

                            // Reading Banner makes a reply without it throw before any view is
                            // touched.
                            response.getString("Banner");
                            String image = response.getString("Image");
                            final String teaser = response.getString("Teaser");
                            final String podcastURL = response.getString("PodcastUrl");

                            ImageView img = (ImageView) fr.findViewById(R.id.imgImage_bo_home);
                            TextView title = (TextView) fr.findViewById(R.id.lblTitle_bo_home);
                            TextView lblTeaser = (TextView) fr.findViewById(R.id.lblTeaser_bo_home);

                            img.setImageResource(R.drawable.breakfast);
                            title.setText("Listen to latest Best Bits of The Big Breakfast");
                            lblTeaser.setText(teaser);

                            // A new queue over HttpURLConnection (HurlStack) used only for preview
                            // downloads; it is replaced each time this reply arrives.
                            mRequestQueue = Volley.newRequestQueue(getActivity(), new HurlStack());

                            ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pb);
                            Drawable drawable = progressBar.getIndeterminateDrawable();
                            drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                            progressBar.setVisibility(View.INVISIBLE);

                            // The time labels and seek bar stay hidden until playPreview starts a
                            // file.
                            tx1 = (TextView) getView().findViewById(R.id.txt1);
                            tx3 = (TextView) getView().findViewById(R.id.txt3);
                            tx2 = (TextView) getView().findViewById(R.id.txt2);
                            tx1.setVisibility(View.INVISIBLE);
                            tx2.setVisibility(View.INVISIBLE);
                            tx3.setVisibility(View.INVISIBLE);

                            seekbar = (AppCompatSeekBar) getView().findViewById(R.id.seekBar);
                            DrawableCompat.setTint(seekbar.getProgressDrawable(), ContextCompat.getColor(getActivity(), R.color.colorPrimary));

                            // The progress drawable is a LayerDrawable; its layer 0 is tinted gray
                            // with SRC_IN, while the tint set just above colors the rest.
                            LayerDrawable layerDrawable = (LayerDrawable) seekbar.getProgressDrawable();
                            Drawable layer0 = layerDrawable.getDrawable(0);

                            layer0.setColorFilter(ContextCompat.getColor(getActivity(), android.R.color.darker_gray), PorterDuff.Mode.SRC_IN);
                            seekbar.getThumb().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                            seekbar.setVisibility(View.GONE);

                            final AppCompatImageView fab = (AppCompatImageView) getView().findViewById(R.id.floatingActionButton2);
                            fab.setOnClickListener(new View.OnClickListener() {
                                @Override
                                public void onClick(View view) {
                                    // Pause path: cancels any download in progress and pauses the
                                    // player if one exists; shouldUpdate stays set, so the update
                                    // loop keeps running.
                                    if (isPlaying == true) {
                                        mRequestQueue.cancelAll("REQ_PREVIEW");
                                        if (mp != null) {
                                            mp.pause();
                                        }

                                        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pb);
                                        Drawable drawable = progressBar.getIndeterminateDrawable();
                                        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                                        progressBar.setVisibility(View.INVISIBLE);

                                        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_big));
                                        isPlaying = false;
                                    } else {
                                        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pb);
                                        Drawable drawable = progressBar.getIndeterminateDrawable();
                                        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                                        // Play path: shows the spinner and info panel and switches
                                        // the icon before the file is ready.
                                        progressBar.setVisibility(View.VISIBLE);

                                        RelativeLayout relLayout = (RelativeLayout) getView().findViewById(R.id.frame_info);
                                        relLayout.setVisibility(View.VISIBLE);

                                        fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_big));
                                        isPlaying = true;
                                        // Spaces are escaped for the request, but the file name
                                        // comes from the unescaped URL: a URL ending in /best
                                        // bits.mp3 is fetched as best%20bits.mp3 and saved as
                                        // "best bits.mp3".
                                        String replaceStr = podcastURL.replace(" ", "%20");

                                        String[] arrayStr = podcastURL.split("/");
                                        String fileName = arrayStr[arrayStr.length - 1];

                                        // A file already in private storage is played without
                                        // downloading again.
                                        if (fileExistance(fileName) == false) {
                                            downloadPreview(replaceStr, fileName);
                                        } else {
                                            playPreview(fileName);
                                        }
                                    }
                                }
                            });

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("OFM HOME EVENTS", "Error: " + error.getMessage());
                progressBar.setVisibility(View.GONE);
            }
        });
        listReq.setRetryPolicy(new DefaultRetryPolicy(20000, 1,1));
        AppController.getInstance().addToRequestQueue(listReq, "l_json_bestof");
    }

    private void downloadPreview(String urlFile, final String fileName) {
        // Writes the raw bytes from InputStreamVolleyRequest into a private file, replacing any
        // file of that name, then plays it. Any failure shows a toast and resets the spinner, info
        // panel, icon and flag; a null body does nothing.
        InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, urlFile,
                new Response.Listener<byte[]>() {
                    @Override
                    public void onResponse(byte[] response) {
                        if (response!=null) {

                            try {
                                FileOutputStream outputStream;
                                outputStream = getActivity().openFileOutput(fileName, Context.MODE_PRIVATE);
                                outputStream.write(response);
                                outputStream.close();

                                playPreview(fileName);
                            } catch (Exception e) {
                                Toast.makeText(getActivity(), "UNABLE TO DOWNLOAD FILE", Toast.LENGTH_LONG).show();

                                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pb);
                                progressBar.setVisibility(View.INVISIBLE);

                                RelativeLayout relLayout = (RelativeLayout) getView().findViewById(R.id.frame_info);
                                relLayout.setVisibility(View.GONE);

                                isPlaying = false;
                                AppCompatImageView fab = (AppCompatImageView) getView().findViewById(R.id.floatingActionButton2);
                                fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_big));

                                e.printStackTrace();
                            }
                        }
                    }
                } ,new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getActivity(), "UNABLE TO DOWNLOAD FILE", Toast.LENGTH_LONG).show();

                ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pb);
                progressBar.setVisibility(View.INVISIBLE);

                RelativeLayout relLayout = (RelativeLayout) getView().findViewById(R.id.frame_info);
                relLayout.setVisibility(View.GONE);

                isPlaying = false;
                AppCompatImageView fab = (AppCompatImageView) getView().findViewById(R.id.floatingActionButton2);
                fab.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_big));

                error.printStackTrace();
            }
        }, null);

        // The tag lets the pause button and onPause cancel the download.
        request.setTag("REQ_PREVIEW");
        mRequestQueue.add(request);
    }

    public boolean fileExistance(String fileName){
        // getFileStreamPath resolves names in the same private directory openFileOutput writes to,
        // so this finds files saved by downloadPreview.
        File file = getActivity().getFileStreamPath(fileName);
        return file.exists();
    }

    public void playPreview(final String fileName) {
        // Shows the player controls, then builds a player for the saved file or resumes the paused
        // one.
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pb);
        progressBar.setVisibility(View.INVISIBLE);

        RelativeLayout relLayout = (RelativeLayout) getView().findViewById(R.id.frame);
        relLayout.setVisibility(View.VISIBLE);
        tx1.setVisibility(View.VISIBLE);
        tx2.setVisibility(View.VISIBLE);
        tx3.setVisibility(View.VISIBLE);
        seekbar.setVisibility(View.VISIBLE);


        final AppCompatImageView fab2 = (AppCompatImageView) getView().findViewById(R.id.floatingActionButton2);
        fab2.setImageDrawable(getResources().getDrawable(R.drawable.ic_pause_big));

        if(mp == null) {
            seekbar.setVisibility(View.VISIBLE);
            mp = new MediaPlayer();

            final File file = getActivity().getFileStreamPath(fileName);

            try {
                mp.setDataSource(file.getPath());
                // prepare is synchronous and blocks the calling thread until the file is ready to
                // play.
                mp.prepare();
                mp.start();

                // The seek bar range is the duration in milliseconds, so progress maps one-to-one
                // to player positions.
                seekbar.setMax(mp.getDuration());
                seekbar.setVisibility(View.VISIBLE);
                finalTime = mp.getDuration();
                startTime = mp.getCurrentPosition();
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
                        // Only user drags seek; the setProgress calls from UpdateSongTime arrive
                        // with fromUser false and do not feed back into seekTo.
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
                tx1.setVisibility(View.VISIBLE);
                tx2.setVisibility(View.VISIBLE);
                tx3.setVisibility(View.VISIBLE);

                shouldUpdate = true;
                // Starts the 100 ms update loop.
                myHandler.postDelayed(UpdateSongTime, 100);

                mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                    @Override
                    public void onCompletion(MediaPlayer p) {
                        // Releases and nulls the player so the next tap goes through creation
                        // again; the saved file stays for reuse.
                        mp.release();
                        shouldUpdate = false;
                        mp = null;

                        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pb);
                        Drawable drawable = progressBar.getIndeterminateDrawable();
                        drawable.setColorFilter(ContextCompat.getColor(getActivity(), R.color.ofm_yellow), PorterDuff.Mode.SRC_ATOP);

                        progressBar.setVisibility(View.INVISIBLE);

                        AppCompatImageView playBtn = (AppCompatImageView) getView().findViewById(R.id.floatingActionButton2);
                        playBtn.setImageDrawable(getResources().getDrawable(R.drawable.ic_play_big));

                        isPlaying = false;
                    }
                });
            } catch (Exception e) {
                // A failure to set the source, prepare or start is only logged.
                e.printStackTrace();
            }
        } else {
            // Resumes after a pause; UpdateSongTime is still looping, so progress updates pick up
            // again.
            mp.start();
        }
    }

    public void setupFriday14th(final View fr) {
        Calendar c = Calendar.getInstance();
        int kYear = c.get(Calendar.YEAR);
        int kMonth = c.get(Calendar.MONTH); // Note: zero based!
        int kDay = c.get(Calendar.DAY_OF_MONTH);

        LinearLayout card = (LinearLayout) fr.findViewById(R.id.card_fridaythe14th_home);
        // This card is hidden on every load.
        card.setVisibility(View.GONE);
    }

    public void setupTop100(final View fr) {
        Calendar c = Calendar.getInstance();

        int kYear = c.get(Calendar.YEAR);
        int kMonth = c.get(Calendar.MONTH); // Note: zero based!
        int kDay = c.get(Calendar.DAY_OF_MONTH);

        LinearLayout card = (LinearLayout) fr.findViewById(R.id.card_top100_home);
        // This card is hidden on every load.
        card.setVisibility(View.GONE);
    }

    public void setupTop40(final View fr) {
        Calendar c = Calendar.getInstance();

        int kYear = c.get(Calendar.YEAR);
        int kMonth = c.get(Calendar.MONTH); // Note: zero based!
        int kDay = c.get(Calendar.DAY_OF_MONTH);

        LinearLayout card = (LinearLayout) fr.findViewById(R.id.card_awntop100_home);
        // This card is hidden on every load.
        card.setVisibility(View.GONE);
    }
    //endregion

    private class NowPlaying implements Runnable{
        //region Variables
        private String lastsong = "first run";
        /**
         * Weak references let the activity and views be collected while the thread sleeps; get()
         * returns null once a referent is gone.
         */
        private WeakReference<FragmentActivity> context;
        private WeakReference<TextView> lblSong;
        private WeakReference<TextView> lblArtist;
        private WeakReference<TextView> lblShow;
        private WeakReference<ImageView> imgColorFilter;
        private WeakReference<CircleImageView> imgNP;
        private WeakReference<ViewPager> vp;
        private WeakReference<ECBackgroundSwitcherView> switcher;

        /**
         * Cleared from outside to end the loop; it is checked once per pass, before queuing the
         * next request.
         */
        public boolean run = true;

        //endregion

        public NowPlaying(FragmentActivity activity, TextView lblSong, TextView lblArtist, TextView lblShow, ImageView imgColorFilter,
                          CircleImageView imgNP, ViewPager vp, ECBackgroundSwitcherView switcher) {
            context = new WeakReference<>(activity);
            this.lblSong = new WeakReference<>(lblSong);
            this.lblArtist = new WeakReference<>(lblArtist);
            this.lblShow = new WeakReference<>(lblShow);
            this.imgColorFilter = new WeakReference<>(imgColorFilter);
            this.imgNP = new WeakReference<>(imgNP);
            this.vp = new WeakReference<>(vp);
            this.switcher = new WeakReference<>(switcher);
        }

        @Override
        public void run() {
            // Poll the now-playing information until stopped
            while(this.run == true) {
                // Each pass queues one request and then sleeps 30 seconds; the reply is handled by
                // the listeners whenever it arrives, independent of the sleep.
                JsonArrayRequest groupReq = new JsonArrayRequest("http://api.radio.example/api/NowPlaying/Get?os=android",
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    //region Store Response
                                    streams.clear();
                                    streams = new ArrayList<>();

                                    // The adapter gets one page per stream: a stream whose heading
                                    // is the literal text null uses its show image, any other its
                                    // song image.
                                    PagerAdapterNowPlaying pagerAdapterNowPlaying = new PagerAdapterNowPlaying(context.get().getSupportFragmentManager());
                                    for (int i = 0; i < response.length(); i++) {
                                        JSONObject object = response.getJSONObject(i);
                                        String heading = object.getString("Heading");
                                        String subHeading = object.getString("Subheading");

                                        // The endpoint sends the text null for missing values; the
                                        // subheading becomes empty text here, while the other
                                        // fields keep the literal and are checked where used.
                                        if (subHeading.equals("null") == true) {
                                            subHeading = "";
                                        }

                                        String imageURL = object.getString("ImageUrl");
                                        String showName = object.getString("Show");
                                        String presenter = object.getString("Presenter");
                                        String showImage = object.getString("ShowImage");
                                        String streamURL = object.getString("StreamUrl");
                                        int songId = object.getInt("SongId");
                                        boolean isMainStream = object.getBoolean("IsMainStream");

                                        streams.add(new za.co.solrovel.ofm.listenlive.NowPlaying(heading, subHeading, imageURL, showName, presenter, showImage, streamURL, isMainStream, songId));

                                        if(object.getString("Heading").equals("null") == true) {
                                            //No Header Exists - fallback to image
                                            pagerAdapterNowPlaying.addFragment(new Fragment(), showImage);
                                        } else {
                                            pagerAdapterNowPlaying.addFragment(new Fragment(), imageURL);
                                        }
                                    }
                                    //endregion

                                    //region Selecting Stream
                                    int selectedStream = 0;

                                    // With one stream the stored choice is ignored and index 0 is
                                    // used; with more, a stored index past the end throws
                                    // IndexOutOfBoundsException, which the catch at the end
                                    // absorbs.
                                    if (streams.size() > 1) {
                                        try {
                                            SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                            selectedStream = sharedPref.getInt("za.co.solrovel.ofm.SELECTED_STREAM", 0);
                                        } catch (NullPointerException ex) {
                                            selectedStream = 0;
                                        }
                                    }

                                    final za.co.solrovel.ofm.listenlive.NowPlaying stream = streams.get(selectedStream);

                                    //Update song status
                                    context.get().runOnUiThread(new Runnable() {
                                        @Override public void run() {
                                            // An empty heading or the literal null shows the
                                            // default title and sets the song id to -1, so ratings
                                            // are not sent.
                                            if (stream.getHeading().compareTo("") != 0) {
                                                if (stream.getHeading().compareTo("null") != 0) {
                                                    lblSong.get().setText(stream.getHeading() + " - " + stream.getSubheading());
                                                    currentSongID = stream.getSongId();
                                                } else {
                                                    lblSong.get().setText("OFM THE SOUND OF YOUR LIFE");
                                                    currentSongID = -1;
                                                }
                                            } else {
                                                lblSong.get().setText("OFM THE SOUND OF YOUR LIFE");
                                                currentSongID = -1;
                                            }
                                        }
                                    });

                                    try {
                                        SharedPreferences sharedPref = PreferenceManager.getDefaultSharedPreferences(getContext());
                                        final SharedPreferences.Editor editor = sharedPref.edit();
                                        // Stores the selected stream's URL and image URL in
                                        // default preferences; a detached fragment makes
                                        // getContext() null, and the resulting exception is
                                        // ignored.
                                        editor.putString("za.co.solrovel.ofm.PLAYINGSTREAM_URL", streams.get(selectedStream).getStreamUrl());
                                        editor.putString("za.co.solrovel.ofm.IMAGE_URL", streams.get(selectedStream).getImageUrl());
                                        editor.commit();
                                    } catch (NullPointerException ex) {
                                        // Fragment is detached
                                    }

                                    String formattedTitle = streams.get(selectedStream).getHeading();
                                    String formattedArtist = streams.get(selectedStream).getSubheading();
                                    String formattedShow = streams.get(selectedStream).getShow();
                                    String formattedPresenter = streams.get(selectedStream).getPresenter();
                                    String fullImage = streams.get(selectedStream).getImageUrl();
                                    currentSongID = streams.get(selectedStream).getSongId();

                                    // A missing show falls back to the song title, a missing
                                    // presenter to the artist line.
                                    formattedShow = formattedShow.equals("null") == true ? formattedTitle : formattedShow;
                                    formattedPresenter = formattedPresenter.equals("null") == true ? formattedArtist : formattedPresenter;

                                    final String finalHeading = formattedTitle;
                                    final String finalSubHeading = formattedArtist;
                                    final String fImage = fullImage;
                                    final int finalSelectedStream = selectedStream;
                                    //endregion

                                    //region Setting Up UI Items
                                    context.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            try {
                                                //region Set Size of Like/Dislike Buttons from the screen width
                                                Display display = getActivity().getWindowManager().getDefaultDisplay();
                                                Point size = new Point();
                                                display.getSize(size);
                                                int width = size.x;

                                                // Icons are a twelfth of the screen width: 1080 px
                                                // gives 1080 / 2 / 6 = 90 px.
                                                imgLike.setIconSizePx(width / 2 / 6);
                                                imgLike.setLikeDrawableRes(R.drawable.ic_heartfill_big);
                                                imgLike.setUnlikeDrawableRes(R.drawable.ic_heart_big);
                                                // Both buttons are reset first, then set from the
                                                // saved rating of the entry whose title matches; an
                                                // unrated song keeps both empty.
                                                imgLike.setLiked(false);

                                                imgDislike.setIconSizePx(width / 2 / 6);
                                                imgDislike.setLikeDrawableRes(R.drawable.ic_brokenheartfill_big);
                                                imgDislike.setUnlikeDrawableRes(R.drawable.ic_brokenheart_big);
                                                imgDislike.setLiked(false);
                                                //endregion

                                                //region Check for previous interactions
                                                for (int counter = 0; counter < songs.size(); counter++) {
                                                    if (finalHeading.equals(songs.get(counter).getSong())) {
                                                        if (songs.get(counter).getLikeneutraldislike() == 0) {
                                                            imgLike.setLiked(false);
                                                            imgDislike.setLiked(false);
                                                        } else if (songs.get(counter).getLikeneutraldislike() == -1) {
                                                            imgLike.setLiked(false);
                                                            imgDislike.setLiked(true);
                                                        } else if (songs.get(counter).getLikeneutraldislike() == 1) {
                                                            imgLike.setLiked(true);
                                                            imgDislike.setLiked(false);
                                                        }
                                                    }
                                                }
                                                //endregion

                                                //region Set Like Button Visibility
                                                imgLike.setVisibility(View.VISIBLE);
                                                imgDislike.setVisibility(View.VISIBLE);
                                                //endregion

                                                lblSong.get().setText(finalHeading);
                                                lblArtist.get().setText(finalSubHeading);

                                                // A literal null heading hides the rating buttons
                                                // and shows the default title with no artist.
                                                if (finalHeading.equals("null") == true) {
                                                    imgLike.setVisibility(View.INVISIBLE);
                                                    imgDislike.setVisibility(View.INVISIBLE);

                                                    lblSong.get().setText("OFM THE SOUND OF YOUR LIFE");
                                                    lblArtist.get().setText("");
                                                    currentSongID = -1;
                                                } else {
                                                    // Likes are only offered on the main stream
                                                    if (finalSelectedStream == 0) {
                                                        imgLike.setVisibility(View.VISIBLE);
                                                        imgDislike.setVisibility(View.VISIBLE);
                                                    } else {
                                                        imgLike.setVisibility(View.INVISIBLE);
                                                        imgDislike.setVisibility(View.INVISIBLE);
                                                    }
                                                }

                                                //region SET BACKGROUND
                                                if (fImage.equals("null") == false) {
                                                    // With a song image, a darkening overlay and
                                                    // centre-crop; without one, a transparent overlay
                                                    // and fit-centre.
                                                    imgColorFilter.get().setImageResource(R.color.black_38);
                                                    switcher.get().setNextImageScale(ImageView.ScaleType.CENTER_CROP);
                                                } else {
                                                    imgColorFilter.get().setImageResource(android.R.color.transparent);
                                                    switcher.get().setNextImageScale(ImageView.ScaleType.FIT_CENTER);
                                                }
                                                //endregion
                                            } catch (Exception e) {

                                            }
                                        }
                                    });

                                    // Builds the show line as HTML: show name in bold, then "with"
                                    // and the presenter in italics.
                                    final String s = "<b>" + formattedShow + "</b> <i>with " + formattedPresenter + "</i>";
                                    // When both parts are the literal null, the fixed line for the
                                    // second station is used instead.
                                    final String finalShow = s.equals("<b>null</b> <i>with null</i>") == false ? s : "<b>Stasie2</b> - <i>Trots Afrikaans</i>";

                                    context.get().runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            //region Set Marquee Item
                                            if (lblShow.get() != null) {
                                                Spanned spanned = Html.fromHtml(finalShow);
                                                // The text is set only when it changes;
                                                // setSelected(true) is what lets a marquee TextView
                                                // scroll.
                                                if (lblShow.get().getText().toString().compareTo(spanned.toString()) != 0) {
                                                    lblShow.get().setText(spanned);
                                                    lblShow.get().setSelected(true);
                                                }
                                            }
                                            //endregion
                                        }
                                    });

                                    // The pager, its listener and the background are rebuilt only
                                    // when the song label differs from the one recorded after the
                                    // previous reply; lastsong starts as a sentinel, so the first
                                    // reply normally builds them.
                                    if (lastsong.equals(lblSong.get().getText().toString()) == false) {
                                        //region Set Background Item
                                        vp.get().setPageTransformer(false, new AlphaScalePageTransformer());

                                        pagerAdapterNowPlaying.setCurrentPosition(finalSelectedStream);
                                        // A new adapter each time, with its current position set
                                        // first so onPageSelected can read the previous page.
                                        vp.get().setAdapter(pagerAdapterNowPlaying);

                                        final ViewPager.OnPageChangeListener opcl = new ViewPager.OnPageChangeListener() {
                                            @Override
                                            public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
                                            }

                                            @Override
                                            public void onPageScrollStateChanged(int state) {
                                            }

                                            @Override
                                            public void onPageSelected(int position) {
                                                //FIND LAST POSITION
                                                final int lastPage = ((PagerAdapterNowPlaying) vp.get().getAdapter()).getCurrentPosition();

                                                //UPDATE LAST POSITION
                                                ((PagerAdapterNowPlaying) vp.get().getAdapter()).setCurrentPosition(position);

                                                int nextBackgroundPosition = position;
                                                ECBackgroundSwitcherView.AnimationDirection animationDirection = null;
                                                // The direction depends only on the previous page:
                                                // from page 0 the background slides LEFT, from page
                                                // 1 RIGHT. nextBackgroundPosition becomes that
                                                // previous page, which is cached for a swipe back.
                                                if (lastPage == 0) {
                                                    animationDirection = ECBackgroundSwitcherView.AnimationDirection.LEFT;
                                                    nextBackgroundPosition = 0;
                                                }

                                                if (lastPage == 1) {
                                                    animationDirection = ECBackgroundSwitcherView.AnimationDirection.RIGHT;
                                                    nextBackgroundPosition = 1;
                                                }

                                                if (switcher.get() != null) {
                                                    switcher.get().setReverseDrawOrder(switcher.get().getDisplayedChild() == 1);

                                                    // Uses the cached bitmap at once when present,
                                                    // otherwise loads it asynchronously.
                                                    if (BackgroundBitmapCache.getInstance().getBitmapFromBgMemCache(((PagerAdapterNowPlaying) vp.get().getAdapter()).getBackground(position)) != null) {
                                                        switcher.get().updateCurrentBackground((PagerAdapterNowPlaying) vp.get().getAdapter(), position, animationDirection);
                                                    } else {
                                                        switcher.get().updateCurrentBackgroundAsync((PagerAdapterNowPlaying) vp.get().getAdapter(), position, animationDirection);
                                                    }
                                                    switcher.get().cacheBackgroundAtPosition((PagerAdapterNowPlaying) vp.get().getAdapter(), nextBackgroundPosition);

                                                    //region Update Animations
                                                    if (position == 0) {
                                                        // Page 0 selects the first stream, any other page
                                                        // the second; each call returns at once if that
                                                        // stream is already selected.
                                                        OFMClicked();
                                                    } else {
                                                        Stasie2Clicked();
                                                    }
                                                    //endregion
                                                }
                                            }
                                        };
                                        vp.get().addOnPageChangeListener(opcl);

                                        // Runs the listener once for the selected page after the
                                        // switcher's next layout pass, so the background matches
                                        // the stream without a swipe; the stream is already
                                        // selected, so the switcher call inside does nothing.
                                        switcher.get().post(new Runnable() {
                                            @Override
                                            public void run() {
                                                try {
                                                    opcl.onPageSelected(finalSelectedStream);
                                                } catch (NullPointerException ex) {

                                                }
                                            }
                                        });
                                        //endregion
                                    }
                                    // Recorded after this reply's updates, so the next reply
                                    // compares against it.
                                    lastsong = lblSong.get().getText().toString();
                                    //endregion
                                } catch (JSONException | IndexOutOfBoundsException e) {
                                    // An empty list, or fewer streams than the one selected, leaves
                                    // the labels as they are.
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("OFM Now Playing", "Error: " + error.getMessage());
                        // A failed request resets the labels to the default title with no artist
                        // and sets the song id to -1, so ratings are not sent.
                        context.get().runOnUiThread(new Runnable() {
                            @Override public void run() {
                                lblSong.get().setText("OFM THE SOUND OF YOUR LIFE");
                                currentSongID = -1;
                                lblArtist.get().setText("");
                            }
                        });
                    }
                });

                // Queued on the shared queue under the tag that onPause and the stream switchers
                // cancel.
                AppController.getInstance().addToRequestQueue(groupReq, "json_array_nowplaying");

                try {
                    // 30 seconds between passes; an interrupt is logged and the loop goes on.
                    Thread.sleep(30000);
                } catch (InterruptedException ex){
                    ex.printStackTrace();
                }
            }
        }
    }

}
