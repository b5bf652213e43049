/*
 * Shows a Top 40 chart. onCreateView builds a RecyclerView with a GlobalTop30RecyclerAdapter in
 * header mode 4, and onViewCreated then fetches the chart as a JSON array with Volley. On success,
 * parse turns each object into a ChartItem, a null header slot is put at index 0, and the list
 * replaces the loading panel. On failure the spinner is hidden and an error or header label is
 * shown instead. The request is tagged so onDestroyView can cancel it once the view is gone, which
 * stops Volley from delivering a late callback.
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
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.JsonArrayRequest;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

/**
 * A simple {@link Fragment} subclass.
 * Use the {@link AWNTop40Fragment#newInstance} factory method to
 * create an instance of this fragment.
 *
 */
public class AWNTop40Fragment extends Fragment {

    public static AWNTop40Fragment newInstance() {
        AWNTop40Fragment fragment = new AWNTop40Fragment();
        return fragment;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_awntop40, container, false);

        RecyclerView rv = (RecyclerView) view.findViewById(R.id.rvSATop5);
        rv.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Listing type 4 makes the adapter inflate the Top 40 header layout for row 0; the adapter
        // holds an empty list until the request returns.
        rv.setAdapter(new GlobalTop30RecyclerAdapter(4));

        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        
        final ProgressBar progressBar = (ProgressBar)view.findViewById(R.id.pbLoading);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(view.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        String url = "http://api.station.example/api/charts/Top40";
        // Volley delivers both callbacks on the main thread, so they may change views directly.
        JsonArrayRequest request = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Throws JSONException if any entry lacks a required key, which lands
                            // in the catch below and shows the error label instead of a partial
                            // list.
                            ArrayList<ChartItem> items = parse(response);

                            RecyclerView rv = (RecyclerView) view.findViewById(R.id.rvSATop5);
                            // The adapter treats position 0 as the header, so a null placeholder
                            // goes there; with 40 entries the adapter then reports 41 rows, and
                            // song rows read indices 1 to 40.
                            items.add(0, null);

                            ((GlobalTop30RecyclerAdapter) rv.getAdapter()).setItems(items);
                            rv.getAdapter().notifyDataSetChanged();

                            // Hiding the whole progress layout removes the spinner and its labels
                            // together before the list is shown.
                            RelativeLayout frameLayout = (RelativeLayout) view.findViewById(R.id.relProgressLayout);
                            frameLayout.setVisibility(View.GONE);
                            rv.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            view.findViewById(R.id.lblError).setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // networkResponse is null when no HTTP reply came back, such as on a timeout or
                // with no connection; that case falls to the generic error label below.
                if (error.networkResponse != null) {

                    VolleyLog.d("OFM OFM Top 10@10", "Error: " + error.networkResponse.data.toString());
                    VolleyLog.d("OFM OFM Top 10@10", "Error: " + error.getMessage() + (new String(error.networkResponse.data)));

                    // A 404 or 302 status shows the header label rather than the error label.
                    if (error.networkResponse.statusCode == 404 || error.networkResponse.statusCode == 302) {
                        progressBar.setVisibility(View.GONE);
                        TextView tvError = view.findViewById(R.id.lblHeader);
                        tvError.setVisibility(View.VISIBLE);
                    } else {
                        progressBar.setVisibility(View.GONE);
                        TextView tvError = view.findViewById(R.id.lblError);
                        tvError.setVisibility(View.VISIBLE);
                    }
                }
                else {
                    progressBar.setVisibility(View.GONE);
                    TextView tvError = view.findViewById(R.id.lblError);
                    tvError.setVisibility(View.VISIBLE);
                }

            }
        });

        // Allows 20000 ms per attempt, with Volley's default retry count and backoff multiplier.
        request.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(request, "json_array_awntop40");
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancelling by the same tag used when queueing stops a late response from reaching a
        // destroyed view.
        if(AppController.getInstance().getRequestQueue() != null){
            AppController.getInstance().getRequestQueue().cancelAll("json_array_awntop40");
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Maps rank, Title, Artist and ImagePath to a ChartItem with song id -1, which makes the
     * adapter skip the server like request, so likes in this chart stay on the device.
     */
    private ArrayList<ChartItem> parse(JSONArray rawItems) throws JSONException {

        ArrayList<ChartItem> items = new ArrayList<>();

        for(int i=0;i<rawItems.length();i++){

            JSONObject rawItem = rawItems.getJSONObject(i);

            items.add(new ChartItem(rawItem.getInt("rank"),
                    rawItem.getString("Title"),
                    rawItem.getString("Artist"),
                    rawItem.getString("ImagePath"),
                    -1));
        }

        return items;
    }
}
