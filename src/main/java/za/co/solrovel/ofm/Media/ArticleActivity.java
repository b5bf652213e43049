/*
 * Shows one news article in a WebView with its header image, heading and date, plus a horizontal
 * strip of more articles, and lets the user share the heading and image. The article fields come
 * either as intent extras or, when the heading extra is absent, from a JSON request by tid that is
 * parsed into an Article before the same display path runs. loadArticle waits on the image loader
 * callback, rewrites the body HTML, fills the WebView and then calls getArticles, which picks its
 * endpoint and parser from the skip and type extras. The loaded bitmap and the heading are kept in
 * fields so the share button can use them later, behind a storage permission flow that ends in
 * onRequestPermissionsResult. Back and Up both destroy the WebView before the activity finishes.
 */
package za.co.solrovel.ofm.Media;

import android.Manifest;
import android.content.ComponentName;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.provider.MediaStore;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.MenuItem;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;
import com.google.android.material.snackbar.Snackbar;
import com.google.firebase.analytics.FirebaseAnalytics;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;
import org.jsoup.Jsoup;
import org.jsoup.nodes.Document;
import org.jsoup.select.Elements;

import za.co.solrovel.ofm.Adapters.ArticleListDataAdapter;
import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

/**
 * Implements the permission result callback so the storage request made from the share flow comes
 * back to onRequestPermissionsResult below.
 */
public class ArticleActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback {

    /**
     * Assigned inside the image loader callbacks, so it stays null until the first one runs;
     * onBackPressed checks for that and sets it back to null after destroying the view.
     */
    WebView wvContent;
    /**
     * Offset from the "skip" extra, 0 when absent; getArticles appends it to the list URL, may
     * increment it, and passes it to the adapter.
     */
    int skip = 0;
    /**
     * Chooses the list endpoint and parser in getArticles: 0 top news, 1 local news, 2 the agri
     * endpoint; any other value keeps the top news URL.
     */
    int type = 0;
    /**
     * A one-element final array so the anonymous image callback can store the loaded bitmap for
     * the share button to read later; it stays null until a bitmap arrives.
     */
    final Bitmap[] bitmap = {null};

