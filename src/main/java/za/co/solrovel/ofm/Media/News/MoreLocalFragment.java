/*
 * Shows a paged list of local news articles, fetched as JSON arrays over Volley and parsed into
 * Article objects with their podcasts, and handles the storage permission prompt used for sharing.
 * onViewCreated wires a RecyclerView to a MoreNewsRecyclerAdapter, then adds a load-more listener
 * and a swipe-to-refresh listener, and calls retry for the first page. retry shows an error label
 * and a retry button when a request fails. Every request URL is the base string plus an offset
 * plus "/10", and every request uses the tag "json_array_morenews", which onDestroyView cancels.
 */
package za.co.solrovel.ofm.Media.News;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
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
 * Implements the adapter's PermissionHost and the permission result callback so it can show the
 * storage-permission snackbar and react to the grant result.
 */
public class MoreLocalFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback, MoreNewsRecyclerAdapter.PermissionHost {

    /**
     * Takes no arguments and sets no Bundle, so the fragment needs nothing from its arguments.
     */
    public static MoreLocalFragment newInstance() {
        MoreLocalFragment fragment = new MoreLocalFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflates without attaching to the container. Every view looked up later (pbLoading,
        // rvNews, swipeContainer, btnRetry, lblError, relProgressLayout) comes from this layout.
        return inflater.inflate(R.layout.fragment_morenews, container, false);
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Logs a "fragment_view" analytics event carrying this screen's id and title each time the
        // view is created.
        Bundle bundle = new Bundle();
        bundle.putString("fcm_fragment_id", "fragment_local_news");
        bundle.putString("fcm_fragment_title", "Local News");
        AppController.getInstance().getFirebaseAnalytics().logEvent("fragment_view", bundle);

        ProgressBar progressBar = view.findViewById(R.id.pbLoading);
        // Tints the indeterminate spinner with the primary colour using MULTIPLY blending.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(),R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        // Once onCreateView has returned, getView() is the same view passed in here, so these
        // lookups find the inflated layout.
        final RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.rvNews);
        recyclerView.setHasFixedSize(true);

        LinearLayoutManager llm = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(llm);
        // The adapter is given the RecyclerView itself.
        recyclerView.setAdapter(new MoreNewsRecyclerAdapter(recyclerView));

        ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).type = 1;
        // Starts empty and is captured by the load-more listener, which appends and removes a null
        // loading row in it.
        final ArrayList<Article> articles = new ArrayList<>();

