/*
 * Shows a sports page of six horizontal article rows (rugby, soccer, cricket, tennis, golf,
 * other), each filled from its own JSON request. populateArticles replaces the shared six-slot
 * loaded array and fires six tagged Volley requests. Each response is parsed into Article objects
 * with their Podcast lists, bound to that section's RecyclerView and "more" button, and its slot
 * is flagged. Only when all six slots are flagged are the progress layout hidden and the scroll
 * content shown. A request error shows the error label and a retry button; retry, like
 * swipe-to-refresh, restarts all six requests, and onDestroyView cancels them by their tags.
 */
package za.co.solrovel.ofm.Media.Sport;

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
 * A simple {@link Fragment} subclass.
 */
public class Sport2Fragment extends Fragment {
    /**
     * Builds the fragment with no arguments bundle, so it holds no per-instance setup.
     */
    public static Sport2Fragment newInstance() {
        Sport2Fragment fragment = new Sport2Fragment();
        return fragment;
    }

    public Sport2Fragment() {
        // Required empty public constructor
    }

    /**
     * One flag per section index 0 to 5. Each populateArticles call swaps in a fresh all-false
     * array, and every response callback reads and writes it to decide when the whole page is
     * ready.
     */
    private boolean[] loaded;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.fragment_sport2, container, false);
        return v;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        // MULTIPLY tints the indeterminate spinner drawable with the primary colour.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) view.findViewById(R.id.swipeContainer);
        // Four identical entries keep the refresh indicator one colour through its whole animation
        // cycle.
        swipeRefresh.setColorSchemeResources(R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary, R.color.colorPrimary);
        // A pull reloads all six sections, not only the ones that are out of date.
        swipeRefresh.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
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
        // These tags must match the ones passed in populateArticles, or that section's request is
        // not cancelled and its response still arrives after the view is destroyed.
        if (AppController.getInstance().getRequestQueue() != null) {
            AppController.getInstance().getRequestQueue().cancelAll("json_array_rugby");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_soccer");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_cricket");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_tennis");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_golf");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_other");
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Each element must carry a podCasts array and the keys TID, heading, teaser, content,
     * startdate, articleImage and articleThumbnail. A missing key or wrong type throws
     * JSONException for the whole array, so one bad item fails the entire section. An empty array
     * gives an empty list.
     */
    private ArrayList<Article> parse(JSONArray array) throws JSONException {
        ArrayList<Article> articles = new ArrayList<Article>();
        for (int index = 0; index < array.length(); index++) {
            JSONObject obj = array.getJSONObject(index);
            JSONArray podcasts = obj.getJSONArray("podCasts");

            ArrayList<Podcast> podList = new ArrayList<Podcast>();
            // Every podcast entry needs heading, podcast and iono strings, or the whole parse
            // throws.
            for (int post = 0; post < podcasts.length(); post++) {
                JSONObject podObj = podcasts.getJSONObject(post);
                podList.add(new Podcast(podObj.getString("heading"),
                        podObj.getString("podcast"), podObj.getString("iono")));
            }
            // The start date is turned into a relative label here, so the label stays fixed until
            // the next refresh.
            articles.add(new Article(
                    obj.getInt("TID"),
                    obj.getString("heading"),
                    obj.getString("teaser"),
                    obj.getString("content"),
                    getTimeDiff(obj.getString("startdate")),
                    obj.getString("articleImage"),
                    obj.getString("articleThumbnail"), podList));
        }

        return articles;
    }

    /**
     * Tries the day/month/year form first and then the year-month-day form; a ParseException only
     * prints a trace and falls through to the next attempt. Both patterns use the device's default
     * time zone.
     */
    private String getTimeDiff(String dateTime) {
        Date currentDate = new Date(System.currentTimeMillis());
        Date strDate = null;
        SimpleDateFormat dateFormat = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");
        try {
            strDate = dateFormat.parse(dateTime);
        } catch (ParseException e) {
            e.printStackTrace();
        }
        if (strDate == null) {
            dateFormat = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                strDate = dateFormat.parse(dateTime);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A date in neither form leaves the label empty.
        if (strDate == null) return "";
        // A resolution of 0 lets gaps under a minute show in seconds. A time two hours before now
        // gives "2 hours ago", and a time after now gives a label such as "in 2 hours".
        CharSequence result = DateUtils.getRelativeTimeSpanString(strDate.getTime(), currentDate.getTime(), 0);

        return result.toString();
    }

    /**
     * The view passed in must be the fragment root holding every section's list, button and status
     * views, because the callbacks look them all up through it.
     */
    private void populateArticles(final View view) {
        loaded = new boolean[6];
        for (int i = 0; i < 6; i++) {
            loaded[i] = false;
        }

        // Each URL is the category's base string with "0/5" appended. The tag must match
        // onDestroyView, and the index picks the views in the response handler.
        getNewsByCat("json_array_rugby", getResources().getString(R.string.api_rugby) + "0/5", 0, view);
        getNewsByCat("json_array_soccer", getResources().getString(R.string.api_soccer) + "0/5", 1, view);
        getNewsByCat("json_array_cricket", getResources().getString(R.string.api_cricket) + "0/5", 2, view);
        getNewsByCat("json_array_tennis", getResources().getString(R.string.api_tennis) + "0/5", 3, view);
        getNewsByCat("json_array_golf", getResources().getString(R.string.api_golf) + "0/5", 4, view);
        getNewsByCat("json_array_other", getResources().getString(R.string.api_othernews) + "0/5", 5, view);
    }

    /**
     * Queues one request for one section. On success the handler binds that section and checks
     * whether all six are done. On failure it switches the page to the retry state.
     */
    private void getNewsByCat(String JSONtag, String URL, final int section, final View view) {
        JsonArrayRequest req = new JsonArrayRequest(URL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    final ArrayList<Article> articles = parse(response);

                    String strTitle = "";
                    String strURL = "";
                    int recycler_id = 0;
                    int button_id = 0;
                    // These indices must match the ones populateArticles passes. The URL kept here
                    // is the base string without the "0/5" suffix, so the more-news screen gets
                    // the bare category address.
                    if (section == 0) {
                        strTitle = "Rugby";
                        strURL = getResources().getString(R.string.api_rugby);
                        recycler_id = R.id.recycler_Rugby;
                        button_id = R.id.btnMoreRugby;
                    } else if (section == 1) {
                        strTitle = "Soccer";
                        strURL = getResources().getString(R.string.api_soccer);
                        recycler_id = R.id.recycler_Soccer;
                        button_id = R.id.btnMoreSoccer;
                    } else if (section == 2) {
                        strTitle = "Cricket";
                        strURL = getResources().getString(R.string.api_cricket);
                        recycler_id = R.id.recycler_Cricket;
                        button_id = R.id.btnMoreCricket;
                    } else if (section == 3) {
                        strTitle = "Tennis";
                        strURL = getResources().getString(R.string.api_tennis);
                        recycler_id = R.id.recycler_Tennis;
                        button_id = R.id.btnMoreTennis;
                    } else if (section == 4) {
                        strTitle = "Golf";
                        strURL = getResources().getString(R.string.api_golf);
                        recycler_id = R.id.recycler_Golf;
                        button_id = R.id.btnMoreGolf;
                    } else if (section == 5) {
                        strTitle = "Other News";
                        strURL = getResources().getString(R.string.api_othernews);
                        recycler_id = R.id.recycler_Other;
                        button_id = R.id.btnMoreOther;
                    }

                    RecyclerView recyclerView = (RecyclerView) view.findViewById(recycler_id);

                    // The list's size does not depend on its contents, which lets RecyclerView
                    // skip relayout when items change.
                    recyclerView.setHasFixedSize(true);
                    ArticleListDataAdapter adapter = new ArticleListDataAdapter(articles);

                    // Each category is a single horizontally scrolling row.
                    recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                    recyclerView.setAdapter(adapter);

// disable nested scrolling of RecyclerView
                    recyclerView.setNestedScrollingEnabled(false);


                    // Final copies let the anonymous click listener capture the title and URL
                    // chosen above.
                    final String finalStrTitle = strTitle;
                    final String finalStrURL = strURL;
                    // The button opens MoreNewsActivity with the title, the base URL and the
                    // articles already fetched. Passing the list uses the Serializable overload of
                    // putExtra, so Article and Podcast must be serializable for the intent to be
                    // sent.
                    Button btnMoreNews = (Button) view.findViewById(button_id);
                    btnMoreNews.setOnClickListener(new View.OnClickListener() {
                        @Override
                        public void onClick(View v) {
                            Intent intentSearchNews = new Intent(getActivity(), MoreNewsActivity.class);
                            intentSearchNews.putExtra("title", finalStrTitle);
                            intentSearchNews.putExtra("url", finalStrURL);
                            intentSearchNews.putExtra("articles", articles);
                            v.getContext().startActivity(intentSearchNews, null);
                        }
                    });

                    // A section is marked only after its views are bound. A parse failure leaves
                    // it unmarked and shows the error; the content stays hidden until a later
                    // refresh loads all six.
                    loaded[section] = true;

                    // Despite its name, loading ends true only when every one of the six flags is
                    // set. For example, if five sections have arrived and golf has not, it stays
                    // false.
                    boolean loading = true;
                    for (int index = 0; index < loaded.length; index++) {
                        if (loaded[index] == false) {
                            loading = false;
                        }
                    }

                    if (loading) {
                        ((RelativeLayout) view.findViewById(R.id.relProgressLayout)).setVisibility(View.GONE);
                        ((NestedScrollView) view.findViewById(R.id.layout_news)).setVisibility(View.VISIBLE);
                        // getView() is the same root as view while the fragment's view exists.
                        SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
                        swipeRefresh.setVisibility(View.VISIBLE);

                        // Stops the pull-to-refresh spinner once the full page has been rebuilt.
                        swipeRefresh.setRefreshing(false);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                    // A section that can't be read shows the error in place of the spinners.
                    view.findViewById(R.id.pbLoading).setVisibility(View.GONE);
                    view.findViewById(R.id.lblError).setVisibility(View.VISIBLE);
                    ((SwipeRefreshLayout) view.findViewById(R.id.swipeContainer)).setRefreshing(false);
                }
                // Logs the raw response whether parsing succeeded or not.
                Log.d("OFM SPORT FRAGMENT", response.toString());
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("OFM NEWS", "Error: " + error.getMessage());

                ((RelativeLayout) view.findViewById(R.id.relProgressLayout)).setVisibility(View.VISIBLE);
                final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pbLoading);
                pb.setVisibility(View.GONE);
                final TextView lblError = (TextView) view.findViewById(R.id.lblError);
                lblError.setVisibility(View.VISIBLE);
                final CardView cardButton = (CardView) getView().findViewById(R.id.cardButtonRetryButton);
                cardButton.setVisibility(View.VISIBLE);
                Button btnRetry = (Button) getView().findViewById(R.id.btnRetry);
                // Every failing section sets this listener again. All of them do the same thing,
                // so whichever was set last behaves the same.
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        lblError.setVisibility(View.GONE);
                        cardButton.setVisibility(View.GONE);
                        pb.setVisibility(View.VISIBLE);
                        // Retry reloads all six sections, including ones that had already
                        // succeeded, and resets every flag.
                        populateArticles(view);
                    }
                });
                final SwipeRefreshLayout swipeRefresh = (SwipeRefreshLayout) getView().findViewById(R.id.swipeContainer);
                swipeRefresh.setVisibility(View.GONE);
                swipeRefresh.setRefreshing(false);
            }
        });

        // Timeout in milliseconds, number of retries and backoff multiplier
        req.setRetryPolicy(new DefaultRetryPolicy(20000, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, JSONtag);
    }
}