    /**
     * Request code passed to requestPermissions and matched in onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_ACCESS = 0;
    /**
     * Set only from the heading extra in onCreate, and used in the share text and chooser title.
     */
    String shareHeading = "";


    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_article);



        RelativeLayout relativeLayout = (RelativeLayout)findViewById(R.id.relProgressLayout);


        // Hidden by default and shown again below only when the article has to be fetched.
        relativeLayout.setVisibility(View.GONE);
        setupToolbar();

        final Intent intent = getIntent();

        final String tid = intent.getStringExtra("tid");


        String image = intent.getStringExtra("image");
        String heading = intent.getStringExtra("heading");
        shareHeading = heading;
        String date = intent.getStringExtra("date");
        // Wrapped in a one-element array because loadArticle's callbacks rewrite the body in
        // place.
        String[] content = {intent.getStringExtra("content")};
        String teaser = intent.getStringExtra("teaser");
        // Missing int extras default to 0, which for type means top news.
        skip = intent.getIntExtra("skip", 0);
        type = intent.getIntExtra("type",0);

        // A missing heading extra means only a tid was passed, so the article is downloaded first
        // with the progress layout shown; getArticle then calls loadArticle and logs its own
        // analytics event.
        if(heading == null) {
            relativeLayout.setVisibility(View.VISIBLE);
            getArticle(tid);
        }
        else
        {
            loadArticle(image, heading, date, content,teaser);

            // Logs a select_content analytics event with the tid and heading, using content type
            // "article" for articles passed in as extras.
            Bundle bundle = new Bundle();
            bundle.putString(FirebaseAnalytics.Param.ITEM_ID, tid);
            bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, heading);
            bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "article");
            AppController.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);
        }
    }

    /**
     * Renders the article: it starts the header image request and fills every view inside that
     * request's callbacks, then wires the share button and hides the progress layout at once,
     * before the image has arrived. content[0] must be non-null, since every callback branch calls
     * replace on it.
     */
    private void loadArticle(final String imageUrl, final String heading, final String date,
                             final String[] content, final  String teaser)
    {
        // Holds the activity's enter transition until the image callback has filled the views; the
        // calls to startPostponedEnterTransition below release it.
        postponeEnterTransition();
        ImageView imgImage = (ImageView) findViewById(R.id.imgImage);
        imgImage.setImageResource(R.drawable.image_placeholder);


        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        // Volley's ImageLoader can call onResponse first with a null bitmap on a cache miss and
        // then again once the image arrives, so both branches below may run for one article, each
        // rewriting content[0] and calling getArticles.
        imageLoader.get(imageUrl, new ImageLoader.ImageListener()
        {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
            {
                ImageView imgImage = (ImageView) findViewById(R.id.imgImage);
                if (response.getBitmap() != null)
                {
                    // Kept for the share button, which then shares the image along with the text.
                    bitmap[0] = response.getBitmap();
                    imgImage.setImageBitmap(response.getBitmap());

                    TextView lblHeading = (TextView) findViewById(R.id.lblHeading);
                    TextView lblDate = (TextView) findViewById(R.id.lblDate);
                    lblHeading.setText(heading);
                    lblDate.setText(date);

                    // Drop fixed sizes so embedded media fits the screen
                    content[0] = content[0].replace("width=\"100%\"","width=\"\"");
                    content[0] = content[0].replace("height=\"100%\"","height=\"\"");

                    // Same rewrite for attribute quotes escaped with a backslash in the stored
                    // text, e.g. width=\"100%\" becomes width=\"\".
                    content[0] = content[0].replace("width=\\\"100%\\\"","width=\\\"\\\"");
                    content[0] = content[0].replace("height=\\\"100%\\\"","height=\\\"\\\"");

                    // Also clears this fixed 640 by 360 size, e.g. width="640" becomes width="".
                    content[0] = content[0].replace("width=\"640\"","width=\"\"");
                    content[0] = content[0].replace("height=\"360\"","height=\"\"");

                    // Turns an inline pixel width into a full-width attribute, e.g. style="width:
                    // 560px;" becomes width='100%'; the captured number is dropped.
                    content[0] = content[0].replaceAll("style=\"width: (\\d+)px;\"", "width='100%'");



                    Log.d("ARTICLE",content[0]);


                    wvContent = (WebView) findViewById(R.id.wvContent);
                    final WebSettings webSettings = wvContent.getSettings();
                    webSettings.setDefaultTextEncodingName("utf-8");


                    webSettings.setJavaScriptEnabled(true);
                    // Teaser and body share one justified paragraph, with zero margin and padding
                    // on the body.
                    String text = "<html><head>"
                            + "<style>body{margin:0;padding:0;font-size:14;}</style>"
                            + "</head>"
                            + "<body><p align=\"justify\">"
                            + teaser
                            + content[0]+"</p> </body></html>";

                    wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
                    // The second call replaces the first, leaving the plugin state at ON_DEMAND.
                    wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
                    wvContent.getSettings().setJavaScriptEnabled(true);

                    wvContent.setWebViewClient(new WebViewClient()
                    {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url)
                        {
                            // Links whose URL contains android_asset stay in the WebView; any
                            // other link is handed to an external app through ACTION_VIEW and the
                            // WebView does not load it.
                            if (url.contains("android_asset")) {
                                return false;
                            }
                            else
                            {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                                return true;

                            }
                        }
                    });


                    wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));

                    // String.replace takes its first argument literally, not as a pattern, so this
                    // removes only that exact text; the iframe filtering is done with Jsoup below.
                    Document doc = Jsoup.parse(text.replace("<iframe src=\"https://www.facebook.com/plugins\\*>*<//iframe>", ""));
                    Elements iframeElem = doc.select("iframe");

                    // Elements.attr returns the src of the first iframe that has one, and when it
                    // contains this plugin URL, remove() drops every iframe in the selection, not
                    // only that one.
                    if(iframeElem.attr("src").contains("https://www.facebook.com/plugins")){
                        iframeElem.remove();
                    }

                    // Jsoup serialises the whole parsed document, so newHTML is a complete html
                    // page.
                    String newHTML = doc.html();


                    // Loaded with a fixed https base URL so relative and embedded references
                    // resolve against that origin; the null history URL adds no back entry.
                    wvContent.loadDataWithBaseURL("https://www.youtube.com", newHTML, "text/html" , "utf-8", null);

                    // The more-articles request starts only once the body has been handed to the
                    // WebView.
                    getArticles();
                    startPostponedEnterTransition();
                }
                else
                {

                    // Null-bitmap branch: the placeholder stays and bitmap[0] is not touched, so
                    // sharing sends text only unless an earlier call stored a bitmap.
                    imgImage.setImageResource(R.drawable.image_placeholder);

                    TextView lblHeading = (TextView) findViewById(R.id.lblHeading);
                    TextView lblDate = (TextView) findViewById(R.id.lblDate);
                    lblHeading.setText(heading);
                    lblDate.setText(date);


                    content[0] = content[0].replace("width=\"100%\"","width=\"\"");
                    content[0] = content[0].replace("height=\"100%\"","height=\"\"");

                    content[0] = content[0].replace("width=\\\"100%\\\"","width=\\\"\\\"");
                    content[0] = content[0].replace("height=\\\"100%\\\"","height=\\\"\\\"");

                    content[0] = content[0].replace("width=\"640\"","width=\"\"");
                    content[0] = content[0].replace("height=\"360\"","height=\"\"");

                    content[0] = content[0].replaceAll("style=\"width: (\\d+)px;\"", "width='100%'");



                    Log.d("ARTICLE",content[0]);

                    wvContent = (WebView) findViewById(R.id.wvContent);
                    WebSettings webSettings = wvContent.getSettings();
                    webSettings.setDefaultTextEncodingName("utf-8");


                    webSettings.setJavaScriptEnabled(true);
                    String text = "<html><head>"
                            + "<style>body{margin:0;padding:0;font-size:14;}</style>"
                            + "</head>"
                            + "<body><p align=\"justify\">"
                            + teaser
                            + content[0]+"</p> </body></html>";

                    // Unlike the bitmap branch, this one installs a WebChromeClient and loads text
                    // directly, without the Jsoup iframe step.
                    wvContent.setWebChromeClient(new WebChromeClient());
                    wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
                    wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

                    wvContent.setWebViewClient(new WebViewClient() {
                        @Override
                        public boolean shouldOverrideUrlLoading(WebView view, String url) {
                            if (url.contains("android_asset")) {
                                return false;
                            } else {
                                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                                startActivity(i);
                                return true;

                            }
                        }
                    });
                    wvContent.getSettings().setJavaScriptEnabled(true);
                    wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));


                    wvContent.loadDataWithBaseURL("https://www.youtube.com", text, "text/html" , "utf-8", null);



                    getArticles();
                }
            }

            @Override
            public void onErrorResponse(VolleyError error)
            {
                ImageView imgImage = (ImageView) findViewById(R.id.imgImage);
                // The error path shows the broken-image drawable but still renders the heading,
                // date and body, so a failed image never blocks the article.
                imgImage.setImageResource(R.drawable.image_broken);

                TextView lblHeading = (TextView) findViewById(R.id.lblHeading);
                TextView lblDate = (TextView) findViewById(R.id.lblDate);
                lblHeading.setText(heading);
                lblDate.setText(date);


                content[0] = content[0].replace("width=\"100%\"","width=\"\"");
                content[0] = content[0].replace("height=\"100%\"","height=\"\"");

                content[0] = content[0].replace("width=\\\"100%\\\"","width=\\\"\\\"");
                content[0] = content[0].replace("height=\\\"100%\\\"","height=\\\"\\\"");

                content[0] = content[0].replace("width=\"640\"","width=\"\"");
                content[0] = content[0].replace("height=\"360\"","height=\"\"");

                content[0] = content[0].replaceAll("style=\"width: (\\d+)px;\"", "width='100%'");



                Log.d("ARTICLE",content[0]);

                wvContent = (WebView) findViewById(R.id.wvContent);
                WebSettings webSettings = wvContent.getSettings();
                webSettings.setDefaultTextEncodingName("utf-8");


                webSettings.setJavaScriptEnabled(true);


                String text = "<html><head>"
                        + "<style>body{margin:0;padding:0;font-size:14;}</style>"
                        + "</head>"
                        + "<body><p align=\"justify\">"
                        + teaser
                        + content[0]+"</p> </body></html>";

                wvContent.setWebChromeClient(new WebChromeClient());
                wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
                wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

                wvContent.setWebViewClient(new WebViewClient() {
                    @Override
                    public boolean shouldOverrideUrlLoading(WebView view, String url) {
                        if (url.contains("android_asset")) {
                            return false;
                        } else {
                            Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                            startActivity(i);
                            return true;

                        }
                    }
                });
                wvContent.getSettings().setJavaScriptEnabled(true);
                wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));


                wvContent.loadDataWithBaseURL("https://www.youtube.com", text, "text/html" , "utf-8", null);

                getArticles();
                // Releases the enter transition held at the start of loadArticle.
                startPostponedEnterTransition();
            }
        });

        // The listener reads bitmap[0] and shareHeading at click time, so it shares whatever the
        // image callbacks have stored by then.
        final AppCompatButton btnShare = (AppCompatButton) findViewById(R.id.btnAction1);
        btnShare.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Sharing goes ahead only when both storage permissions are granted; otherwise the
                // user is shown why and asked.
                if(ContextCompat.checkSelfPermission(ArticleActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && ContextCompat.checkSelfPermission(ArticleActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED){

                    // Logs an action_touch analytics event before building the share intent.
                    Bundle bundle = new Bundle();
                    bundle.putString("action_id", "touch_share_article");
                    bundle.putString("action_title", "Share Article");
                    AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);

                    // With no bitmap stored, only the heading and the store links are sent, as
                    // plain text.
                    if (bitmap[0] == null) {
                        Log.d("OFM SHARE GETBITMAP", "Bitmap data source returned success, but bitmap null.");


                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, shareHeading + "\n\nShared via OFM Android Application. Get the OFM App on \n\nGoogle Play: " + "https://play.google.com/store/apps/details?id=za.co.solrovel.ofm&hl=en_US" + "\nor\nApp Store: " + "https://itunes.apple.com/za/app/ofm/id1098172140?mt=8");
                        share.setType("text/plain");


                        Intent chooser = Intent.createChooser(share, "Share " + shareHeading + " via..");
                        ArrayList<ComponentName> exceptedShareActivities = new ArrayList<>();

                        // Targets are found by querying the share intent itself, not the chooser,
                        // and each activity whose lowercased package name contains the checked
                        // word goes into EXTRA_EXCLUDE_COMPONENTS so the chooser hides it.
                        PackageManager pm = getPackageManager();
                        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);

                        for (ResolveInfo app : activityList) {
                            String packageName = app.activityInfo.packageName;
                            // leave Facebook out of the share targets
                            if (packageName.toLowerCase().contains("facebook")) {
                                ComponentName name = new ComponentName(packageName, app.activityInfo.name);
                                exceptedShareActivities.add(name);
                            }

                        }

                        // Converted to an array because EXTRA_EXCLUDE_COMPONENTS takes
                        // ComponentName[]; an empty array excludes nothing.
                        ComponentName[] blacklist = new ComponentName[exceptedShareActivities.size()];
                        exceptedShareActivities.toArray(blacklist);
                        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, blacklist);


                        startActivity(chooser);
                    } else {
                        Intent share = new Intent();
                        share.setAction(Intent.ACTION_SEND);
                        share.putExtra(Intent.EXTRA_TEXT, shareHeading + "\n\nShared via OFM Android Application. Get the OFM App on \n\nGoogle Play: " + "https://play.google.com/store/apps/details?id=za.co.solrovel.ofm&hl=en_US" + "\nor\nApp Store: " + "https://itunes.apple.com/za/app/ofm/id1098172140?mt=8");
                        // When the insert fails, null comes back and only the text is shared.
                        String imagePath = MediaStore.Images.Media.insertImage(ArticleActivity.this.getContentResolver(), bitmap[0], "",null);
                        // insertImage writes the bitmap into the shared image store and returns
                        // its content URI as a string, which is attached as EXTRA_STREAM.
                        if (imagePath != null) share.putExtra(Intent.EXTRA_STREAM, Uri.parse(imagePath));
                        // The MIME type is set before queryIntentActivities below, so the targets
                        // found are those that accept this type.
                        share.setType(imagePath != null ? "image/*" : "text/plain");




                        Intent chooser = Intent.createChooser(share, "Share " + shareHeading + " via..");
                        ArrayList<ComponentName> exceptedShareActivities = new ArrayList<>();

                        PackageManager pm = getPackageManager();
                        List<ResolveInfo> activityList = pm.queryIntentActivities(share, 0);

                        for (ResolveInfo app : activityList) {
                            String packageName = app.activityInfo.packageName;
                            // leave Facebook out of the share targets
                            if (packageName.toLowerCase().contains("facebook")) {
                                ComponentName name = new ComponentName(packageName, app.activityInfo.name);
                                exceptedShareActivities.add(name);
                            }

                        }

                        ComponentName[] blacklist = new ComponentName[exceptedShareActivities.size()];
                        exceptedShareActivities.toArray(blacklist);
                        chooser.putExtra(Intent.EXTRA_EXCLUDE_COMPONENTS, blacklist);


                        startActivity(chooser);
                    }

                } else if (ActivityCompat.checkSelfPermission(ArticleActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED && ActivityCompat.checkSelfPermission(ArticleActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE)
                        == PackageManager.PERMISSION_GRANTED){
                    // Permission has already been granted
                    requestPermission();
                }else {
                    // Permission is missing and must be requested.
                    showStoragePermissionSnackbar();
                }
            }
        });

        // Runs right after the image request starts, so even on the fetched path the progress
        // layout goes away as soon as loadArticle is called.
        RelativeLayout relativeLayout2 = (RelativeLayout)findViewById(R.id.relProgressLayout);

        relativeLayout2.setVisibility(View.GONE);
    }

    /**
     * Stays on screen until the user taps OK, which starts the permission request.
     */
    public void showStoragePermissionSnackbar() {

        Snackbar snackbar = Snackbar.make((FrameLayout) findViewById(R.id.frame), "Sharing requires permission to access device storage.", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Request storage permission
                        requestPermission();
                    }
                });

        // White background with primary-coloured text, the same styling as the result snackbars
        // below.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this , android.R.color.white));
        ((TextView)(snackbar.getView().findViewById(R.id.snackbar_text))).setTextColor(ContextCompat.getColor(this , R.color.colorPrimary));


        snackbar.show();
    }

    /**
     * Asks for read and write in one request, so onRequestPermissionsResult receives two results
     * in that order.
     */
    public void requestPermission(){
        ActivityCompat.requestPermissions(ArticleActivity.this, new String[]{Manifest.permission.READ_EXTERNAL_STORAGE,Manifest.permission.WRITE_EXTERNAL_STORAGE},REQUEST_READ_ACCESS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        // Results for any other request code are passed to the superclass.
        if (requestCode == REQUEST_READ_ACCESS) {
            // Both entries must be granted; an empty array, as delivered when the request is
            // interrupted, counts as a denial. Granting only shows a message, and the user has to
            // tap share again.
            if (grantResults.length == 2 &&  grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED) {

                Snackbar snackbar = Snackbar.make((FrameLayout) findViewById(R.id.frame), "Read/Write external storage permission granted. You can now share content.", Snackbar.LENGTH_SHORT);

                snackbar.getView().setBackgroundColor(ContextCompat.getColor(this , android.R.color.white));
                ((TextView)(snackbar.getView().findViewById(R.id.snackbar_text))).setTextColor(ContextCompat.getColor(this , R.color.colorPrimary));
                snackbar.show();



            } else {
                // Permission request was denied.
                Snackbar snackbar = Snackbar.make((FrameLayout) findViewById(R.id.frame), "Permissions were not granted.", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(this , android.R.color.white));
                ((TextView)(snackbar.getView().findViewById(R.id.snackbar_text))).setTextColor(ContextCompat.getColor(this , R.color.colorPrimary));
                snackbar.show();
            }

        }
        else
        {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Fetches one article as JSON by appending tid to the api_get_article base URL, parses it and
     * hands it to loadArticle. A parse failure and a network error show the same error text, with
     * a retry button that calls this method again with the same tid.
     */
    private void getArticle(final String tid) {
        String url = getResources().getString(R.string.api_get_article) + tid;

        JsonObjectRequest jsonObjectRequest = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {
                try {

                    final Article article = parseArticle(response);
                    // Wrapped in an array to match loadArticle's in-place rewrite of the body.
                    final String[] content = {article.getContent()};
                    loadArticle(article.getImage(), article.getHeading(), article.getDate(), content,
                            article.getTeaser());

                    Bundle bundle = new Bundle();
                    bundle.putString(FirebaseAnalytics.Param.ITEM_ID, tid);
                    bundle.putString(FirebaseAnalytics.Param.ITEM_NAME, article.getHeading());
                    // Content type "notification_article" tells fetched articles apart from those
                    // passed in as extras.
                    bundle.putString(FirebaseAnalytics.Param.CONTENT_TYPE, "notification_article");
                    AppController.getInstance().getFirebaseAnalytics().logEvent(FirebaseAnalytics.Event.SELECT_CONTENT, bundle);

                } catch (JSONException e) {
                    e.printStackTrace();

                    final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbLoading_content);
                    final TextView lblError = (TextView) findViewById(R.id.lblError);
                    final Button btnRetry = (Button) findViewById(R.id.btnRetry);

                    progressBar.setVisibility(View.GONE);
                    lblError.setText("Whoops, something went wrong.");
                    lblError.setVisibility(View.VISIBLE);
                    btnRetry.setVisibility(View.VISIBLE);
                    // Each failure sets a new click listener in place of the last one; retry
                    // brings back the spinner and hides the error before requesting again.
                    btnRetry.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            progressBar.setVisibility(View.VISIBLE);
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

                final ProgressBar progressBar = (ProgressBar) findViewById(R.id.pbLoading_content);
                final TextView lblError = (TextView) findViewById(R.id.lblError);
                final Button btnRetry = (Button) findViewById(R.id.btnRetry);

                progressBar.setVisibility(View.GONE);
                lblError.setText("Whoops, something went wrong.");
                lblError.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.VISIBLE);
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        progressBar.setVisibility(View.VISIBLE);
                        lblError.setVisibility(View.GONE);
                        btnRetry.setVisibility(View.GONE);
                        getArticle(tid);
                    }
                });
            }
        });
        // A 20 second timeout per attempt, with Volley's default retry count and backoff
        // multiplier.
        jsonObjectRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Queued through the app-wide request queue under the "json_article" tag.
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "json_article");

    }

    /**
     * Loads the horizontal more-news strip for the current type and skip: builds the URL, parses
     * the array and binds a new adapter. Only the image callbacks in loadArticle call it.
     */
    final void getArticles() {

        final ProgressBar pbLoading = (ProgressBar) findViewById(R.id.pbLoading);

        // An offset of 10 or more is raised by one every time this runs, e.g. skip 10 requests
        // 11/5; since skip is a field, a second call in the same activity raises it again.
        if(skip >= 10)
        {

            skip++;
        }


        // Default URL, kept when type is outside 0 to 2. Example: type 1 with skip 3 gives the
        // api_localnews_10 string followed by 3/5.
        String url = getResources().getString(R.string.api_topnews_10)+ skip + "/5";
        if(type == 0)
        {
            url = getResources().getString(R.string.api_topnews_10)+ skip + "/5";

        }
        else if(type == 1)
        {
            url = getResources().getString(R.string.api_localnews_10)+ skip + "/5";

        }
        else if(type == 2)
        {
            url = getResources().getString(R.string.api_agrinews) + skip + "/5";
        }


        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    ArrayList<Article> articles;

                    // Top-news items carry a "thumbnail" key and the other feeds
                    // "articleThumbnail", hence two parsers; every type other than 0 uses parse.
                    if(type == 0)
                        articles = parseTopNews(response);
                    else
                        articles = parse(response);


                    RecyclerView rv = (RecyclerView) findViewById(R.id.recycler_more);
                    rv.setHasFixedSize(true);
                    final ArticleListDataAdapter adapter = new ArticleListDataAdapter(articles);
                    // The adapter receives skip after any increment above.
                    adapter.skipValue = skip;
                    final LinearLayoutManager layoutManager;

                    layoutManager = new LinearLayoutManager(ArticleActivity.this.getApplicationContext(), LinearLayoutManager.HORIZONTAL, false);



                    rv.setLayoutManager(layoutManager);
                    rv.setAdapter(adapter);
                    // Stops the list from taking part in nested scrolling with its scrolling
                    // parent.
                    rv.setNestedScrollingEnabled(false);

                    pbLoading.setVisibility(View.GONE);
                    rv.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    // A parse failure is only logged; the spinner stays visible and the list stays
                    // hidden.
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // A network error hides the whole more-news section instead of offering a retry.
                pbLoading.setVisibility(View.GONE);

                RelativeLayout relMoreNews = (RelativeLayout) findViewById(R.id.relMoreNews);
                relMoreNews.setVisibility(View.GONE);
            }
        });
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "l_json_array");

    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onBackPressed() {
        // A destroyed WebView must not be used again, so it is stopped, emptied, destroyed and
        // then nulled, which lets a repeated call skip this block.
        if (wvContent != null) {
            wvContent.stopLoading();
            wvContent.removeAllViews();
            wvContent.destroy();
            wvContent = null;
        }

        super.onBackPressed();
        // Finishes the activity after running the reverse shared-element transition when one is
        // set up.
        supportFinishAfterTransition();
    }

    private void setupToolbar() {
        // Must run after setContentView because it looks up the toolbar in the inflated layout.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        // Comes before getSupportActionBar so the action bar returned below is this toolbar.
        setSupportActionBar(toolbar);
        // The value is in pixels, not dp.
        toolbar.setElevation(2);

        final ActionBar ab = getSupportActionBar();
        ab.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        ab.setTitle("News");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    /**
     * Turns a top-news JSON array into Articles. Every field is read with getInt, getString or
     * getJSONArray, so one missing key throws JSONException and the whole list is lost to the
     * caller's catch. Each podcast entry needs heading, podcast and iono strings, and the date
     * becomes relative text through getTimeDiff.
     */
    private ArrayList<Article> parseTopNews(JSONArray arr) throws JSONException {
        ArrayList<Article> newFound = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            JSONArray podcasts = obj.getJSONArray("podCasts");
            ArrayList<Podcast> podcastArray = new ArrayList<>();
            for (int x = 0; x < podcasts.length(); x++) {
                JSONObject podcast = podcasts.getJSONObject(x);
                podcastArray.add(new Podcast(podcast.getString("heading"), podcast.getString("podcast"), podcast.getString("iono")));
            }
            newFound.add(new Article(
                    obj.getInt("TID"),
                    obj.getString("heading")
                    , obj.getString("teaser")
                    , obj.getString("content")
                    , getTimeDiff(obj.getString("startdate"))
                    , obj.getString("articleImage")
                    , obj.getString("thumbnail")
                    , podcastArray));

        }
        return newFound;
    }

    /**
     * Converts a server timestamp into relative text, trying day/month/year with slashes first and
     * then year-month-day with dashes; both formats require hours, minutes and seconds.
     */
    private String getTimeDiff(String startDate) {
        Date now = new Date(System.currentTimeMillis());

        Date date = null;

        // A single M still parses a month written with one or two digits.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");

        try
        {
            // A parse failure is logged and leaves date null, which makes the second format run.
            date = formatter.parse(startDate);
        }
        catch (ParseException e)
        {
            e.printStackTrace();
        }

        if(date == null)
        {

            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try
            {
                date = formatter.parse(startDate);
            }
            catch (ParseException e)
            {
                e.printStackTrace();
            }

        }



        // A date in neither form leaves the label empty.
        if (date == null) return "";
        // getTime gives epoch milliseconds, the unit getRelativeTimeSpanString expects.
        long diffSeconds = date.getTime();
        // A minimum resolution of 0 allows spans down to seconds; a timestamp 90 seconds old gives
        // "1 minute ago".
        CharSequence relativeDate = DateUtils.getRelativeTimeSpanString(diffSeconds, now.getTime(), 0);
        return relativeDate.toString();
    }
    /**
     * Same as parseTopNews except that the thumbnail comes from "articleThumbnail".
     */
    private ArrayList<Article> parse(JSONArray arr) throws JSONException {
        ArrayList<Article> newFound = new ArrayList<>();
        for (int i = 0; i < arr.length(); i++) {
            JSONObject obj = arr.getJSONObject(i);
            JSONArray podcasts = obj.getJSONArray("podCasts");
            ArrayList<Podcast> podcastArray = new ArrayList<>();
            for (int x = 0; x < podcasts.length(); x++) {
                JSONObject podcast = podcasts.getJSONObject(x);
                podcastArray.add(new Podcast(podcast.getString("heading"), podcast.getString("podcast"), podcast.getString("iono")));
            }
            newFound.add(new Article(
                    obj.getInt("TID"),
                    obj.getString("heading")
                    , obj.getString("teaser")
                    , obj.getString("content")
                    , getTimeDiff(obj.getString("startdate"))
                    , obj.getString("articleImage")
                    , obj.getString("articleThumbnail")
                    , podcastArray));

        }
        return newFound;
    }

    /**
     * Parses one article. Unlike the list parsers, a missing or malformed podCasts array is
     * tolerated: the exception is swallowed and any podcasts read before it are kept, so the list
     * may be empty. All other fields are still required and throw to getArticle's catch.
     */
    private Article parseArticle(JSONObject obj) throws JSONException {
        ArrayList<Podcast> podcastArray = new ArrayList<>();
        try {
            JSONArray podcasts = obj.getJSONArray("podCasts");
            for (int x = 0; x < podcasts.length(); x++) {
                JSONObject podcast = podcasts.getJSONObject(x);
                podcastArray.add(new Podcast(podcast.getString("heading"), podcast.getString("podcast"), podcast.getString("iono")));
            }
        } catch (JSONException j) {
        }

        return new Article(
                obj.getInt("TID"),
                obj.getString("heading")
                , obj.getString("teaser")
                , obj.getString("content")
                , getTimeDiff(obj.getString("startdate"))
                , obj.getString("articleImage")
                , obj.getString("articleThumbnail")
                , podcastArray);

    }

}
