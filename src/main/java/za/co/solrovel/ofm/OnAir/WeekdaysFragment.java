/*
 * Lists the weekday shows and owns the request tag shared with SundaysFragment. An empty adapter
 * is set when the view is inflated, and the full schedule is downloaded once the view exists. The
 * parsed list then replaces the adapter's list, or an error label appears. Parsing keeps only
 * ScheduleType 0 and drops a show whose heading equals the last kept show's, so consecutive
 * same-heading slots show as one row. Leaving the view cancels all requests queued under
 * STRING_TAG.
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

public class WeekdaysFragment extends Fragment {

    public WeekdaysFragment() {

    }

    public static WeekdaysFragment newInstance() {
        return new WeekdaysFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_weekdays, container, false);

        // rvGlobalTop30 is the list inside fragment_weekdays, and the response listener looks it
        // up again by the same id.
        RecyclerView recyclerView = view.findViewById(R.id.rvGlobalTop30);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Stays empty until the download completes, and is cast back to ScheduleRecyclerAdapter
        // when the response arrives.
        ScheduleRecyclerAdapter adapter = new ScheduleRecyclerAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Progress Bar color
        final ProgressBar progressBar = view.findViewById(R.id.pbLoading);
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(view.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        // All three pages fetch this same full schedule and keep only their own type.
        String url = "http://api.station.example/api/schedule/CompleteSchedules";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Any element that lacks a key or holds a non-number ScheduleType or
                            // BlogId throws JSONException. The whole list is then abandoned and
                            // the error label is shown.
                            ArrayList<ScheduleItem> items = parse(response);

                            RecyclerView recyclerView = view.findViewById(R.id.rvGlobalTop30);
                            ScheduleRecyclerAdapter adapter = (ScheduleRecyclerAdapter) recyclerView.getAdapter();
                            adapter.setItems(items);
                            // Required because setItems leaves the RecyclerView unaware of the new
                            // list.
                            recyclerView.getAdapter().notifyDataSetChanged();

                            RelativeLayout relativeLayout = view.findViewById(R.id.relProgressLayout);
                            // Hiding the whole progress layout removes the spinner before the list
                            // is made visible.
                            relativeLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            view.findViewById(R.id.lblError).setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("WEEKDAYS", "Error: " + error.getMessage());
                // A network or HTTP failure ends the same way as a parse failure: the spinner is
                // gone and the error label is shown.
                progressBar.setVisibility(View.GONE);
                TextView lblError = view.findViewById(R.id.lblError);
                lblError.setVisibility(View.VISIBLE);
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonArrayRequest, STRING_TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        if (AppController.getInstance().getRequestQueue() != null) {
            // Cancelling stops the listeners, which keep the destroyed view, from being called
            // later. The Sunday page's pending request is cancelled too, because it shares this
            // tag.
            AppController.getInstance().getRequestQueue().cancelAll(STRING_TAG);
        }
        Runtime.getRuntime().gc();
    }

    /**
     * Type-0 headings A, A, B, A keep A, B, A, because only neighbours are compared. For A (type
     * 0), X (type 2), A (type 0), only the first A is kept, because the Sunday item is never added
     * and so does not break the run.
     */
    private ArrayList<ScheduleItem> parse(JSONArray jsonArray) throws JSONException {
        ArrayList<ScheduleItem> aItems = new ArrayList<>();
        for (int i = 0; i < jsonArray.length(); i++) {
            JSONObject obj = jsonArray.getJSONObject(i);
            ScheduleItem schedule = new ScheduleItem(
                    obj.getString("ImageUrl"),
                    obj.getString("ShowHeading"),
                    obj.getString("Presenter"),
                    obj.getString("StartTime"),
                    obj.getString("EndTime"),
                    obj.getInt("ScheduleType"),
                    obj.getInt("BlogId")
            );

            //0  == Weekdays Schedule
            //1 == Saturdays
            //2 == Sundays
            if (schedule.getScheduleType() == 0) {

                // skip a show that directly repeats the previous one
                if (aItems.size() > 0) {
                    // Compares with the last item kept, not the previous array element, so the
                    // first entry of a repeated run is kept along with its times.
                    if (!aItems.get(aItems.size()-1).getShowHeading().equals(schedule.getShowHeading())) {
                        aItems.add(schedule);
                    }
                } else {
                    aItems.add(schedule);
                }

            }
        }
        return aItems;
    }

    /**
     * Package-visible so that SundaysFragment can queue and cancel requests under the same tag.
     */
    static final String STRING_TAG = "json_array_weekdays";
}
