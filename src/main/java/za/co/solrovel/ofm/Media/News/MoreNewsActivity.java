/*
 * Shows a paged, pull-to-refresh list of news articles handed over in the launching intent, and
 * fetches more pages from a URL that also comes in the intent. onCreate fills the adapter with the
 * intent's articles and then wires two Volley requests. Scrolling to the end asks for the next ten
 * items after those shown, and swiping down asks for the first ten and replaces the list. Each
 * JSON response goes through parse or parseTopNews, chosen by the toolbar title, and both turn
 * post dates into relative labels through getTimeDiff. The two requests share one queue tag so
 * onDestroy can cancel them together, and the class also asks for storage read permission and
 * reports the outcome in snackbars.
 */
package za.co.solrovel.ofm.Media.News;

import android.Manifest;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.MenuItem;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.Media.Article;
import za.co.solrovel.ofm.Media.Podcast;
import za.co.solrovel.ofm.R;

/**
 * Needs three intent extras: "title" for the toolbar and the parser choice, "articles" as the
 * first page, and "url" as the prefix to which an offset and a page size are appended.
 */
public class MoreNewsActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, MoreNewsRecyclerAdapter.PermissionHost {

    // Storage Permissions variables
    private static final int REQUEST_READ_ACCESS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_morenews);

        // Get intent from calling class
        Intent intent = getIntent();
        // The title is also compared with "Top News" in both response handlers to pick the parser,
        // so it selects the JSON shape as well as the heading.
        final String strTitle = intent.getStringExtra("title");

        // Setup toolbar
        setupToolbar(strTitle);

        // Get recyclerview
        final RecyclerView recyclerView = findViewById(R.id.rvNews);

        // Set recyclerview dimensions
        recyclerView.setHasFixedSize(true);

        // Set layout manager
        LinearLayoutManager linearLayoutManager = new LinearLayoutManager(this);
        recyclerView.setLayoutManager(linearLayoutManager);

        // Set adapter
        MoreNewsRecyclerAdapter recyclerAdapter = new MoreNewsRecyclerAdapter(recyclerView);
        recyclerView.setAdapter(recyclerAdapter);

        // Populate list with news items
        final ArrayList<Article> articles = intent.getParcelableArrayListExtra("articles");
        // Both requests build their path by plain concatenation, so this URL must be one that
        // forms a valid path when an offset and "/10" are added to its end.
        final String strURL = intent.getStringExtra("url");

        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setItems(articles);
        // The load-more listener below edits this same articles list directly, adding and removing
        // a null placeholder, and reports those positions to the adapter.
        recyclerView.getAdapter().notifyDataSetChanged();

        // Load more listener
        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setOnLoadMoreListener(new MoreNewsRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // A null entry stands for the loading row at the end, and both response paths
                // remove it before they touch the new items.
                articles.add(null);
                // If the adapter counts this list, the count now includes the placeholder, so
                // count minus one is the number of real rows and becomes the offset. With 10
                // articles shown the count is 11 and the request ends in "10/10".
                recyclerView.getAdapter().notifyItemInserted(articles.size() - 1);

                // Set json array request string
                String strRequest = strURL + (recyclerView.getAdapter().getItemCount() - 1) + "/10";

                // Get Articles
                JsonArrayRequest req = new JsonArrayRequest(strRequest,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {

                                    // After the placeholder is removed, articles.size() equals its
                                    // old index, and that index is the position passed to
                                    // notifyItemRemoved.
                                    articles.remove(articles.size() - 1);
                                    recyclerView.getAdapter().notifyItemRemoved(articles.size());

                                    ArrayList<Article> nextArticles;
                                    // compareTo returns zero only for an exact, case-sensitive
                                    // match with "Top News"; any other title goes to parse.
                                    if(strTitle.compareTo("Top News") != 0)
                                        nextArticles = parse(response);
                                    else
                                        nextArticles = parseTopNews(response);

                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).addAll(nextArticles);
                                    // setLoaded is reached here or in the error listener, and it
                                    // is what lets the next scroll to the end ask for another
                                    // page.
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        VolleyLog.d("OFM MORENEWS", "Loade more Error: " + error.getMessage());

                        // Mirrors the success path: the placeholder is dropped, and its position
                        // is taken as the size after removal.
                        articles.remove(articles.size() - 1);
                        recyclerView.getAdapter().notifyItemRemoved(articles.size());
                        // Pages load again on the next scroll to the end.
                        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();
                    }
                });

                // Adding request to volley request queue
                AppController.getInstance().addToRequestQueue(req, "json_array_morenews");
            }
        });

        // Hide Load progress
        RelativeLayout progressBar = findViewById(R.id.relProgressLayout);
        progressBar.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Setup Swipe container
        final SwipeRefreshLayout swipeContainer = findViewById(R.id.swipeContainer);
        // The same colour is given for all four spinner steps, so the refresh indicator does not
        // cycle colours.
        swipeContainer.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);

        // Setup Refresh listener
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            // A refresh always asks for offset 0 and ten items, however many pages were loaded,
            // and its result replaces the whole list.
            @Override
            public void onRefresh() {

                // Set json array request string
                String strRequest = strURL + "0/10";

                // Get Articles
                JsonArrayRequest req = new JsonArrayRequest(strRequest,
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {

                                    // Parsing runs before clear, so a malformed response throws
                                    // before the current list is touched.
                                    ArrayList<Article> nextArticles;
                                    if(strTitle.compareTo("Top News") != 0)
                                        nextArticles = parse(response);
                                    else
                                        nextArticles = parseTopNews(response);

                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).clear();
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).addAll(nextArticles);

                                    // Stop refresh animation
                                    swipeContainer.setRefreshing(false);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {

                        // An error leaves the current list as it is; only the spinner is stopped.
                        VolleyLog.d("OFM MORENEWS", "Error: " + error.getMessage());

                        // Stop refresh animation
                        swipeContainer.setRefreshing(false);
                    }
                });

                // Adding request to volley request queue
                AppController.getInstance().addToRequestQueue(req, "json_array_morenews");
            }
        });

        // Setup slide-in animation
        overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            // The toolbar's back arrow arrives as android.R.id.home and closes this screen, which
            // returns to the caller.
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onPause() {
        super.onPause();

        // isFinishing tells a real exit apart from a pause such as switching apps, so the
        // slide-out plays only when the activity is leaving, mirroring the slide-in set in
        // onCreate.
        if (isFinishing()) {
            // Setup back navigation slide animation
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
        }
    }

    @Override
    public void onDestroy() {
        // The load-more and refresh requests both use the tag "json_array_morenews", so one
        // cancelAll call stops either of them from answering into a destroyed activity.
        super.onDestroy();

        // Cancel pending volley requests
        if (AppController.getInstance().getRequestQueue() != null)
            AppController.getInstance().getRequestQueue().cancelAll("json_array_morenews");
    }

    private void setupToolbar(String strTitle) {

        // Get toolbar
        Toolbar toolbar = findViewById(R.id.toolbar);

        // setElevation takes pixels, so this is 2 px rather than 2 dp.
        toolbar.setElevation(2);

        setSupportActionBar(toolbar);

        // Set toolbar properties
        ActionBar supportActionBar = getSupportActionBar();

        // getSupportActionBar can return null, hence the check before the back arrow and the title
        // are set.
        if (supportActionBar != null) {
            supportActionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
            supportActionBar.setTitle(strTitle);
            supportActionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Turns each array element into an Article. Any missing key or wrong type throws
     * JSONException, which drops the whole batch rather than skipping one item, and an empty array
     * gives an empty list.
     */
    private ArrayList<Article> parse(JSONArray response) throws JSONException {

        ArrayList<Article> articles = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {

            JSONObject jResponse = response.getJSONObject(i);

            int articleId = jResponse.getInt("TID");
            String articleTitle = jResponse.getString("heading");
            String articleTeasure = jResponse.getString("teaser");
            String articleContent = jResponse.getString("content");
            String dateDiff = getTimeDiff(jResponse.getString("startdate"));
            String articleImage = jResponse.getString("articleImage");
            String articleThumbnail = jResponse.getString("articleThumbnail");

            // Each article must carry a podCasts array; the array may be empty but must be
            // present.
            JSONArray jPodcasts = jResponse.getJSONArray("podCasts");

            ArrayList<Podcast> podcasts = new ArrayList<>();

            for(int p = 0; p < jPodcasts.length(); p++) {

                JSONObject jPodcast = jPodcasts.getJSONObject(p);

                String audioTitle = jPodcast.getString("heading");
                String audioExcerpt = jPodcast.getString("podcast");
                // The iono value is passed to Podcast as a plain string, without any conversion.
                String isPlaying = jPodcast.getString("iono");

                podcasts.add(new Podcast(audioTitle, audioExcerpt, isPlaying));
            }

            articles.add(new Article(articleId, articleTitle, articleTeasure, articleContent, dateDiff, articleImage, articleThumbnail, podcasts));
        }

        return articles;
    }

    /**
     * Works the same as parse, except that the thumbnail is read from the "thumbnail" key instead
     * of "articleThumbnail".
     */
    private ArrayList<Article> parseTopNews(JSONArray response) throws JSONException {

        ArrayList<Article> articles = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {

            JSONObject jResponse = response.getJSONObject(i);

            int articleId = jResponse.getInt("TID");
            String articleTitle = jResponse.getString("heading");
            String articleTeasure = jResponse.getString("teaser");
            String articleContent = jResponse.getString("content");
            String dateDiff = getTimeDiff(jResponse.getString("startdate"));
            String articleImage = jResponse.getString("articleImage");
            String articleThumbnail = jResponse.getString("thumbnail");

            JSONArray jPodcasts = jResponse.getJSONArray("podCasts");

            ArrayList<Podcast> podcasts = new ArrayList<>();

            for(int p = 0; p < jPodcasts.length(); p++) {

                JSONObject jPodcast = jPodcasts.getJSONObject(p);

                String audioTitle = jPodcast.getString("heading");
                String audioExcerpt = jPodcast.getString("podcast");
                String isPlaying = jPodcast.getString("iono");

                podcasts.add(new Podcast(audioTitle, audioExcerpt, isPlaying));
            }

            articles.add(new Article(articleId, articleTitle, articleTeasure, articleContent, dateDiff, articleImage, articleThumbnail, podcasts));
        }

        return articles;
    }

    /**
     * Parses the post time with two patterns in turn and returns a relative label such as "3 hours
     * ago", measured from the current time.
     */
    private String getTimeDiff(String strPostTime) {

        Date today = new Date(System.currentTimeMillis());
        Date postDate = null;

        // The first pattern expects day, month and four-digit year separated by slashes, and its
        // month may have one digit. A dash-separated value fails here and falls through to the
        // second pattern.
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");

        try {
            postDate = dateFormat.parse(strPostTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // postDate is still null only when the first parse threw, and that is the signal to try
        // the year-first form.
        if(postDate == null) {

            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                postDate = dateFormat.parse(strPostTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A minimum resolution of 0 lets the text go down to seconds.
        // A date in neither form leaves the label empty.
        if (postDate == null) return "";
        return DateUtils.getRelativeTimeSpanString(postDate.getTime(), today.getTime(), 0L).toString();
    }

    // Show snackbar for permissions
    public void showStoragePermissionSnackbar() {

        // Show permission explanation snackbar
        Snackbar snackbar = Snackbar.make(findViewById(R.id.rvNews), "Sharing requires permission to access device storage.", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Tapping OK is what opens the system permission dialog; the indefinite
                        // snackbar stays on screen until then.
                        requestPermission();
                    }
                });

        // The snackbar gets a white background with primary-coloured text; its text view is found
        // by the Material snackbar_text id.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
        TextView snackText = snackbar.getView().findViewById(R.id.snackbar_text);
        snackText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

        snackbar.show();

    }

    public void requestPermission() {
        // The request code 0 is what onRequestPermissionsResult checks to recognise the reply to
        // this request.
        ActivityCompat.requestPermissions(this, new String[]{ Manifest.permission.READ_EXTERNAL_STORAGE }, REQUEST_READ_ACCESS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == REQUEST_READ_ACCESS) {

            // Exactly one result is expected because one permission was requested. An empty array,
            // which Android returns when the dialog is interrupted, falls to the not-granted
            // message.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {

                // Permission granted
                Snackbar snackbar = Snackbar.make(findViewById(R.id.rvNews), "Read external storage permission granted. You can now share content.", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
                TextView snackText = snackbar.getView().findViewById(R.id.snackbar_text);
                snackText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

                snackbar.show();
            }
            else {

                // Permissions were not granted.
                Snackbar snackbar = Snackbar.make(findViewById(R.id.rvNews), "Permissions were not granted.", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
                TextView snackText = snackbar.getView().findViewById(R.id.snackbar_text);
                snackText.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

                snackbar.show();
            }
        }
        else {

            // Replies with any other request code go to the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
