/*
 * Shows agriculture news as a scrolling list, fetching JSON arrays with Volley from a URL read
 * from resources, with an offset and 10 appended. The first load goes through retry(), which
 * covers the list with a progress layout and swaps in an error label and retry button if the
 * request fails. Scrolling to the end adds a null loading placeholder to the shared articles list
 * and fetches the next page. Pulling down clears the list and replaces it with the page at offset
 * 0. Every request carries one tag, which onDestroyView cancels. parse() turns each JSON object
 * into an Article with its podcasts and a relative-time label, and snackbars handle the
 * storage-permission flow.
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
 * Fragment showing a paginated, pull-to-refresh list of agriculture news articles.
 */
public class MoreAgriFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback, MoreNewsRecyclerAdapter.PermissionHost {
    /**
     * Request code sent with each READ_EXTERNAL_STORAGE request; onRequestPermissionsResult acts
     * only on this code and passes any other code to super.
     */
    private static final int REQUEST_READ_ACCESS = 0;

    /**
     * Creates the fragment with no arguments bundle; all list state is built in onViewCreated.
     */
    public static MoreAgriFragment newInstance() {
        MoreAgriFragment fragment = new MoreAgriFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // attachToRoot is false because the fragment manager adds the returned view to the
        // container itself, while passing container still lets the layout's root params resolve.
        View rootView = inflater.inflate(R.layout.fragment_morenews, container, false);
        return rootView;
    }

