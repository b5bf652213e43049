/*
 * Shows the Global Top 30 chart through two dependent Volley requests. loadImageAndText fetches
 * the chart's description and image into the image and content fields. Only on success does it
 * call loadChart, which fetches the song array, parses it into ChartItems and hands the list,
 * image and content to the adapter before redrawing. A failure in either request, or a JSON key
 * missing from either reply, hides the spinner and shows the error label. onDestroyView cancels
 * both request tags, so callbacks that call getView() are not delivered after the view is gone.
 */
package za.co.solrovel.ofm.OnAir;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;
import com.android.volley.toolbox.JsonObjectRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link GlobalTop30Fragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class GlobalTop30Fragment extends Fragment {

    /**
     * Filled by the info request and copied into the adapter before the chart is shown; the header
     * row binds these values.
     */
    private String image = "";
    private String content = "";

    public static GlobalTop30Fragment newInstance() {
        GlobalTop30Fragment fragment = new GlobalTop30Fragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_globaltop30, container, false);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rvGlobalTop30);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Listing type 0 selects the Top 30 header layout for row 0.
        rv.setAdapter(new GlobalTop30RecyclerAdapter(0));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle params = new Bundle();
        params.putString("fcm_fragment_id", "fragment_top_30");
        params.putString("fcm_fragment_title", "Global Top 30");
        // Logs a fragment_view analytics event each time the view is created.
        AppController.getInstance().getFirebaseAnalytics().logEvent("fragment_view", params);

        final ProgressBar pb = (ProgressBar)view.findViewById(R.id.pbLoading);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        loadImageAndText();
    }

    private void loadImageAndText() {

        String url = "http://api.station.example/api/Charts/GetCatChartInfo?id=1";
        JsonObjectRequest request = new JsonObjectRequest(Request.Method.GET, url, null, new Response.Listener<JSONObject>() {
            @Override
            public void onResponse(JSONObject response) {

                try {
                    // Kept in fields because they must still be available when loadChart's
                    // callback runs, after a second network round trip.
                    content = response.getString("description");
                    image = response.getString("image");

                    // The chart is requested only after the info succeeds, so the list never
                    // appears without its header text and image.
                    loadChart();

                } catch (JSONException e) {
                    e.printStackTrace();
                    getView().findViewById(R.id.pbLoading).setVisibility(View.GONE);
                    getView().findViewById(R.id.lblError).setVisibility(View.VISIBLE);
                }

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                VolleyLog.d("MUSIC AWN", "Error: " + error.getMessage());

                // Without the chart's info the chart isn't loaded, so the error shows.
                getView().findViewById(R.id.pbLoading).setVisibility(View.GONE);
                getView().findViewById(R.id.lblError).setVisibility(View.VISIBLE);
            }
        });

        // Allows 20000 ms per attempt for the info request, with Volley's default retry count and
        // backoff.
        request.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(request, "l_json_content");
    }

    private void loadChart() {

        String url = getResources().getString(R.string.api_globaltop30);

        JsonArrayRequest request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {

                        try {

                            ArrayList<ChartItem> items = parse(response);

                            RecyclerView rv = (RecyclerView) getView().findViewById(R.id.rvGlobalTop30);
                            // Inserts a null placeholder that the adapter renders as the header
                            // row, so 30 songs become 31 rows.
                            items.add(0, null);

                            ((GlobalTop30RecyclerAdapter) rv.getAdapter()).setItems(items);

                            ((GlobalTop30RecyclerAdapter) rv.getAdapter()).image = image;
                            ((GlobalTop30RecyclerAdapter) rv.getAdapter()).content = content;
                            // The image and content are set on the adapter before this notify, so
                            // the header row picks them up when it rebinds.
                            rv.getAdapter().notifyDataSetChanged();

                            RelativeLayout frameLayout = (RelativeLayout) getView().findViewById(R.id.relProgressLayout);
                            frameLayout.setVisibility(View.GONE);
                            rv.setVisibility(View.VISIBLE);
                        }
                        catch (JSONException ex) {

                            ex.printStackTrace();
                            getView().findViewById(R.id.pbLoading).setVisibility(View.GONE);
                            getView().findViewById(R.id.lblError).setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                VolleyLog.d("OFM GLOBAL TOP 30", "Error: " + error.getMessage());

                ProgressBar pb = (ProgressBar)getView().findViewById(R.id.pbLoading);
                pb.setVisibility(View.GONE);

                TextView tvError = (TextView)getView().findViewById(R.id.lblError);
                tvError.setVisibility(View.VISIBLE);
            }
        });

        // Uses the tag that onDestroyView cancels.
        AppController.getInstance().addToRequestQueue(request, "json_array_globaltop30");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        if(AppController.getInstance().getRequestQueue() != null){
            AppController.getInstance().getRequestQueue().cancelAll("json_array_globaltop30");
            AppController.getInstance().getRequestQueue().cancelAll("l_json_content");
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Uses ThisWeek as the shown position and passes the real songId, so likes in this chart are
     * also reported to the server.
     */
    private ArrayList<ChartItem> parse(JSONArray rawItems) throws JSONException {

        ArrayList<ChartItem> items = new ArrayList<>();

        for(int i=0;i<rawItems.length();i++){

            JSONObject rawItem = rawItems.getJSONObject(i);

            items.add(new ChartItem(rawItem.getInt("ThisWeek"),
                    rawItem.getString("Title"),
                    rawItem.getString("Artist"),
                    rawItem.getString("homepageImage"),
                    rawItem.getInt("songId")));
        }

        return items;
    }
}
