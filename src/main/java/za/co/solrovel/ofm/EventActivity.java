/*
 * Shows one event passed in through intent extras: a header image, heading, venue and an HTML body
 * in a web view. onCreate postpones the shared-element enter transition, fills the views once the
 * image request answers (or at once for the fixed heading), then starts it. When the transition
 * ends, the listener reveals the web view and venue. loadHTML normalises embedded sizes, wraps the
 * body in a page and sends outside links to other apps, and Back and Up hide the views before the
 * return transition.
 */
package za.co.solrovel.ofm;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.transition.Transition;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.NetworkImageView;

public class EventActivity extends AppCompatActivity {

    /**
     * True until the first shared-element transition ends, so the web view and venue are revealed
     * after the enter animation only.
     */
    boolean enter = true;

    /**
     * Set by the transition listener, loadHTML and the Back and Up handlers; onBackPressed treats
     * null as nothing to tear down.
     */
    WebView wvContent;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_event);
        setupToolbar();

        Intent intent = getIntent();

        // Each extra is null if the caller did not put it; heading is dereferenced below, so
        // callers must send it.
        final String image = intent.getStringExtra("image");
        final String heading = intent.getStringExtra("heading");
        final String date = intent.getStringExtra("date");
        final String venue = intent.getStringExtra("venue");
        final String content = intent.getStringExtra("content");

        // Holds the enter animation until content is placed; every branch below calls
        // startPostponedEnterTransition, and without that call the transition would not run.
        postponeEnterTransition();

        getWindow().getSharedElementEnterTransition().addListener(new Transition.TransitionListener() {
            @Override
            public void onTransitionStart(Transition transition) {

            }

            @Override
            public void onTransitionEnd(Transition transition) {
                // The return transition on finish also ends here, and by then enter is false, so
                // the views are not revealed again.
                if (enter) {
                    wvContent = (WebView) findViewById(R.id.wvContent);
                    wvContent.setVisibility(View.VISIBLE);
                    TextView lblVenue = (TextView) findViewById(R.id.lblVenue);
                    lblVenue.setVisibility(View.VISIBLE);
                }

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

        // The one fixed heading compared here skips the network image and HTML body and uses a
        // bundled drawable.
        if (!heading.equals("OFM Music Awards")) {
            ImageView imgImage = (ImageView) findViewById(R.id.imgImage);

            imgImage.setImageResource(R.drawable.image_placeholder);

            ImageLoader imageLoader = AppController.getInstance().getImageLoader();
            // The layout's view is a NetworkImageView, which clears a picture it has no address for.
            ((NetworkImageView) imgImage).setImageUrl(image, imageLoader);
            // A second request for the same URL; its callbacks fill the text views and body, so
            // they are set only after the image request answers.
            imageLoader.get(image, new ImageLoader.ImageListener() {
                @Override
                public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                    ImageView imgImage = (ImageView) findViewById(R.id.imgImage);

                    // Volley's ImageLoader can call back first with a null bitmap and arg1 true
                    // while the download is still pending, so the else branch may run before a
                    // second call that carries the bitmap.
                    if (response.getBitmap() != null) {
                        imgImage.setImageBitmap(response.getBitmap());

                        TextView lblHeading = (TextView) findViewById(R.id.lblHeading);
                        lblHeading.setText(heading);

                        TextView lblDate = (TextView) findViewById(R.id.lblDate);
                        lblDate.setText(date);

                        // The date text is set, yet the label is hidden here as in the other
                        // branches.
                        lblDate.setVisibility(View.GONE);

                        TextView lblVenue = (TextView) findViewById(R.id.lblVenue);
                        lblVenue.setText(venue);

                        // The body is loaded before the transition starts, though the web view
                        // stays hidden until onTransitionEnd.
                        loadHTML(content);

                        startPostponedEnterTransition();

                    } else {
                        imgImage.setImageResource(R.drawable.image_broken);

                        TextView lblHeading = (TextView) findViewById(R.id.lblHeading);
                        lblHeading.setText(heading);

                        TextView lblDate = (TextView) findViewById(R.id.lblDate);
                        lblDate.setText(date);

                        lblDate.setVisibility(View.GONE);

                        TextView lblVenue = (TextView) findViewById(R.id.lblVenue);
                        lblVenue.setText(venue);

                        loadHTML(content);

                        startPostponedEnterTransition();
                    }
                }

                @Override
                public void onErrorResponse(VolleyError error) {
                    ImageView imgImage = (ImageView) findViewById(R.id.imgImage);
                    imgImage.setImageResource(R.drawable.image_broken);

                    TextView lblHeading = (TextView) findViewById(R.id.lblHeading);
                    lblHeading.setText(heading);

                    TextView lblDate = (TextView) findViewById(R.id.lblDate);
                    lblDate.setText(date);

                    lblDate.setVisibility(View.GONE);

                    TextView lblVenue = (TextView) findViewById(R.id.lblVenue);
                    lblVenue.setText(venue);

                    loadHTML(content);

                    startPostponedEnterTransition();
                }
            });
        } else {
            NetworkImageView imgImage = (NetworkImageView) findViewById(R.id.imgImage);

            // Shown because no URL is set on this view; no HTML is loaded in this branch.
            imgImage.setDefaultImageResId(R.drawable.oma);

            TextView lblHeading = (TextView) findViewById(R.id.lblHeading);
            lblHeading.setText(heading);

            TextView lblDate = (TextView) findViewById(R.id.lblDate);
            lblDate.setText(date);

            lblDate.setVisibility(View.GONE);

            TextView lblVenue = (TextView) findViewById(R.id.lblVenue);
            lblVenue.setVisibility(View.GONE);

            startPostponedEnterTransition();
        }
    }

    /**
     * Strips fixed sizes from embedded elements so they fit the screen width, then renders the
     * body as a page. For example, <iframe width="640" height="360"> becomes <iframe width=""
     * height="">.
     */
    private void loadHTML(String html) {
        html = html.replace("width=\"100%\"", "width=\"\"");
        html = html.replace("height=\"100%\"", "height=\"\"");

        // The same 100% sizes when the content carries backslash-escaped quotes, as in
        // width=\"100%\".
        html = html.replace("width=\\\"100%\\\"", "width=\\\"\\\"");
        html = html.replace("height=\\\"100%\\\"", "height=\\\"\\\"");

        html = html.replace("width=\"640\"", "width=\"\"");
        html = html.replace("height=\"360\"", "height=\"\"");

        // An inline pixel width such as style="width: 500px;" becomes width='100%'; only that
        // exact spacing and single property match.
        html = html.replaceAll("style=\"width: (\\d+)px;\"", "width='100%'");

        wvContent = (WebView) findViewById(R.id.wvContent);
        WebSettings webSettings = wvContent.getSettings();
        webSettings.setDefaultTextEncodingName("utf-8");
        webSettings.setJavaScriptEnabled(true);

        String header = "<html><head><style>" +
                "body{margin:0;padding:0;font-size:14;}" +
                "</style></head><body>";

        String footer = " </body></html>";

        // Body margins are zeroed and the content sits in one justified paragraph.
        final String htmlContent = header + "<p align=\"justify\">" + html + "</p>" + footer;

        wvContent.setWebChromeClient(new WebChromeClient());

        wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
        wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        wvContent.setWebViewClient(new WebViewClient() {

            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing android_asset load inside the view; returning false lets the web
                // view continue.
                if (url.contains("android_asset")) {
                    return false;
                }

                // Links outside the bundled assets open in an external app
                Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));

                startActivity(intent);

                // Returning true cancels the load in this view, since the external app now handles
                // it.
                return true;
            }

            @Override
            public void onPageFinished(WebView view, String url) {
            }
        });

        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));
        // The https base gives the page a web origin, so relative URLs in the body resolve against
        // it.
        wvContent.loadDataWithBaseURL("https://www.youtube.com", htmlContent, "text/html", "utf-8", null);
    }

    @Override
    public void onBackPressed() {
        // Tears the view down first, then hides the layout's web view and venue so they do not
        // show during the return transition.
        if (wvContent != null) {
            wvContent.stopLoading();
            wvContent.removeAllViews();
            wvContent.destroy();
            wvContent = null;

            TextView lblVenue = (TextView) findViewById(R.id.lblVenue);
            lblVenue.setVisibility(View.INVISIBLE);

            wvContent = (WebView) findViewById(R.id.wvContent);
            wvContent.setVisibility(View.INVISIBLE);
        }

        supportFinishAfterTransition();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        switch (id) {
            // Up hides the same views as Back but leaves the web view undestroyed.
            case android.R.id.home:
                TextView lblVenue = (TextView) findViewById(R.id.lblVenue);
                lblVenue.setVisibility(View.INVISIBLE);

                wvContent = (WebView) findViewById(R.id.wvContent);
                wvContent.setVisibility(View.INVISIBLE);

                supportFinishAfterTransition();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    /**
     * Needs setContentView to have run so the toolbar is found; the support action bar exists only
     * after setSupportActionBar.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        toolbar.setElevation(2);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        actionBar.setTitle("Event");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