    /**
     * Wires the list, the load-more listener and the swipe refresh, then starts the first load.
     * This runs each time the view is created, so a recreated view starts again from an empty
     * list.
     */
    @Override
    public void onViewCreated(View view,
                              Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        Bundle bundle = new Bundle();
        bundle.putString("fcm_fragment_id", "fragment_agriculture");
        bundle.putString("fcm_fragment_title", "Agriculture");
        // Logs a fragment_view analytics event carrying this screen's id and title each time the
        // view is created.
        AppController.getInstance().getFirebaseAnalytics().logEvent("fragment_view", bundle);
        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        // MULTIPLY blends the primary colour into the spinner's indeterminate drawable, tinting
        // it.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
        final RecyclerView recyclerView = ((RecyclerView)
                getView().findViewById(R.id.rvNews));
        // The list's own size does not depend on its contents, so RecyclerView can skip
        // re-measuring itself when items change.
        recyclerView.setHasFixedSize(true);
        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new MoreNewsRecyclerAdapter(recyclerView));
        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).type = 2;
        // Final local list captured by the load-more callbacks, which add and remove its null
        // placeholder by index.
        final ArrayList<Article> articles = new ArrayList<>();
        final String strURL = getResources().getString(R.string.api_agrinews);
        // start with an empty list; the first page is loaded by retry()
        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setItems(articles);
        recyclerView.getAdapter().notifyDataSetChanged();
        // implement setOnLoadMoreListener event for pagination
        // which is fired when last item is reached
        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setOnLoadMoreListener(new MoreNewsRecyclerAdapter.OnLoadMoreListener() {
            @Override
            public void onLoadMore() {
                //add a null item to show the loading indicator
                articles.add(null);
                // The placeholder sits at the last index, so that position is reported as
                // inserted. The request below uses the adapter's item count less one as its
                // offset: a count of 11 asks for strURL + "10/10".
                recyclerView.getAdapter().notifyItemInserted(articles.size() - 1);
                // request the next page of data.
                JsonArrayRequest newsRequest = new JsonArrayRequest(strURL + (recyclerView.getAdapter().getItemCount() - 1) + "/10",
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    //Remove loading item
                                    articles.remove(articles.size() - 1);
                                    // After the removal, size equals the index the placeholder
                                    // had: 11 entries shrink to 10, and position 10 is reported
                                    // removed.
                                    recyclerView.getAdapter().notifyItemRemoved(articles.size());
                                    //Parse news items from server
                                    ArrayList<Article> items = parse(response);
                                    //Add next result to the list
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).addAll(items);
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).type = 2;
                                    // If parse throws a JSONException, this refresh and setLoaded
                                    // are skipped, the placeholder is already gone, and the
                                    // exception is only printed.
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
                        // Same placeholder removal as on success. The error is only logged; no
                        // label or retry button appears for a failed later page.
                        articles.remove(articles.size() - 1);
                        recyclerView.getAdapter().notifyItemRemoved(articles.size());
                        // Pages load again on the next scroll to the end.
                        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();
                    }
                });
                // All requests in this fragment share this tag, so onDestroyView can cancel
                // whichever are still pending.
                AppController.getInstance().addToRequestQueue(newsRequest, "json_array_morenews");
            }
        });
        // Shows the spinner and fetches the first page, using the adapter's current item count as
        // the offset.
        retry(strURL);

        // SWIPE DOWN TO REFRESH
        // Lookup the swipe container view
        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
        // Set the scheme colors for the refresh indicator
        swipeContainer.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        // Setup refresh listener which triggers new data loading
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload the first page and stop the refresh indicator once the request completes.
                JsonArrayRequest newsRequest = new JsonArrayRequest(strURL + "0/10",
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    //Parse news items from server
                                    ArrayList<Article> items = parse(response);
                                    //Replace the list with the first page
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).clear();
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).addAll(items);
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).type = 2;
                                    // The indicator stops only after a successful parse or in the
                                    // error listener below.
                                    swipeContainer.setRefreshing(false);
                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }
                            }
                        }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("OFM MORENEWS", "Error: " + error.getMessage());
                        swipeContainer.setRefreshing(false);
                    }
                });
                AppController.getInstance().addToRequestQueue(newsRequest, "json_array_morenews");
            }
        });
    }

    /**
     * Hides the error label and retry button and shows the spinner, so a retry from the button
     * starts from the loading state. It then requests a page and, on success, reveals the list or,
     * on failure, shows the error views.
     */
    private void retry(final String strURL) {
        final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pbLoading);
        final RecyclerView recyclerView = ((RecyclerView)
                getView().findViewById(R.id.rvNews));
        final AppCompatButton btnRetry = (AppCompatButton) getView().findViewById(R.id.btnRetry);
        TextView lblError = (TextView) getView().findViewById(R.id.lblError);
        lblError.setVisibility(View.GONE);
        btnRetry.setVisibility(View.GONE);
        progressBar.setVisibility(View.VISIBLE);
        // The offset is the adapter's item count, so an empty list requests strURL + "0/10".
        JsonArrayRequest newsRequest = new JsonArrayRequest(strURL + recyclerView.getAdapter().getItemCount() + "/10",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            //Parse news items from server
                            ArrayList<Article> items = parse(response);
                            //Add next result to the list
                            ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).addAll(items);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();
                            ((RelativeLayout) getView().findViewById(R.id.relProgressLayout)).setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("OFM MORENEWS", "Loade more Error: " + error.getMessage());
                progressBar.setVisibility(View.GONE);
                ((TextView) getView().findViewById(R.id.lblError)).setVisibility(View.VISIBLE);
                // INVISIBLE keeps the list's space in the layout while the error label and button
                // are shown.
                recyclerView.setVisibility(View.INVISIBLE);
                final AppCompatButton btnRetry = (AppCompatButton) getView().findViewById(R.id.btnRetry);
                btnRetry.setVisibility(View.VISIBLE);
                // Each failure sets a new listener on the same button, replacing the previous one;
                // a click calls retry again with the same URL.
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        retry(strURL);
                    }
                });
            }
        });
        AppController.getInstance().addToRequestQueue(newsRequest, "json_array_morenews");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // cancel all the volley requests from this Fragment
        if (AppController.getInstance().getRequestQueue() != null) {
            // Cancelling by tag covers the first load, later pages and refreshes. Volley then
            // delivers no response for those requests, so no callback that calls getView() runs
            // after the view is gone.
            AppController.getInstance().getRequestQueue().cancelAll("json_array_morenews");
        }
    }

    /**
     * Builds one Article per JSON object, with its podcast list and a relative-time label from
     * startdate. The getX calls throw JSONException on a missing key or wrong type, which aborts
     * the whole page, not just that item.
     */
    private ArrayList<Article> parse(JSONArray items) throws JSONException {
        ArrayList<Article> articles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray podCasts = item.getJSONArray("podCasts");
            ArrayList<Podcast> podcasts = new ArrayList<>();
            for(int j = 0; j < podCasts.length(); j++){
                JSONObject podCast = podCasts.getJSONObject(j);
                // Each podcast takes its heading, podcast and iono strings in that order.
                podcasts.add(new Podcast(podCast.getString("heading"), podCast.getString("podcast"), podCast.getString("iono")));
            }

            articles.add(new Article(item.getInt("TID"), item.getString("heading"), item.getString("teaser"),
                    item.getString("content"), getTimeDiff(item.getString("startdate")),
                    item.getString("articleImage"), item.getString("articleThumbnail"), podcasts));
        }
        return articles;
    }

    /**
     * Works like parse, except the thumbnail comes from the "thumbnail" key instead of
     * "articleThumbnail".
     */
    private ArrayList<Article> parseTopNews(JSONArray items) throws JSONException {
        ArrayList<Article> articles = new ArrayList<>();
        for (int i = 0; i < items.length(); i++) {
            JSONObject item = items.getJSONObject(i);
            JSONArray podCasts = item.getJSONArray("podCasts");
            ArrayList<Podcast> podcasts = new ArrayList<>();
            for(int j = 0; j < podCasts.length(); j++){
                JSONObject podCast = podCasts.getJSONObject(j);
                podcasts.add(new Podcast(podCast.getString("heading"), podCast.getString("podcast"), podCast.getString("iono")));
            }

            articles.add(new Article(item.getInt("TID"), item.getString("heading"), item.getString("teaser"),
                    item.getString("content"), getTimeDiff(item.getString("startdate")),
                    item.getString("articleImage"), item.getString("thumbnail"), podcasts));
        }
        return articles;
    }

    /**
     * Tries "dd/M/yyyy HH:mm:ss" first and "yyyy-MM-dd HH:mm:ss" only if the first parse fails.
     * Both patterns read the string in the device's default time zone and locale. Returns a label
     * relative to the current time.
     */
    private String getTimeDiff(String datetime) {
        String timeAgo = "";
        Date today = new Date(System.currentTimeMillis());
        // A single "M" accepts a month with or without a leading zero.
        SimpleDateFormat formatter = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
        Date articleDate = null;
        try {
            articleDate = formatter.parse(datetime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if(articleDate == null){
            formatter = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                articleDate = formatter.parse(datetime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // A minimum resolution of 0 lets spans under a minute be shown in seconds.
        // A date in neither form leaves the label empty.
        if (articleDate == null) return "";
        // Builds the relative phrase from the article time and the current time, worded in the
        // device's locale.
        timeAgo = DateUtils.getRelativeTimeSpanString(articleDate.getTime(), today.getTime(), 0).toString();

        return timeAgo;
    }

    /**
     * Shows an indefinite snackbar over the list explaining why storage access is needed. Its OK
     * action requests READ_EXTERNAL_STORAGE through the activity, so the result arrives at the
     * host activity's callback, which must forward it for onRequestPermissionsResult here to run.
     */
    public void showStoragePermissionSnackbar() {
        Snackbar snackbar = Snackbar.make((RecyclerView)
                getView().findViewById(R.id.rvNews), "Sharing requires permission to access device storage.", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        // Request the read external storage permission needed for sharing
                        ActivityCompat.requestPermissions(getActivity(),
                                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                                REQUEST_READ_ACCESS);
                    }
                });
        // White background to match the primary-coloured text set below; the same styling is
        // repeated for each snackbar in this class.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        // snackbar_text is the Material Snackbar's message TextView, looked up so its text colour
        // can be changed.
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
        snackbar.show();
    }

    /**
     * Requests the {@link android.Manifest.permission#READ_EXTERNAL_STORAGE} permission directly.
     */
    public void requestPermission() {


        // Asks directly, without the explanatory snackbar, using the same request code as the
        // snackbar's action.
        ActivityCompat.requestPermissions(getActivity(), new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_READ_ACCESS);

    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Counts as granted only when exactly one result came back and it is PERMISSION_GRANTED.
        // An empty results array, as when the request is interrupted, falls through to the denied
        // message.
        if (requestCode == REQUEST_READ_ACCESS) {
            // Request for read external storage permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted.
                Snackbar snackbar = Snackbar.make((RecyclerView)
                        getView().findViewById(R.id.rvNews), "Read external storage permission granted. You can now share content.", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                snackbar.show();
            } else {
                // Permission request was denied.
                Snackbar snackbar = Snackbar.make((RecyclerView)
                        getView().findViewById(R.id.rvNews), "Permissions were not granted.", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));
                snackbar.show();
            }

        } else {
            // Codes other than REQUEST_READ_ACCESS get the default handling.
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