        // Base endpoint for local news. Each request appends an offset and a page size of 10.
        final String strURL = getResources().getString(R.string.api_localnews_10);

        ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).setItems(articles);
        // Type 1 is set before the list is first drawn.
        recyclerView.getAdapter().notifyDataSetChanged();

        ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).setOnLoadMoreListener(new MoreNewsRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                // A null entry at the end acts as the loading row. Both the response handler and
                // the error handler remove it.
                articles.add(null);
                recyclerView.getAdapter().notifyItemInserted(articles.size() - 1);
                // The offset is the adapter's item count less the null row just added. With 20
                // articles loaded, this requests strURL + "20/10".
                JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(strURL+(recyclerView.getAdapter().getItemCount() - 1)+"/10",

                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {

                                    // The placeholder is removed before the new page is added, so
                                    // it does not stay between two pages.
                                    articles.remove(articles.size() - 1);
                                    recyclerView.getAdapter().notifyItemRemoved(articles.size());

                                    // If parsing throws, the exception skips addAll and setLoaded;
                                    // parse builds the whole page before returning, so none of its
                                    // articles are added.
                                    ArrayList<Article> items = parse(response);

                                    ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).addAll(items);
                                    ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).type = 1;

                                    // Type 1 is set again before the full refresh.
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).setLoaded();

                                } catch (JSONException e) {
                                    // A malformed page is only logged.
                                    e.printStackTrace();

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // Failures are logged through Volley's debug log with the "OFM MORENEWS"
                        // tag.
                        VolleyLog.d("OFM MORENEWS", "Loade more Error: " + error.getMessage());

                        articles.remove(articles.size() - 1);
                        recyclerView.getAdapter().notifyItemRemoved(articles.size());
                        // Pages load again on the next scroll to the end.
                        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();

                    }
                });

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(jsonObjectRequest, "json_array_morenews");

            }
        });

        // Loads the first page. The adapter is empty at this point, so the offset is 0 and the URL
        // ends in "0/10".
        retry(strURL);

        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
        // Configure the refreshing colors
        swipeContainer.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary);

        // A pull to refresh always requests offset 0 and replaces the list: it calls clear, then
        // addAll.
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {


                JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(strURL+"0/10",


                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    // Parsing happens before clear, so a malformed response leaves
                                    // the current list on screen.
                                    ArrayList<Article> items = parse(response);

                                    ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).clear();
                                    ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).addAll(items);


                                    // Stops the refresh spinner only after the new items are in
                                    // the adapter.
                                    swipeContainer.setRefreshing(false);

                                } catch (JSONException e) {
                                    e.printStackTrace();

                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("OFM MORENEWS", "Error: " + error.getMessage());
                        // On failure the list stays as it was; only the spinner is stopped.
                        swipeContainer.setRefreshing(false);
                    }
                });

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(jsonObjectRequest, "json_array_morenews");

            }
        });

    }

    /**
     * Hides the error label and retry button, shows the progress bar, and requests the page at the
     * adapter's current item count. On success it adds the items and reveals the list. On failure
     * it shows the error state, with a button that calls retry again using the same base URL.
     */
    private void retry(String strURL) {
        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pbLoading);
        final RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.rvNews);

        AppCompatButton btnRetry = (AppCompatButton) getView().findViewById(R.id.btnRetry);
        TextView lblError = (TextView) getView().findViewById(R.id.lblError);

        lblError.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);

        // The offset is the adapter's item count, with no placeholder row involved. With 0 items
        // the URL ends in "0/10"; with 10 items it ends in "10/10".
        JsonArrayRequest jsonObjectRequest = new JsonArrayRequest(strURL+recyclerView.getAdapter().getItemCount()+"/10",

                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            ArrayList<Article> items = parse(response);
                            ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).addAll(items);
                            recyclerView.getAdapter().notifyDataSetChanged();

                            ((MoreNewsRecyclerAdapter)recyclerView.getAdapter()).setLoaded();

                            // The whole progress overlay is hidden, not only the spinner, so the
                            // list underneath can be seen.
                            RelativeLayout relativeLayout = (RelativeLayout) getView().findViewById(R.id.relProgressLayout);
                            relativeLayout.setVisibility(View.GONE);

                            recyclerView.setVisibility(View.VISIBLE);

                        } catch (JSONException e) {
                            e.printStackTrace();

                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("OFM MORENEWS", "Loade more Error: " + error.getMessage());
                // Reuses the progress bar captured from the enclosing retry call.
                progressBar.setVisibility(View.GONE);
                TextView lblError = (TextView) getView().findViewById(R.id.lblError);
                lblError.setVisibility(View.VISIBLE);

                // INVISIBLE keeps the list's space in the layout while the error label and button
                // are shown.
                recyclerView.setVisibility(View.INVISIBLE);

                AppCompatButton btnRetry = (AppCompatButton) getView().findViewById(R.id.btnRetry);
                btnRetry.setVisibility(View.VISIBLE);

                // Each failure sets this listener again. A View holds one click listener, so the
                // new one replaces the previous one.
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        retry(strURL);

                    }
                });

            }
        });
        AppController.getInstance().addToRequestQueue(jsonObjectRequest, "json_array_morenews");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancelling by tag stops pending requests from all three paths, so Volley delivers none
        // of their callbacks after the view is gone.
        if (AppController.getInstance().getRequestQueue() != null) {
            AppController.getInstance().getRequestQueue().cancelAll("json_array_morenews");
        }
    }

    /**
     * Turns each array element into an Article. Each element must hold a "podCasts" array and the
     * named fields, and any missing key throws JSONException, so one bad element fails the whole
     * page. An empty array yields an empty list.
     */
    private ArrayList<Article> parse(JSONArray response) throws JSONException {

        ArrayList<Article> items = new ArrayList<>();

        // Parsing json
        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.getJSONObject(i);

            // Each podcast needs "heading", "podcast" and "iono" strings, which are passed to
            // Podcast in that order.
            JSONArray podcastArray = obj.getJSONArray("podCasts");

            ArrayList<Podcast> pods = new ArrayList<>();
            for (int p = 0; p < podcastArray.length(); p++) {

                JSONObject pod = podcastArray.getJSONObject(p);

                Podcast podcast = new Podcast(
                        pod.getString("heading"),
                        pod.getString("podcast"),
                        pod.getString("iono"));

                pods.add(podcast);

            }

            // "startdate" is turned into a relative time label by getTimeDiff, and the thumbnail
            // comes from "articleThumbnail".
            Article article = new Article(
                    obj.getInt("TID"),
                    obj.getString("heading"),
                    obj.getString("teaser"),
                    obj.getString("content"),
                    getTimeDiff(obj.getString("startdate")),
                    obj.getString("articleImage"),
                    obj.getString("articleThumbnail"),
                    pods);

            items.add(article);
        }
        return items;
    }

    /**
     * Same mapping as parse, except the thumbnail is read from the "thumbnail" key.
     */
    private ArrayList<Article> parseTopNews(JSONArray response) throws JSONException {

        ArrayList<Article> items = new ArrayList<>();

        // Parsing json
        for (int i = 0; i < response.length(); i++) {
            JSONObject obj = response.getJSONObject(i);

            JSONArray podcastArray = obj.getJSONArray("podCasts");

            ArrayList<Podcast> pods = new ArrayList<>();
            for (int p = 0; p < podcastArray.length(); p++) {

                JSONObject pod = podcastArray.getJSONObject(p);

                Podcast podcast = new Podcast(
                        pod.getString("heading"),
                        pod.getString("podcast"),
                        pod.getString("iono"));

                pods.add(podcast);

            }

            Article article = new Article(
                    obj.getInt("TID"),
                    obj.getString("heading"),
                    obj.getString("teaser"),
                    obj.getString("content"),
                    getTimeDiff(obj.getString("startdate")),
                    obj.getString("articleImage"),
                    obj.getString("thumbnail"),
                    pods);

            items.add(article);
        }
        return items;
    }

    /**
     * Parses a date string in one of two layouts and returns it as a relative time label measured
     * from now. It returns an empty string when neither layout matches.
     */
    private String getTimeDiff(String date) {

        // get current date time with Date()
        Date current = new Date(System.currentTimeMillis());

        // Day/month/year with slashes, then a 24-hour time. The single M accepts a month with or
        // without a leading zero.
        SimpleDateFormat sdf = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");

        // Convert date
        Date then = null;
        try {
            // SimpleDateFormat uses the device's default time zone, so the label is relative to
            // local time.
            then = sdf.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        // Falls back to the dash-separated year-month-day layout only when the first layout
        // failed.
        if (then == null){
            sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                then = sdf.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A minimum resolution of 0 lets the text go down to seconds, for example "5 minutes ago"
        // or "in 2 hours" for future dates.
        // A date in neither form leaves the label empty.
        if (then == null) return "";
        // Computed against the current time taken at the start of this call.
        return DateUtils.getRelativeTimeSpanString(
                then.getTime(),
                current.getTime(), 0L).toString();

    }

    /**
     * Shows an indefinite snackbar over the news list explaining why storage access is needed. Its
     * "OK" action calls requestPermission.
     */
    public void showStoragePermissionSnackbar() {

        Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.rvNews), "Sharing requires permission to access device storage.", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermission();
                    }
                });
        // Gives the snackbar a white background with primary-coloured text; the same styling is
        // repeated in the result snackbars below.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        snackbar.show();

    }

    public void requestPermission() {
        // The request goes through the host activity with request code REQUEST_READ_ACCESS, so the
        // result arrives in that activity's callback.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_ACCESS);
    }

    /**
     * Request code matched in onRequestPermissionsResult to recognise the storage request.
     */
    private static final int REQUEST_READ_ACCESS = 0;

    @Override
    public void onRequestPermissionsResult(int requestCode,
                                           @NonNull String[] permissions,
                                           @NonNull int[] grantResults) {
        // Only the storage request code is handled here.
        if (requestCode == REQUEST_READ_ACCESS) {
            // Received permission result for storage permission.
            // Check if the only required permission has been granted
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // A short snackbar confirms that sharing can go ahead.
                Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.rvNews), "Read external storage permission granted. You can now share content.", Snackbar.LENGTH_SHORT);

                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                snackbar.show();

            } else {

                // Any other outcome, including an empty result array from a cancelled request,
                // counts as a denial.
                Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.rvNews), "Permissions were not granted.", Snackbar.LENGTH_SHORT);

                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                TextView textView = snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                snackbar.show();

            }
        } else {
            // Results for other request codes are passed to the Fragment default.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }

    }
}
