/*
 * Builds a page of news sections, each a horizontal strip of articles loaded as a JSON array from
 * its own API address. onViewCreated styles the spinner and the pull-to-refresh control, then
 * calls populateArticles. populateArticles resets an eleven-slot completion array and queues one
 * tagged Volley request per section through getNewsByCat; onDestroyView cancels those tags. Each
 * success handler parses its array (parseTopNews for section 10, parse for the rest), binds an
 * adapter to that section's RecyclerView and wires its "more" button. The progress layout gives
 * way to the content only once every slot is true, while a failed request shows an error label and
 * a retry button that reloads every section.
 */
package za.co.solrovel.ofm.Media.News;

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
import za.co.solrovel.ofm.Media.Podcast;
import za.co.solrovel.ofm.R;

public class News2Fragment extends Fragment {

    /**
     * One completion flag per section index, 0 to 9 for the categories and 10 for top news, as
     * assigned in populateArticles. Section handlers share it and set their own slot.
     */
    private boolean loaded[] ;

    public News2Fragment() {

    }

    public static News2Fragment newInstance() {
        News2Fragment fragment = new News2Fragment();
        return fragment;
    }


    /**
     * attachToRoot is false because the fragment manager adds the returned view to the container
     * itself.
     */
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_news2, container, false);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        final ProgressBar pb =((ProgressBar)view.findViewById(R.id.pbLoading));
        // MULTIPLY tints the indeterminate spinner with the primary colour while keeping its
        // shape.
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        final SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)view.findViewById(R.id.swipeContainer);
        // Configure the refreshing colors
        swipeRefreshLayout.setColorSchemeResources(R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary,
                R.color.colorPrimary);

        // A pull reloads all eleven sections. The refresh animation is stopped by the response
        // handlers: once all sections load, when a response can't be parsed, or when a request
        // fails.
        swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
            @Override
            public void onRefresh() {
                populateArticles(view);
            }
        });

        populateArticles(view);
    }

    /**
     * Every response handler touches this fragment's views and resources, so pending requests are
     * cancelled when its view is destroyed. Each tag here must match a cache_tag passed to getNewsByCat in
     * populateArticles, or that request survives.
     */
    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (AppController.getInstance().getRequestQueue() != null) {
            AppController.getInstance().getRequestQueue().cancelAll("json_array_topnews");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_localnews");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_nationalnews");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_africanews");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_worldnews");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_businessnews");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_specialreports");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_offbeat");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_humaninterest");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_pleasenote");
            AppController.getInstance().getRequestQueue().cancelAll("json_array_pressoffice");
        }
        Log.d("onDestroyView", "onDestroyView News");
        // Only asks the runtime to collect; the call does not force one.
        Runtime.getRuntime().gc();
    }


    @Override
    public void onDestroy() {
        super.onDestroy();
    }

    /**
     * Turns each object in the array into an Article, turning its nested podCasts array into
     * Podcasts in the same order. A missing key or wrong type throws JSONException out of the
     * whole call, so one bad item drops the entire section. The thumbnail is read from
     * articleThumbnail, and startdate becomes a relative label through getTimeDiff.
     */
    private ArrayList<Article> parse(JSONArray json) throws JSONException {
        ArrayList<Article> archive = new ArrayList<Article>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jobj = json.getJSONObject(i);
            JSONArray jarray = jobj.getJSONArray("podCasts");
            ArrayList<Podcast> arrlist = new ArrayList<Podcast>();
            for (int j = 0; j < jarray.length(); j++) {
                JSONObject jobj1 = jarray.getJSONObject(j);
                Podcast po = new Podcast(jobj1.getString("heading"), jobj1.getString("podcast"), jobj1.getString("iono"));
                arrlist.add(po);
            }
            Article article = new Article(
                    jobj.getInt("TID"),
                    jobj.getString("heading"),
                    jobj.getString("teaser"),
                    jobj.getString("content"),
                    getTimeDiff(jobj.getString("startdate")),
                    jobj.getString("articleImage"),
                    jobj.getString("articleThumbnail"),
                    arrlist
            );
            archive.add(article);
        }
        return archive;
    }

    /**
     * Same as parse except that the thumbnail is read from the key thumbnail. It is used only for
     * section 10.
     */
    private ArrayList<Article> parseTopNews(JSONArray json) throws JSONException {
        ArrayList<Article> archive = new ArrayList<Article>();
        for (int i = 0; i < json.length(); i++) {
            JSONObject jobj = json.getJSONObject(i);
            JSONArray jarray = jobj.getJSONArray("podCasts");
            ArrayList<Podcast> arrlist = new ArrayList<Podcast>();
            for (int j = 0; j < jarray.length(); j++) {
                JSONObject jobj1 = jarray.getJSONObject(j);
                Podcast po = new Podcast(jobj1.getString("heading"), jobj1.getString("podcast"), jobj1.getString("iono"));
                arrlist.add(po);
            }
            Article article = new Article(
                    jobj.getInt("TID"),
                    jobj.getString("heading"),
                    jobj.getString("teaser"),
                    jobj.getString("content"),
                    getTimeDiff(jobj.getString("startdate")),
                    jobj.getString("articleImage"),
                    jobj.getString("thumbnail"),
                    arrlist
            );
            archive.add(article);
        }
        return archive;
    }

    /**
     * Parses start in one of two layouts, both with 24-hour time in the default time zone, and
     * returns how long ago it was as a phrase from DateUtils measured against now. For example, a
     * start 30 seconds back gives a seconds phrase, and one 90 seconds back gives a one-minute
     * phrase.
     */
    private String getTimeDiff(String start) {


        Date d1 = null;
        Date d2 = null;

        d2 = new Date(System.currentTimeMillis());

        // Day, then month as one or more digits, then a four-digit year, separated by slashes. A
        // hyphenated year-first string fails here at the first separator.
        SimpleDateFormat format = new SimpleDateFormat("dd/M/yyyy HH:mm:ss");

        try {
            d1 = format.parse(start);

        } catch (ParseException e) {
            e.printStackTrace();
        }if(d1 == null){
            SimpleDateFormat format2 = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
            try {
                d1 = format2.parse(start);
            } catch (ParseException e) {
                e.printStackTrace();
            }
        }

        // A minimum resolution of 0 lets very recent items show in seconds rather than being
        // rounded up to minutes.
        // A date in neither form leaves the label empty.
        if (d1 == null) return "";
        CharSequence diff = DateUtils.getRelativeTimeSpanString(d1.getTime(), d2.getTime(), 0);
        return diff.toString();
    }

    /**
     * Clears the completion flags, then queues eleven requests at once, each on its category's
     * base URL with "0/5" appended. Responses can come back in any order, which is why completion
     * is tracked per slot and not by arrival. The same base URL without the suffix is what the
     * matching handler later hands to MoreNewsActivity.
     */
    private void populateArticles(final View view) {
        // A fresh array on every call, so a refresh or retry starts with all eleven sections
        // unfinished.
        loaded = new boolean[11];
        for(int i = 0; i<11;i++) {
            loaded[i] = false;
        }

        // Top news uses index 10, which sends its response through parseTopNews.
        String topNews = getResources().getString(R.string.api_topnews_10)+"0/5";
        getNewsByCat("json_array_topnews", topNews, 10, view);

        String local = getResources().getString(R.string.api_localnews_10)+ "0/5";
        getNewsByCat("json_array_localnews", local, 0,view);

        String national = getResources().getString(R.string.api_nationalnews_10)+ "0/5";
        getNewsByCat("json_array_nationalnews", national, 1,view);

        String africa = getResources().getString(R.string.api_africanews_10)+ "0/5";
        getNewsByCat("json_array_africanews", africa, 2,view);

        String world = getResources().getString(R.string.api_worldnews_10)+ "0/5";
        getNewsByCat("json_array_worldnews", world, 3,view);

        String business= getResources().getString(R.string.api_businessnews_10)+ "0/5";
        getNewsByCat("json_array_businessnews", business, 4,view);

        String special= getResources().getString(R.string.api_specialreports_10)+ "0/5";
        getNewsByCat("json_array_specialreports", special, 5,view);

        String offbeat= getResources().getString(R.string.api_offbeat_10)+ "0/5";
        getNewsByCat("json_array_offbeat", offbeat, 6,view);

        String human= getResources().getString(R.string.api_humaninterest_10)+ "0/5";
        getNewsByCat("json_array_humaninterest", human, 7,view);

        String pleasenote= getResources().getString(R.string.api_pleasenote_10)+ "0/5";
        getNewsByCat("json_array_pleasenote", pleasenote, 8,view);

        String press= getResources().getString(R.string.api_pressoffice_10)+ "0/5";
        getNewsByCat("json_array_pressoffice", press, 9,view);

    }

    /**
     * Builds one GET for a JSON array and queues it under cache_tag. section selects the parser
     * and, in the handler, the title, base URL, RecyclerView and button IDs. view is the root
     * passed in, and the handlers look their widgets up in it.
     */
    private void getNewsByCat(String cache_tag, final String url, final int section, final View view) {
        JsonArrayRequest req = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {

                            ArrayList<Article> archive;
                            // Only section 10 uses the thumbnail key that parseTopNews reads.
                            if(section!=10)
                                archive = parse(response);
                            else
                                archive = parseTopNews(response);

                            // Each branch below sets all four values for one index from 0 to 10.
                            String strTitle="", strURL="";
                            int recyclerIDName=0, btnMoreID=0;

                            if(section==0){
                                strTitle = "Local";
                                strURL = getResources().getString(R.string.api_localnews_10);
                                recyclerIDName = R.id.recycler_local;
                                btnMoreID = R.id.btnMoreLocal;
                            }
                            else if(section==1){
                                strTitle = "National";
                                strURL = getResources().getString(R.string.api_nationalnews_10);
                                recyclerIDName = R.id.recycler_National;
                                btnMoreID = R.id.btnMoreNational;
                            }
                            else if(section==2){
                                strTitle = "Africa";
                                strURL = getResources().getString(R.string.api_africanews_10);
                                recyclerIDName = R.id.recycler_Africa;
                                btnMoreID = R.id.btnMoreAfrica;
                            }
                            else if(section==3){
                                strTitle= "World";
                                strURL = getResources().getString(R.string.api_worldnews_10);
                                recyclerIDName = R.id.recycler_World;
                                btnMoreID = R.id.btnMoreWorld;
                            }
                            else if(section==4){
                                strTitle= "Business";
                                strURL = getResources().getString(R.string.api_businessnews_10);
                                recyclerIDName = R.id.recycler_Bussiness;
                                btnMoreID = R.id.btnMoreBussiness;
                            }
                            else if(section==5){
                                strTitle= "Special Reports";
                                strURL = getResources().getString(R.string.api_specialreports_10);
                                recyclerIDName = R.id.recycler_Special;
                                btnMoreID = R.id.btnMoreSpecial;
                            }
                            else if(section==6){
                                strTitle= "Off Beat";
                                strURL = getResources().getString(R.string.api_offbeat_10);
                                recyclerIDName = R.id.recycler_Offbeat;
                                btnMoreID = R.id.btnMoreOffbeat;
                            }
                            else if(section==7){
                                strTitle= "Human Interest";
                                strURL = getResources().getString(R.string.api_humaninterest_10);
                                recyclerIDName = R.id.recycler_Human;
                                btnMoreID = R.id.btnMoreHuman;
                            }
                            else if(section==8){
                                strTitle= "Please Note";
                                strURL = getResources().getString(R.string.api_pleasenote_10);
                                recyclerIDName = R.id.recycler_Please;
                                btnMoreID = R.id.btnMorePlease;
                            }
                            else if(section==9){
                                strTitle= "Press Office";
                                strURL = getResources().getString(R.string.api_pressoffice_10);
                                recyclerIDName = R.id.recycler_Press;
                                btnMoreID = R.id.btnMorePress;
                            }
                            else if(section==10){
                                strTitle= "Top News";
                                strURL = getResources().getString(R.string.api_topnews_10);
                                recyclerIDName = R.id.recycler_topnews;
                                btnMoreID = R.id.btnMoreTopNews;
                            }

                            // Looked up on every response, so a refresh replaces the strip's
                            // adapter with the newly parsed list.
                            RecyclerView recyclerView = (RecyclerView) view.findViewById(recyclerIDName);
                            recyclerView.setHasFixedSize(true);

                            ArticleListDataAdapter itemListDataAdapter = new ArticleListDataAdapter(archive);

                            // Horizontal and not reversed, so the first article in the response
                            // sits at the left.
                            recyclerView.setLayoutManager(new LinearLayoutManager(getContext(), LinearLayoutManager.HORIZONTAL, false));
                            recyclerView.setAdapter(itemListDataAdapter);
                            // Nested scrolling is off so that vertical scrolling is left to the
                            // enclosing NestedScrollView.
                            recyclerView.setNestedScrollingEnabled(false);

                            // The branches reassign these locals, so the anonymous listener needs
                            // final copies it can capture.
                            final String finalStrTitle = strTitle;
                            final String finalStrURL = strURL;
                            final ArrayList<Article> articles = archive;

                            ((Button) view.findViewById(btnMoreID)).setOnClickListener(new View.OnClickListener() {

                                @Override
                                public void onClick(View v) {
                                    // An ArrayList selects the Serializable overload of putExtra,
                                    // so each Article and its Podcasts must serialize into the
                                    // intent.
                                    Intent intent = new Intent(getActivity(), MoreNewsActivity.class);
                                    intent.putExtra("title", finalStrTitle);
                                    intent.putExtra("url", finalStrURL);
                                    intent.putExtra("articles", articles);

                                    v.getContext().startActivity(intent, null);
                                }
                            });

                            // Set only after a clean parse and bind. If this section throws
                            // JSONException, its flag stays false and the error shows.
                            loaded[section] = true ;

                            // For example, if the World section (index 3) arrives last, each of
                            // the ten earlier handlers finds a false slot and leaves the spinner
                            // up. The eleventh finds none and reveals the page.
                            boolean alldone = true;
                            for(int i = 0; i<loaded.length;i++) {
                                if(loaded[i] == false){
                                    alldone = false;
                                    break;
                                }
                            }if(alldone) {
                                ((RelativeLayout)view.findViewById(R.id.relProgressLayout)).setVisibility(View.GONE);
                                NestedScrollView layout_news = (NestedScrollView)view.findViewById(R.id.layout_news);
                                layout_news.setVisibility(View.VISIBLE);
                                // Made visible again because the error path hides it.
                                // setRefreshing(false) ends any pull animation.
                                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipeContainer);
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

                        // Logs the full response with its URL, whether or not it parsed.
                        Log.d("OFM News", response.toString() + " " + url);
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Runs once the retry policy gives up or the server returns an error. Every
                // failing section runs it, and the last one to fail sets the retry listener.
                VolleyLog.d("OFM NEWS", "Error: " + error.getMessage() + section);
                ((RelativeLayout)view.findViewById(R.id.relProgressLayout)).setVisibility(View.VISIBLE);
                final ProgressBar pb =((ProgressBar)view.findViewById(R.id.pbLoading));
                pb.setVisibility(View.GONE);
                final TextView lblError = ((TextView)view.findViewById(R.id.lblError));
                lblError.setVisibility(View.VISIBLE);
                final CardView cardButton = ((CardView) getView().findViewById(R.id.cardButtonRetryButton));
                cardButton.setVisibility(View.VISIBLE);
                ((Button)getView().findViewById(R.id.btnRetry)).setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // Retry hides the error widgets, restores the spinner and reloads every
                        // section, not only the one that failed.
                        v.playSoundEffect(SoundEffectConstants.CLICK);
                        lblError.setVisibility(View.GONE);
                        cardButton.setVisibility(View.GONE);
                        pb.setVisibility(View.VISIBLE);
                        populateArticles(view);
                    }
                });
                // Hidden so the partly filled content stays out of view behind the error.
                SwipeRefreshLayout swipeRefreshLayout = (SwipeRefreshLayout)getView().findViewById(R.id.swipeContainer);
                swipeRefreshLayout.setVisibility(View.GONE);
                swipeRefreshLayout.setRefreshing(false);
            }

        });
        // 20,000 ms timeout with one retry. With the default backoff multiplier of 1, the retry
        // waits 20,000 + 20,000 × 1 = 40,000 ms.
        req.setRetryPolicy(new DefaultRetryPolicy(20 * 1000, 1, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(req, cache_tag);
    }

}
