/*
 * Shows one cash call entry passed in through Intent extras and plays its audio preview. onCreate
 * loads the header image, and each image callback fills the text and play button through
 * loadContent and then releases the postponed enter transition. A play tap fetches the current
 * cash call JSON and derives a file name from its song URL. It then plays a copy already in app
 * private storage, or first fetches one through downloadPreview and then plays it. The isPlaying
 * flag, the mp player and two request tags are shared by the play button, playPreview, the
 * download callbacks and onPause, which each reset the same spinner and icon state.
 */
package za.co.solrovel.ofm.CashCall;

import android.content.Context;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.Drawable;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.NetworkResponse;
import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.HttpHeaderParser;
import com.android.volley.toolbox.HurlStack;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.Volley;
import com.makeramen.roundedimageview.RoundedImageView;

import java.io.File;
import java.io.FileOutputStream;
import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.Media.InputStreamVolleyRequest;
import za.co.solrovel.ofm.R;

public class CashCallActivity extends AppCompatActivity {

    /**
     * Player for the current preview, or null when nothing is loaded. Every stop path releases it
     * and nulls it before playPreview creates a new one.
     */
    private MediaPlayer mp;
    /**
     * True from a play tap until playback ends, a request fails or the user stops. The play button
     * and onPause read it to choose between starting and tearing down.
     */
    private boolean isPlaying = false;
    private boolean loaded = false;
    /**
     * Activity-owned Volley queue used only for preview downloads. Those requests carry the
     * REQ_PREVIEW tag so they can be cancelled, while the cash call JSON goes through the shared
     * AppController queue.
     */
    private RequestQueue mRequestQueue;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_cashcall);

        setupToolbar();

        Intent intent = getIntent();
        final String currentImageUrl = intent.getStringExtra("image");
        final String strHeading = intent.getStringExtra("heading");
        final String strDate = intent.getStringExtra("date");
        final String strContent = intent.getStringExtra("content");
        final String strSong = intent.getStringExtra("song");

        // Holds the enter transition until the views are filled. Each image callback branch calls
        // startPostponedEnterTransition so the screen does not stay waiting.
        postponeEnterTransition();

        mRequestQueue = Volley.newRequestQueue(this.getApplicationContext(), new HurlStack());

        ImageView imgImage = (ImageView)findViewById(R.id.imgImage);
        imgImage.setImageResource(R.drawable.image_placeholder);
        AppController.getInstance().getImageLoader().get(currentImageUrl, new ImageLoader
                .ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                ImageView imgImage = (ImageView)findViewById(R.id.imgImage);
                if (response.getBitmap() != null) {
                    imgImage.setImageBitmap(response.getBitmap());
                    loadContent(strHeading, strDate, strContent, strSong);
                    startPostponedEnterTransition();
                }
                else {
                    imgImage.setImageResource(R.drawable.image_placeholder);
                    loadContent(strHeading, strDate, strContent, strSong);
                    startPostponedEnterTransition();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ImageView imgImage = (ImageView)findViewById(R.id.imgImage);
                imgImage.setImageResource(R.drawable.image_broken);
                loadContent(strHeading, strDate, strContent, strSong);
                startPostponedEnterTransition();
            }
        });
    }

    /**
     * Fills the three text views and wires the two buttons. strSong must not be null, because
     * equals is called on it.
     */
    private void loadContent(String strHeading, String strDate, String strContent, final String strSong) {
        TextView lblHeading = (TextView)findViewById(R.id.lblHeading);
        lblHeading.setText(strHeading);

        TextView lblDate = (TextView)findViewById(R.id.lblDate);
        lblDate.setText(strDate);

        TextView lblDesc = (TextView)findViewById(R.id.lblDesc);
        lblDesc.setText(strContent);

        Button btnRules = (Button)findViewById(R.id.btnRules);
        btnRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Hands the terms page to whichever app handles ACTION_VIEW for that URL.
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.station.example/Content/10/terms-conditions"));
                startActivity(i);
            }
        });

        RoundedImageView btnPlay = (RoundedImageView)findViewById(R.id.btnPlay);

        // This exact sentinel in place of a song URL means no cash call is running, so the play
        // control is removed from the layout.
        if (strSong.equals("Cash Call not Active")) {
            btnPlay.setVisibility(View.GONE);
        } else {
            // Sizes the button to a fifth of the display width and gives it a matching corner
            // radius. On a 1080 px wide screen that is a 216 px square with a 216 px radius.
            int width = ((WindowManager) this.getSystemService(WINDOW_SERVICE
            )).getDefaultDisplay().getWidth();

            ViewGroup.LayoutParams lp = btnPlay.getLayoutParams();
            lp.width = width/5;
            btnPlay.getLayoutParams().height = width/5;
            btnPlay.setCornerRadius(width / 5);
            btnPlay.setBorderWidth(8.0F);
            btnPlay.setBorderColor(Color.WHITE);
            Drawable playBtn = getResources().getDrawable(R.drawable.play);
            btnPlay.setImageDrawable(playBtn);
            btnPlay.mutateBackground(true);
            Drawable shapeDrawable = getResources().getDrawable(R.drawable.play_bg);
            btnPlay.setBackground(shapeDrawable);
            btnPlay.setOval(false);

            btnPlay.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // A tap while busy acts as stop. It cancels a pending JSON request and a
                    // download by their tags, releases any player, hides the spinner and restores
                    // the play icon.
                    if (isPlaying == true) {
                        mRequestQueue.cancelAll("REQ_PREVIEW");
                        AppController.getInstance().getRequestQueue().cancelAll("l_json_array_cc");
                        if (mp != null) {
                            mp.stop();
                            mp.release();
                            mp = null;
                        }

                        ProgressBar pb_cc = (ProgressBar) findViewById(R.id.pb_cc);
                        pb_cc.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), android.R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        pb_cc.setVisibility(View.INVISIBLE);

                        RoundedImageView btnPlay = (RoundedImageView) findViewById(R.id.btnPlay);
                        Drawable playImg = getResources().getDrawable(R.drawable.play);
                        btnPlay.setImageDrawable(playImg);
                        isPlaying = false;
                    } else {
                        final ProgressBar pb_cc = (ProgressBar) findViewById(R.id.pb_cc);
                        pb_cc.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), android.R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                        pb_cc.setVisibility(View.VISIBLE);
                        // Set before the request is sent, so a second tap while loading takes the
                        // stop branch and cancels it.
                        isPlaying = true;

                        JsonObjectRequest cashcallRequest = new JsonObjectRequest(Request.Method.GET, "http://api.station.example/api/CashCall/CashCall", null,
                                new Response.Listener<JSONObject>() {
                                    @Override
                                    public void onResponse(JSONObject response) {
                                        try {
                                            // The values are unused, but getString throws
                                            // JSONException for a missing key. The response is
                                            // therefore handled only when all five fields are
                                            // present.
                                            response.getString("headerImage");
                                            response.getString("heading");
                                            response.getString("date");
                                            response.getString("description");
                                            String song = response.getString("song");

                                            Boolean blnShow = true;
                                            // Either sentinel text in song means the cash call is
                                            // off. Any other value is treated as the preview URL.
                                            if (song.equals("Cash Call 'ShouldShow' = False")) blnShow = false;
                                            if (song.equals("Cash Call not Active")) blnShow = false;

                                            if (blnShow == true) {
                                                ProgressBar pb_cc = (ProgressBar) findViewById(R.id.pb_cc);
                                                pb_cc.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), android.R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                                                pb_cc.setVisibility(View.VISIBLE);

                                                RoundedImageView btnPlay = (RoundedImageView) findViewById(R.id.btnPlay);
                                                Drawable stopImg = getResources().getDrawable(R.drawable.stop);
                                                btnPlay.setImageDrawable(stopImg);
                                                isPlaying = true;

                                                // The host is rewritten, then spaces are escaped for
                                                // the request URL only, while the file name is cut
                                                // from the unescaped string. A song ending in /Cash
                                                // Call.mp3 gives a request ending Cash%20Call.mp3
                                                // and a local file named Cash Call.mp3.
                                                String url_mp3 = song.replace("http://station.example", "http://www.station.example");
                                                final String url = url_mp3.replace(" ", "%20");
                                                final String[] temp = url_mp3.split("/");
                                                final String fileName = temp[temp.length - 1];

                                                // Reuse a previously downloaded preview if present
                                                boolean blnExists = fileExistance(fileName);
                                                if (blnExists) {
                                                    playPreview(fileName);
                                                } else {
                                                    downloadPreview(url, fileName);
                                                }
                                            } else {
                                                Toast.makeText(getApplication(), "CASH CALL IS NOT CURRENTLY ACTIVE. PLEASE TRY AGAIN LATER.", Toast.LENGTH_LONG).show();
                                                // pb_cc here is the final spinner captured when the
                                                // tap started, the same view the success branch
                                                // looks up by id.
                                                pb_cc.setVisibility(View.INVISIBLE);
                                                isPlaying = false;
                                            }
                                        } catch (JSONException e) {
                                            e.printStackTrace();
                                        }
                                    }
                                },
                                new Response.ErrorListener() {
                                    @Override
                                    public void onErrorResponse(VolleyError error) {
                                        Toast.makeText(getApplication(), "ERROR. PLEASE TRY AGAIN LATER.", Toast.LENGTH_LONG).show();
                                        pb_cc.setVisibility(View.INVISIBLE);
                                        isPlaying = false;
                                    }
                                });

                        // 20 second timeout, one retry, backoff multiplier 1. Volley adds timeout
                        // times multiplier on retry, so the retry waits up to 40 seconds.
                        cashcallRequest.setRetryPolicy(new DefaultRetryPolicy(
                                20000,
                                1,
                                1));

                        // This request goes to the AppController queue under its own tag, which
                        // the stop tap and onPause cancel beside "REQ_PREVIEW".
                        AppController.getInstance().addToRequestQueue(cashcallRequest, "l_json_array_cc");
                    }
                }
            });
        }
    }

    @Override
    public void onPause() {
        // Same teardown as the stop tap, so leaving the screen halts playback and drops pending
        // requests. When idle, nothing is touched.
        if (isPlaying == true) {
            mRequestQueue.cancelAll("REQ_PREVIEW");
            AppController.getInstance().getRequestQueue().cancelAll("l_json_array_cc");
            if (mp != null) {
                mp.stop();
                mp.release();
                mp = null;
            }

            ProgressBar pb_cc = (ProgressBar) findViewById(R.id.pb_cc);
            pb_cc.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), android.R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
            pb_cc.setVisibility(View.INVISIBLE);

            RoundedImageView btnPlay = (RoundedImageView) findViewById(R.id.btnPlay);
            Drawable playImg = getResources().getDrawable(R.drawable.play);
            btnPlay.setImageDrawable(playImg);
            isPlaying = false;
        }

        // The superclass is called only after the player and requests are cleaned up.
        super.onPause();
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        // Finishing after the transition lets the shared element animate back to the previous
        // screen.
        supportFinishAfterTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar up arrow behaves exactly like the back button.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Makes the layout toolbar the action bar with the up arrow and the screen title.
     * getSupportActionBar is used right after setSupportActionBar, so it returns that toolbar's
     * bar.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));

        setSupportActionBar(toolbar);
        toolbar.setElevation(2);

        final ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        ab.setTitle("RADIO CASH CALL");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Fetches the preview as raw bytes on the activity queue and saves them under fileName in app
     * private storage. Playback starts only after the write completes. Later taps find the file
     * through fileExistance and skip the download.
     */
    private void downloadPreview(final String url, final String fileName) {
        final InputStreamVolleyRequest request = new InputStreamVolleyRequest(Request.Method.GET, url, new Response.Listener<byte[]>() {
            @Override
            public void onResponse(byte[] response) {
                if (response != null) {
                    try {
                        FileOutputStream outputStream;
                        // MODE_PRIVATE replaces any existing file of that name rather than
                        // appending to it.
                        outputStream = openFileOutput(fileName, Context.MODE_PRIVATE);

                        outputStream.write(response);
                        outputStream.close();

                        playPreview(fileName);

                    } catch (Exception e) {
                        // A failure opening or writing the file resets the spinner, the icon and
                        // isPlaying the same way the network error path below does.
                        Toast.makeText(getApplicationContext(), "UNABLE TO DOWNLOAD FILE", Toast.LENGTH_LONG).show();

                        ProgressBar pb_cc = (ProgressBar) findViewById(R.id.pb_cc);
                        pb_cc.setVisibility(View.INVISIBLE);

                        RoundedImageView btnPlay = (RoundedImageView) findViewById(R.id.btnPlay);
                        Drawable playImg = getResources().getDrawable(R.drawable.play);
                        btnPlay.setImageDrawable(playImg);
                        isPlaying = false;

                        e.printStackTrace();
                    }
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                Toast.makeText(getApplicationContext(), "UNABLE TO DOWNLOAD FILE", Toast.LENGTH_LONG).show();

                ProgressBar pb_cc = (ProgressBar) findViewById(R.id.pb_cc);
                pb_cc.setVisibility(View.INVISIBLE);

                RoundedImageView btnPlay = (RoundedImageView) findViewById(R.id.btnPlay);
                Drawable playImg = getResources().getDrawable(R.drawable.play);
                btnPlay.setImageDrawable(playImg);
                isPlaying = false;

                error.printStackTrace();
            }
        }, null);
        // The tag lets the stop tap and onPause remove this download through
        // mRequestQueue.cancelAll.
        request.setTag("REQ_PREVIEW");
        mRequestQueue.add(request);
    }

    public boolean fileExistance(String fileName) {
        // Resolves the name in the same private files directory that openFileOutput writes to, so
        // a file saved by downloadPreview is found here.
        File file = getFileStreamPath(fileName);
        return file.exists();
    }

    /**
     * Plays a saved preview from private storage and stores the new player in mp so stop and
     * onPause can reach it. The spinner is hidden first, because the file is already local.
     */
    public void playPreview(String fileName) {
        ProgressBar pb_cc = (ProgressBar) findViewById(R.id.pb_cc);
        pb_cc.setVisibility(View.INVISIBLE);

        mp = new MediaPlayer();
        File file = getFileStreamPath(fileName);
        try {
            mp.setDataSource(file.getPath());
            // prepare is synchronous, so the file is opened and decoded before start is called.
            // Any exception here is only logged.
            mp.prepare();
            mp.start();

            mp.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
                @Override
                public void onCompletion(MediaPlayer mPlayer) {
                    // On natural completion the player is released and the UI returns to idle. The
                    // next tap starts again from the saved file without downloading.
                    if (mp != null) {
                        mp.release();
                    }
                    mp = null;

                    ProgressBar pb_cc = (ProgressBar) findViewById(R.id.pb_cc);
                    pb_cc.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getApplicationContext(), android.R.color.white), android.graphics.PorterDuff.Mode.SRC_ATOP);
                    pb_cc.setVisibility(View.INVISIBLE);

                    RoundedImageView btnPlay = (RoundedImageView) findViewById(R.id.btnPlay);
                    Drawable playImg = getResources().getDrawable(R.drawable.play);
                    btnPlay.setImageDrawable(playImg);
                    isPlaying = false;
                }
            });
        }
        catch (Exception exc) {
            exc.printStackTrace();
        }
    }
}
