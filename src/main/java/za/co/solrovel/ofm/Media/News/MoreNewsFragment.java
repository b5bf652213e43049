/*
 * Shows a paged, pull-to-refresh list of news articles fetched as JSON arrays over Volley. Each
 * page URL is a base string plus a start offset and the page size of ten. onViewCreated wires the
 * list and its adapter, then sets up three request paths: the first page, further pages when the
 * adapter asks for more, and a refresh that replaces everything from offset zero. A failed first
 * page shows an error with a retry button that calls retry. Every successful response goes through
 * parseTopNews, which turns each JSON object into an Article with its podcasts and a relative age
 * label from getTimeDiff; the fragment also prompts for storage permission and reports the
 * outcome.
 */
package za.co.solrovel.ofm.Media.News;

import android.Manifest;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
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

public class MoreNewsFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback, MoreNewsRecyclerAdapter.PermissionHost {

    /**
     * Request code sent with the storage permission request; onRequestPermissionsResult handles
     * only results carrying this value and passes any other code to the superclass.
     */
    private static final int REQUEST_READ_ACCESS = 0;

    /**
     * Creates the fragment without an arguments bundle, so all setup happens in onViewCreated.
     */
    public static MoreNewsFragment newInstance() {
        MoreNewsFragment fragment = new MoreNewsFragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_morenews, container, false);
    }

    /**
     * Builds the screen once the layout exists: it logs a view event, prepares the list and
     * adapter, registers the load-more callback, sends the first page request and installs the
     * refresh handler. Every callback captures the same local articles list, recyclerView and
     * strURL, so all later requests reuse one base URL.
     */
    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Firebase Analytics
        Bundle bundle = new Bundle();
        // The event is logged every time the view is created, so coming back after the view was
        // destroyed logs it again.
        bundle.putString("fcm_fragment_id", "fragment_top_news");
        bundle.putString("fcm_fragment_title", "Top News");
        AppController.getInstance().getFirebaseAnalytics().logEvent("fragment_view",bundle);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        // MULTIPLY blends the spinner's drawable with the primary color rather than replacing its
        // pixels outright.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);

        final RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.rvNews);
        recyclerView.setHasFixedSize(true);
        final LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);
        recyclerView.setAdapter(new MoreNewsRecyclerAdapter(recyclerView));

        // The adapter is handed this empty list, and the load-more callback later appends and
        // removes its loading placeholder on this same list.
        final ArrayList<Article> articles = new ArrayList<Article>();
        final String strURL = getResources().getString(R.string.api_topnews_10);

        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setItems(articles);
        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).type = 0;
        recyclerView.getAdapter().notifyDataSetChanged();

        ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setOnLoadMoreListener(new MoreNewsRecyclerAdapter.OnLoadMoreListener() {
            // Runs when the adapter asks for another page. The null entry added below is removed
            // first in both the success and the error path, before anything else changes.
            @Override
            public void onLoadMore() {
                // Placeholder item shows the loading row
                articles.add(null);
                recyclerView.getAdapter().notifyItemInserted(articles.size() - 1);

                // The page URL is strURL followed by the count of articles loaded and "/10", so
                // each request asks for ten articles starting there. The placeholder row just
                // added is not counted.
                JsonArrayRequest topNewsRequest = new JsonArrayRequest(strURL + (recyclerView.getAdapter().getItemCount() - 1) + "/10",
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(final JSONArray response) {
                                //Hide loading
                                try {
                                    // Removing the last entry and then notifying at the new size
                                    // targets the row that held the placeholder: a list of eleven
                                    // drops index ten, and notifyItemRemoved(10) follows.
                                    articles.remove(articles.size() - 1);
                                    recyclerView.getAdapter().notifyItemRemoved(articles.size());

                                    // The new page is appended after the existing items and the
                                    // whole list redrawn; setLoaded is called only once the items
                                    // are in place.
                                    ArrayList<Article> newsItems = parseTopNews(response);
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).addAll(newsItems);
                                    recyclerView.getAdapter().notifyDataSetChanged();
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();


                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                VolleyLog.d("OFM MORENEWS", "Loade more Error: " + error.getMessage());
                                // Same removal as on success, so a failed page leaves the list as
                                // it was before the scroll reached the end.
                                articles.remove(articles.size() - 1);
                                recyclerView.getAdapter().notifyItemRemoved(articles.size());
                                // Pages load again on the next scroll to the end.
                                ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();
                            }
                        });
                AppController.getInstance().addToRequestQueue(topNewsRequest, "json_array_morenews");

            }
        });
        // First page: the offset is the adapter's item count at this moment, taken right after the
        // adapter was given the empty list.
        JsonArrayRequest topNewsRequest = new JsonArrayRequest(strURL + recyclerView.getAdapter().getItemCount() + "/10",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {

                        try {

                            ArrayList<Article> newsItems = parseTopNews(response);
                            ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).addAll(newsItems);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();

                            //Hide Progress
                            ((RelativeLayout) getView().findViewById(R.id.relProgressLayout)).setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("OFM MORENEWS", "Loade more Error: " + error.getMessage());

                        // Failure hides the spinner, shows the error label and the retry button
                        // and makes the list invisible; the button's listener passes the same base
                        // URL to retry.
                        progressBar.setVisibility(View.GONE);
                        ((TextView) getView().findViewById(R.id.lblError)).setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);

                        final AppCompatButton btnError = (AppCompatButton) getView().findViewById(R.id.btnRetry);
                        btnError.setVisibility(View.VISIBLE);
                        btnError.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retry(strURL); //Retry fetching news
                            }
                        });
                    }
                });
        AppController.getInstance().addToRequestQueue(topNewsRequest, "json_array_morenews");

        // Pull to refresh always asks for offset zero and replaces the list rather than appending
        // to it.
        final SwipeRefreshLayout swipeContainer = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
        swipeContainer.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        swipeContainer.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                // Reload the first page and stop the refresh indicator when done
                JsonArrayRequest requestSwipe = new JsonArrayRequest(strURL + 0 + "/10",
                        new Response.Listener<JSONArray>() {
                            @Override
                            public void onResponse(JSONArray response) {
                                try {
                                    // The response is parsed before clear(), so a response that
                                    // fails to parse leaves the current items in place.
                                    ArrayList<Article> newsItems = parseTopNews(response);
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).clear();
                                    ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).addAll(newsItems);


                                    swipeContainer.setRefreshing(false);

                                } catch (JSONException e) {
                                    e.printStackTrace();
                                }

                            }
                        },
                        new Response.ErrorListener() {
                            @Override
                            public void onErrorResponse(VolleyError error) {
                                VolleyLog.d("OFM MORENEWS", "Error: " + error.getMessage());
                                // The indicator is stopped on failure as well, and the items
                                // already shown stay as they were.
                                swipeContainer.setRefreshing(false);
                            }
                        });
                AppController.getInstance().addToRequestQueue(requestSwipe, "json_array_morenews");
            }
        });
    }

    /**
     * Sends the first-page request again after a failure, with the same base URL and the adapter's
     * current count as offset. It hides the error label and button and shows the spinner before
     * sending. Its handlers match those of the first request in onViewCreated. A new failure shows
     * the button again with a listener that calls retry once more, so the user can retry any
     * number of times.
     */
    private void retry(final String strURL) {
        final ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.pbLoading);
        final RecyclerView recyclerView = (RecyclerView) getView().findViewById(R.id.rvNews);
        final AppCompatButton btnError = (AppCompatButton) getView().findViewById(R.id.btnRetry);
        ((TextView) getView().findViewById(R.id.lblError)).setVisibility(View.GONE);
        btnError.setVisibility(View.GONE);

        progressBar.setVisibility(View.VISIBLE);
        JsonArrayRequest topNewsRequest = new JsonArrayRequest(strURL + recyclerView.getAdapter().getItemCount() + "/10",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(final JSONArray response) {

                        try {

                            ArrayList<Article> newsItems = parseTopNews(response);
                            ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).addAll(newsItems);
                            recyclerView.getAdapter().notifyDataSetChanged();
                            ((MoreNewsRecyclerAdapter) recyclerView.getAdapter()).setLoaded();

                            //Hide Progress
                            ((RelativeLayout) getView().findViewById(R.id.relProgressLayout)).setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);


                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                    }
                },
                new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        VolleyLog.d("OFM MORENEWS", "Loade more Error: " + error.getMessage());

                        progressBar.setVisibility(View.GONE);
                        ((TextView) getView().findViewById(R.id.lblError)).setVisibility(View.VISIBLE);
                        recyclerView.setVisibility(View.INVISIBLE);

                        final AppCompatButton btnError = (AppCompatButton) getView().findViewById(R.id.btnRetry);
                        btnError.setVisibility(View.VISIBLE);
                        btnError.setOnClickListener(new View.OnClickListener() {
                            @Override
                            public void onClick(View v) {
                                retry(strURL); //Retry fetching news
                            }
                        });
                    }
                });
        AppController.getInstance().addToRequestQueue(topNewsRequest, "json_array_morenews");
    }

    @Override
    public void onPause() {
        super.onPause();
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // All requests from this screen share the tag "json_array_morenews", so this one call
        // cancels the first load, load-more, refresh and retry requests. A cancelled Volley
        // request delivers no response, so no callback runs against the view once it is
        // destroyed.
        if (AppController.getInstance().getRequestQueue() != null) {
            AppController.getInstance().getRequestQueue().cancelAll("json_array_morenews");
        }

    }

    /**
     * Turns each element of the response array into an Article, in array order. Each object needs
     * a podCasts array and every key read below. A missing key or wrong type throws JSONException
     * out of the method, so one bad item drops the whole page, not just that item. An empty array
     * yields an empty list.
     */
    private ArrayList<Article> parseTopNews(JSONArray news) throws JSONException {
        ArrayList<Article> articles = new ArrayList<>();

        for (int i = 0; i < news.length(); i++) {
            JSONObject newsObj = news.getJSONObject(i);
            JSONArray podcasts = newsObj.getJSONArray("podCasts");
            ArrayList<Podcast> arrpodcasts = new ArrayList<>();
            for (int x = 0; x < podcasts.length(); x++) {
                JSONObject podcastObj = podcasts.getJSONObject(x);
                // Each podcast takes its heading, podcast and iono strings, in that order.
                Podcast p = new Podcast(podcastObj.getString("heading"), podcastObj.getString("podcast"), podcastObj.getString("iono"));
                arrpodcasts.add(p);
            }
            // startdate is turned into a relative label here, so the Article holds that text
            // rather than the raw date string.
            Article article = new Article(newsObj.getInt("TID"), newsObj.getString("heading"), newsObj.getString("teaser"), newsObj.getString("content"), getTimeDiff(newsObj.getString("startdate")), newsObj.getString("articleImage"), newsObj.getString("thumbnail"), arrpodcasts);
            articles.add(article);
        }
        return articles;
    }

    /**
     * Returns how long ago date1 was, measured from the current time, as a localized phrase such
     * as "3 hours ago". It first tries a day/month/year pattern with slashes, then a
     * year-month-day pattern with dashes. Both patterns read hours, minutes and seconds in the
     * device's default time zone.
     */
    private String getTimeDiff(String date1) {

        Date d1 = null;
        Date d2 = null;

        d2 = new Date(System.currentTimeMillis());

        // The single M accepts a month with or without a leading zero. A string in the dashed form
        // makes this parse throw, and its trace is printed before the second pattern is tried.
        SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");

        try {
            d1 = format.parse(date1);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if(d1 == null){
            // Fall back to the ISO-like date format
            format = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");

            try {
                d1 = format.parse(date1);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A minimum resolution of 0 lets the result use any unit, down to seconds.
        // A date in neither form leaves the label empty.
        if (d1 == null) return "";
        // When d1 lies after the current time, the phrase reads forward, such as "in 2 hours".
        return DateUtils.getRelativeTimeSpanString(d1.getTime(), d2.getTime(), 0).toString();
    }

    /**
     * Shows a prompt explaining that sharing needs storage access. It stays until dismissed or
     * until its OK action is tapped, which calls requestPermission. The white background and
     * primary-colored text are applied to the snackbar's own view, whose text is found through the
     * material library's snackbar_text id.
     */
    public void showStoragePermissionSnackbar() {
        Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.rvNews), "Sharing requires permission to access device storage.", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermission();
                    }
                });
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        snackbar.show();
    }

    public void requestPermission() {
        // The request goes through the host activity, so the result is delivered to the activity's
        // permission callback with REQUEST_READ_ACCESS as its code.
        ActivityCompat.requestPermissions(getActivity(),
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE},
                REQUEST_READ_ACCESS);
    }

    /**
     * Reports the outcome in a short snackbar styled like the prompt. Only a single result marked
     * granted counts as success. An empty result array, which Android delivers when the request is
     * interrupted, falls into the "not granted" branch.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        if (requestCode == REQUEST_READ_ACCESS) {
            // Request for storage permission.
            if (grantResults.length == 1 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                // Permission has been granted.
                Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.rvNews), "Read external storage permission granted. You can now share content.", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

                snackbar.show();
            } else {
                Snackbar snackbar = Snackbar.make(getView().findViewById(R.id.rvNews), "Permissions were not granted.", Snackbar.LENGTH_SHORT);
                snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), android.R.color.white));
                TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
                textView.setTextColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

                snackbar.show();
            }
        } else {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

}
