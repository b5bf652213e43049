/*
 * Shows a list of articles handed over in the launching intent, appends further pages of ten as
 * the adapter asks for more, and reloads the first page on swipe-to-refresh. Both kinds of request
 * call the intent's url with an offset and page size appended, then parse the response with one of
 * two parsers chosen by the screen title. They share a single request tag, so onDestroy cancels
 * whichever is still pending. The activity also serves the adapter as its PermissionHost for the
 * storage permission, showing snackbars with the prompt and the outcome.
 */
package za.co.solrovel.ofm;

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

import za.co.solrovel.ofm.Media.Article;
import za.co.solrovel.ofm.Media.News.MoreNewsRecyclerAdapter;
import za.co.solrovel.ofm.Media.Podcast;

public class MoreNewsActivity extends AppCompatActivity implements ActivityCompat.OnRequestPermissionsResultCallback, MoreNewsRecyclerAdapter.PermissionHost {

    /**
     * Request code sent with the storage permission request and matched again in
     * onRequestPermissionsResult.
     */
    private static final int REQUEST_READ_ACCESS = 0;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_morenews);

        final Intent intent = getIntent();
        // The title is both shown in the toolbar and compared with "Top News" to pick the parser.
        final String strTitle = intent.getStringExtra("title");

        setupToolbar(strTitle);

        final RecyclerView recyclerView = findViewById(R.id.rvNews);
        recyclerView.setHasFixedSize(true);
        recyclerView.setLayoutManager(new LinearLayoutManager(this));
        // The adapter is built with the RecyclerView itself.
        recyclerView.setAdapter(new MoreNewsRecyclerAdapter(recyclerView));

        // The first page comes from the intent rather than the network; it is null if the extra is
        // absent.
        ArrayList<Article> articles = intent.getParcelableArrayListExtra("articles");
        final String strURL = intent.getStringExtra("url");

        ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).setItems(articles);
        recyclerView.getAdapter().notifyDataSetChanged();

        // The load-more listener edits this list directly and then tells the adapter which
        // position changed.
        final ArrayList<Article> finalArticles1 = articles;

        ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).setOnLoadMoreListener(new MoreNewsRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {

                // Placeholder item for the loading indicator
                finalArticles1.add(null);
                // Notifies at the placeholder's index, the last position of the list.
                recyclerView.getAdapter().notifyItemInserted(finalArticles1.size() -1);

                // The offset is the count of articles, leaving out the placeholder. Page size is
                // fixed at 10, for example strURL + "20/10".
                JsonArrayRequest jsonArrayReq = new JsonArrayRequest(strURL + (recyclerView.getAdapter().getItemCount() - 1) + "/10",
                        new Response.Listener<JSONArray>(){
                            @Override
                            public void onResponse(JSONArray jsonArray) {
                                try {

                                    // The placeholder is removed before the new page is added;
                                    // after removal the list size equals its old index, which is
                                    // why that index is passed to notifyItemRemoved.
                                    finalArticles1.remove(finalArticles1.size() -1);
                                    recyclerView.getAdapter().notifyItemRemoved(finalArticles1.size());

                                    ArrayList<Article> articles=null;
                                    // "Top News" responses are parsed by parseTopNews, which reads
                                    // the thumbnail from a different field.
                                    if ( strTitle.compareTo("Top News") ==0)
                                        articles = parseTopNews(jsonArray);
                                    else
                                        articles = parse(jsonArray);
                                    ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).addAll(articles);

                                    // Full refresh after appending, since addAll may add any
                                    // number of rows.
                                    recyclerView.getAdapter().notifyDataSetChanged();

                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();
                                }
                                catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        VolleyLog.d("OFM MORENEWS", "Loade more Error: " + volleyError.getMessage());

                        // Failure also removes the placeholder and calls setLoaded, so no spinner
                        // row is left behind.
                        finalArticles1.remove(finalArticles1.size() -1);
                        recyclerView.getAdapter().notifyItemRemoved(finalArticles1.size());
                        // Pages load again on the next scroll to the end.
                        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();
                    }
                });

                String tag_json_array = "json_array_morenews";
                AppController.getInstance().

                        addToRequestQueue(jsonArrayReq, tag_json_array);

            }
        });

        RelativeLayout relProgressLayout = findViewById(R.id.relProgressLayout);
        relProgressLayout.setVisibility(View.GONE);
        recyclerView.setVisibility(View.VISIBLE);

        // Pull-to-refresh replaces the whole list with the first page.
        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.colorPrimary,R.color.colorPrimary,R.color.colorPrimary,R.color.colorPrimary);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Offset 0 with page size 10 asks for the first page, for example strURL + "0/10".
                JsonArrayRequest jsonArrayReq = new JsonArrayRequest(strURL + "0" + "/10", new Response.Listener<JSONArray>(){
                    @Override
                    public void onResponse(JSONArray jsonArray) {
                        try {
                            ArrayList<Article> articles=null;
                            if ( strTitle.compareTo("Top News") ==0)
                                articles = parseTopNews(jsonArray);
                            else
                                articles = parse(jsonArray);

                            ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).clear();
                            ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).addAll(articles);
                            // clear then addAll swaps the contents; the spinner is stopped only
                            // after the new items are in.
                            swipeContainer.setRefreshing(false);
                        }
                        catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError volleyError) {
                        VolleyLog.d("OFM MORENEWS", "Error: " + volleyError.getMessage());

                        // On error the old list stays and only the spinner stops.
                        swipeContainer.setRefreshing(false);
                    }
                });

                String tag_json_array = "json_array_morenews";
                AppController.getInstance().

                        addToRequestQueue(jsonArrayReq, tag_json_array);
            }
        });
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        // The toolbar's up arrow closes this screen.
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();

        // Guards against a queue that was never created.
        if (AppController.getInstance().getRequestQueue() != null) {
            // Load-more and refresh both use this tag, so closing the screen cancels either one,
            // and Volley then delivers no callback for a cancelled request.
            AppController.getInstance().getRequestQueue().cancelAll("json_array_morenews");
        }
    }

    /**
     * Installs the toolbar as the action bar with a custom back arrow and the given title.
     */
    private void setupToolbar(String strTitle){
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        ActionBar actionBar = getSupportActionBar();
        if (actionBar != null) {
            actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
            actionBar.setTitle(strTitle);
            actionBar.setDisplayHomeAsUpEnabled(true);
        }
    }

    /**
     * Converts each element into an Article with its podcasts; getInt and getString throw
     * JSONException on a missing field, which abandons the whole page.
     */
    private ArrayList<Article> parse(JSONArray jsonArray) throws JSONException {
        final ArrayList<Article> articles = new ArrayList<>();

        // Loop through the array elements
        for(int i=0;i<jsonArray.length();i++){
            // Get current json object
            JSONObject article = jsonArray.getJSONObject(i);

            // Every article must carry a "podCasts" array, even if empty, and each podcast needs
            // "heading", "podcast" and "iono".
            JSONArray podcasts = article.getJSONArray("podCasts");
            ArrayList<Podcast> articlePodcasts = new ArrayList<>();
            for(int j =0; j < podcasts.length(); j++) {
                JSONObject podcast = podcasts.getJSONObject(j);
                articlePodcasts.add(new Podcast(podcast.getString("heading"), podcast.getString("podcast"), podcast.getString("iono")));
            }
            // The start date is turned into a relative label here, so the Article holds text such
            // as "3 hours ago" rather than a date.
            articles.add(new Article(article.getInt("TID"), article.getString("heading"), article.getString("teaser"), article.getString("content"), getTimeDiff(article.getString("startdate")), article.getString("articleImage"), article.getString("articleThumbnail"), articlePodcasts));
        }

        return articles;
    }

        /**
         * Same as parse except that the thumbnail comes from "thumbnail" instead of
         * "articleThumbnail".
         */
        private ArrayList<Article> parseTopNews(JSONArray jsonArray) throws JSONException {
        final ArrayList<Article> articles = new ArrayList<>();

        // Loop through the array elements
        for(int i=0;i<jsonArray.length();i++){
            // Get current json object
            JSONObject article = jsonArray.getJSONObject(i);

            JSONArray podcasts = article.getJSONArray("podCasts");
            ArrayList<Podcast> articlePodcasts = new ArrayList<>();
            for(int j =0; j < podcasts.length(); j++) {
                JSONObject podcast = podcasts.getJSONObject(j);
                articlePodcasts.add(new Podcast(podcast.getString("heading"), podcast.getString("podcast"), podcast.getString("iono")));
            }
            articles.add(new Article(article.getInt("TID"), article.getString("heading"), article.getString("teaser"), article.getString("content"), getTimeDiff(article.getString("startdate")), article.getString("articleImage"), article.getString("thumbnail"), articlePodcasts));
        }

        return articles;
    }

    /**
     * Parses the date with the first pattern, falls back to the second pattern, and formats the
     * difference from now as relative text; both patterns use the device's default time zone.
     */
    private String getTimeDiff(String date){
        // Current date
        Date current = new Date(System.currentTimeMillis());

        // Date of article
        SimpleDateFormat  sdf = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
        Date dateStart = null;
        try {
            dateStart = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // The second pattern is tried only when the first has failed.
        if (dateStart == null){
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                dateStart = sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A minimum resolution of 0 allows seconds to show. Larger units are truncated, so 90
        // minutes back gives "1 hour ago".
        // A date in neither form leaves the label empty.
        if (dateStart == null) return "";
        // The current time is taken once at the top, so the label is measured against the moment
        // this call started.
        String dateStr = DateUtils.getRelativeTimeSpanString (dateStart.getTime(), current.getTime(), 0L).toString();

        return dateStr;
    }

    /**
     * Indefinite snackbar explaining why storage access is needed; its OK action sends the same
     * request as requestPermission().
     */
    public void showStoragePermissionSnackbar(){

        // With an action to request storage permission.
        Snackbar snackbar = Snackbar.make(findViewById(R.id.rvNews), "Sharing requires permission to access device storage.",
                Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        ActivityCompat.requestPermissions(MoreNewsActivity.this,
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_ACCESS);
                    }
                });

        View snackbarView = snackbar.getView();

        // White background with primary-colour text, the same styling used by the result snackbars
        // below.
        snackbarView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
        TextView textView = snackbarView.findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

        snackbar.show();
    }

    // Request Read Permission.
    public void requestPermission(){

        // Request the permission.
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_ACCESS);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {

        if(requestCode == REQUEST_READ_ACCESS){

            // Granted only when exactly one result comes back and it is granted; an interrupted
            // request returns an empty array and falls to the not-granted branch.
            if(grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED){
                // Can now access Storage

                Snackbar snackbar = Snackbar.make(findViewById(R.id.rvNews), "Read external storage permission granted. You can now share content.",
                        Snackbar.LENGTH_SHORT);

                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

                snackbar.show();
            }
            else{

                Snackbar snackbar = Snackbar.make(findViewById(R.id.rvNews), "Permissions were not granted.",
                        Snackbar.LENGTH_SHORT);

                View snackbarView = snackbar.getView();
                snackbarView.setBackgroundColor(ContextCompat.getColor(this, android.R.color.white));
                TextView textView = snackbarView.findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));

                snackbar.show();

            }

        }
        else {
            // Other request codes are passed to the superclass so fragments and other handlers
            // still receive them.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }

}
