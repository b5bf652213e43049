/*
 * Shows two horizontal article lists for the agriculture news and the "Before Dawn" sections, each
 * fetched as a JSON array with Volley when the view is created and again on swipe-to-refresh or
 * retry. populateArticles resets the shared loaded flags and sends one tagged request per section.
 * Each success callback parses the array into Article objects, binds them to its RecyclerView and
 * "more" button, and marks its section as loaded. The spinner gives way to the content only once
 * every flag is set. A failed request shows the error label and a retry button instead.
 */
package za.co.solrovel.ofm.Media.Agriculture;

import android.content.Intent;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.format.DateUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.cardview.widget.CardView;
import androidx.core.widget.NestedScrollView;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.swiperefreshlayout.widget.SwipeRefreshLayout;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;

import java.text.ParseException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.Adapters.ArticleListDataAdapter;
import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.Media.Article;
import za.co.solrovel.ofm.Media.News.MoreNewsActivity;
import za.co.solrovel.ofm.Media.Podcast;
import za.co.solrovel.ofm.R;

/**
 *
 * Use the {@link Agriculture2Fragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class Agriculture2Fragment extends Fragment {
    /**
     * One flag per section, indexed by the section number passed to getNewsByCat (0 agriculture
     * news, 1 Before Dawn); it is replaced with a fresh all-false array on every load.
     */
    private boolean[] loaded;

    public Agriculture2Fragment() {
        // Required empty public constructor
    }

    /**
     * Use this factory method to create a new instance of
     * this fragment.
     *
     * @return A new instance of fragment Agriculture2Fragment.
     */
    public static Agriculture2Fragment newInstance() {
        Agriculture2Fragment fragment = new Agriculture2Fragment();
        return fragment;
    }

    /**
     * Inflates without attaching to container, because the fragment manager adds the returned view
     * itself.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        return inflater.inflate(R.layout.fragment_agriculture2, container,
                false);
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        ProgressBar pbLoading = view.findViewById(R.id.pbLoading);
        // MULTIPLY tints the indeterminate spinner drawable with the app's primary colour.
        pbLoading.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        SwipeRefreshLayout swipeRefreshLayout = view.findViewById(R.id.swipeContainer);
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        // A pull-down reruns the full two-section load; the refresh indicator is turned off only
        // when both sections finish or one of them fails.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                populateArticles(view);
            }
        });
        populateArticles(view);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Cancels in-flight section requests by their tags, so Volley does not deliver their
        // callbacks to a destroyed view.
        if (AppController.getInstance().getRequestQueue() != null) {
            AppController.getInstance().getRequestQueue().cancelAll("json_array_agrinews");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_beforedawn");
        }
        Runtime.getRuntime().gc();
    }


    /**
     * Builds an Article for each object in order, with its nested podcast list; any missing or
     * mistyped key throws JSONException, which abandons the whole section.
     */
    private ArrayList<Article> parse(JSONArray dataArray) throws JSONException {
        ArrayList<Article> articles = new ArrayList<>();
        for (int n = 0; n < dataArray.length(); n++) {
            JSONObject articleObject = dataArray.getJSONObject(n);
            // Every article must carry a "podCasts" array, even an empty one, or getJSONArray
            // throws.
            JSONArray podcastArr = articleObject.getJSONArray("podCasts");
            ArrayList<Podcast> podcasts = new ArrayList<>();
            for (int i = 0; i < podcastArr.length(); i++) {
                JSONObject podcastObj = podcastArr.getJSONObject(i);
                Podcast podcast = new Podcast(
                        podcastObj.getString("heading"),
                        podcastObj.getString("podcast"),
                        podcastObj.getString("iono")
                );
                podcasts.add(podcast);
            }

            // The start date is turned into a relative label such as "5 minutes ago" here, so
            // Article holds display text rather than a timestamp.
            Article article = new Article(
                    articleObject.getInt("TID"),
                    articleObject.getString("heading"),
                    articleObject.getString("teaser"),
                    articleObject.getString("content"),
                    getTimeDiff(articleObject.getString("startdate")),
                    articleObject.getString("articleImage"),
                    articleObject.getString("articleThumbnail"),
                    podcasts
            );
            articles.add(article);
        }
        return articles;
    }

    /**
     * Tries day/month/year with slashes first, then ISO-style year-month-day, and measures the
     * parsed time against the current clock; both patterns use the device's default time zone.
     */
    private String getTimeDiff(String date) {
        Date currentDate = new Date(System.currentTimeMillis());
        SimpleDateFormat sdf1 = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
        Date inputDate = null;
        try {
            inputDate = sdf1.parse(date);
        } catch (ParseException e) {
            e.printStackTrace();
        }

        if (inputDate == null) {
            // Reached only when the slash pattern failed, so a string that matches the first
            // pattern never gets this second parse.
            sdf1 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                inputDate = sdf1.parse(date);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }
        // A minimum resolution of 0 lets spans under a minute be given in seconds.
        // A date in neither form leaves the label empty.
        if (inputDate == null) return "";
        CharSequence diff = DateUtils.getRelativeTimeSpanString(inputDate.getTime(), currentDate.getTime(), 0);
        return diff.toString();
    }

    /**
     * Both requests are queued together and answer in any order; the section index, not arrival
     * order, decides which list and flag each response fills.
     */
    private void populateArticles(final View view) {
        loaded = new boolean[]{false, false};
        // The same base URL without the "0/5" suffix is later handed to the "more" screen, so that
        // suffix exists only on this first request.
        getNewsByCat("json_array_agrinews", getResources().getString(R.string.api_agrinews) + "0/" + "5", 0, view);
        getNewsByCat("json_array_beforedawn", getResources().getString(R.string.api_beforedawn) + "0/" + "5", 1, view);
    }

    /**
     * Queues one GET for a section; tag lets onDestroyView cancel it, and section picks the title,
     * base URL and view ids the response is bound to.
     */
    private void getNewsByCat(String tag, String strURL, final int section, final View view) {
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(strURL
                , new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                Log.d("ARTICLE", response.toString());
                try {
                    final ArrayList<Article> articles = parse(response);
                    LinearLayoutManager layoutManager;
                    ArticleListDataAdapter itemListDataAdapter;
                    RecyclerView recyclerView;
                    Button bMore;
                    String strTitle = "";
                    String strURL = "";
                    int recyclerId = 0;
                    int btnId = 0;

                    // Any section value other than 0 or 1 leaves both ids at 0, so findViewById
                    // would return null.
                    if (section == 0) {
                        strTitle = "News";
                        strURL = getResources().getString(R.string.api_agrinews);
                        recyclerId = R.id.recycler_AgriNews;
                        btnId = R.id.btnMoreAgriNews;
                    } else if (section == 1) {
                        strTitle = "Before Dawn";
                        strURL = getResources().getString(R.string.api_beforedawn);
                        recyclerId = R.id.recycler_beforedawn;
                        btnId = R.id.btnMorebeforedawn;
                    }

                    // A new adapter and layout manager are installed on every response, so a
                    // refresh replaces the list wholesale.
                    recyclerView = view.findViewById(recyclerId);
                    recyclerView.setHasFixedSize(true);
                    itemListDataAdapter = new ArticleListDataAdapter(articles);
                    layoutManager = new LinearLayoutManager(getContext(),
                            LinearLayoutManager.HORIZONTAL, false);
                    recyclerView.setLayoutManager(layoutManager);
                    recyclerView.setAdapter(itemListDataAdapter);
                    // Turning off nested scrolling leaves vertical drags to the enclosing
                    // NestedScrollView while the list scrolls sideways.
                    recyclerView.setNestedScrollingEnabled(false);
                    // The click listener needs effectively final copies of the values chosen
                    // above.
                    final String finalStrTitle = strTitle;
                    final String finalStrURL = strURL;
                    bMore = view.findViewById(btnId);
                    bMore.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intent = new Intent(getActivity(), MoreNewsActivity.class);
                            intent.putExtra("title", finalStrTitle);
                            intent.putExtra("url", finalStrURL);
                            // Article is sent as a Parcelable list, so the "more" screen starts
                            // with the already-fetched items before it loads further ones.
                            intent.putParcelableArrayListExtra("articles", articles);
                            v.getContext().startActivity(intent, null);
                        }
                    });

                    // Marks only this section; the loop below waits for the other one.
                    loaded[section] = true;

                    // For example, after only section 1 answers, loaded is {false, true} and done
                    // stays false, so the spinner remains.
                    boolean done = true;
                    for (int i = 0; i < loaded.length; i++) {
                        if (!loaded[i]) {
                            done = false;
                        }
                    }

                    if (done) {
                        RelativeLayout relProgressLayout = view.findViewById(R.id.relProgressLayout);
                        relProgressLayout.setVisibility(View.GONE);
                        NestedScrollView layout_news = view.findViewById(R.id.layout_news);
                        layout_news.setVisibility(View.VISIBLE);
                        // Clears the refreshing state a pull-down left behind, in addition to
                        // revealing the content.
                        SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.swipeContainer);
                        swipeRefreshLayout.setVisibility(View.VISIBLE);
                        swipeRefreshLayout.setRefreshing(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A section that can't be read shows the error in place of the spinners.
                    view.findViewById(R.id.pbLoading).setVisibility(View.GONE);
                    view.findViewById(R.id.lblError).setVisibility(View.VISIBLE);
                    ((SwipeRefreshLayout) view.findViewById(R.id.swipeContainer)).setRefreshing(false);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // One failing section is enough to hide the content and show the error, even if
                // the other section succeeds.
                VolleyLog.d("OFM NEWS", "Error: " + error.getMessage());
                final RelativeLayout relProgressLayout = view.findViewById(R.id.relProgressLayout);
                relProgressLayout.setVisibility(View.VISIBLE);
                final ProgressBar progressBar = view.findViewById(R.id.pbLoading);
                progressBar.setVisibility(View.GONE);
                final TextView lblError = view.findViewById(R.id.lblError);
                lblError.setVisibility(View.VISIBLE);
                final CardView cardButton = getView().findViewById(R.id.cardButtonRetryButton);
                cardButton.setVisibility(View.VISIBLE);
                // A new click listener replaces the previous one on each error, so a retry is not
                // run twice.
                Button btnRetry = (Button) getView().findViewById(R.id.btnRetry);
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        lblError.setVisibility(View.GONE);
                        cardButton.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        // Retry reloads both sections, because populateArticles resets every
                        // loaded flag.
                        populateArticles(view);
                    }
                });
                SwipeRefreshLayout swipeRefreshLayout = getView().findViewById(R.id.swipeContainer);
                swipeRefreshLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }
        });
        // Allows 20 seconds per attempt, with Volley's default retry count and backoff multiplier.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // The tag must match one of the names cancelled in onDestroyView.
        AppController.getInstance().addToRequestQueue(jsonArrayRequest, tag);
    }
}
