/*
 * Lists the Sunday shows. onCreateView installs an empty ScheduleRecyclerAdapter, then
 * onViewCreated tints the spinner and queues a request for the full schedule array through the
 * app's shared request queue. On success the response is parsed and items whose ScheduleType is
 * not 2 are dropped. The list is then handed to the adapter and the loading layout gives way to
 * the list. A JSON error or a failed request hides the spinner and shows lblError instead. The
 * request carries WeekdaysFragment's tag, so the cancel in onDestroyView covers every pending
 * request under that tag, including the weekday page's.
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

public class SundaysFragment extends Fragment {

    public SundaysFragment() {

    }

    public static SundaysFragment newInstance() {
        return new SundaysFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, final ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_weekdays, container, false);

        // The weekday layout and its list id are reused for this page.
        RecyclerView recyclerView = view.findViewById(R.id.rvGlobalTop30);

        LinearLayoutManager layoutManager = new LinearLayoutManager(getActivity());
        recyclerView.setLayoutManager(layoutManager);

        // Starts empty so the list shows nothing until the download finishes. The response
        // listener casts getAdapter() back to this type.
        ScheduleRecyclerAdapter adapter = new ScheduleRecyclerAdapter();
        recyclerView.setAdapter(adapter);
        return view;
    }

    @Override
    public void onViewCreated(final View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        // Progress Bar color
        final ProgressBar progressBar = view.findViewById(R.id.pbLoading);
        // MULTIPLY tints the spinner drawable with the primary colour.
        progressBar.getIndeterminateDrawable().setColorFilter(
                ContextCompat.getColor(view.getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        // The same endpoint serves every page, so the whole schedule is fetched and then filtered
        // here by type.
        String url = "http://api.station.example/api/schedule/CompleteSchedules";

        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(url,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // If a single element lacks any expected key, parse throws, no part of
                            // the list is shown, and the error label appears.
                            ArrayList<ScheduleItem> items = parse(response);

                            RecyclerView recyclerView = view.findViewById(R.id.rvGlobalTop30);
                            ScheduleRecyclerAdapter adapter = (ScheduleRecyclerAdapter) recyclerView.getAdapter();
                            adapter.setItems(items);
                            // Needed because setItems only swaps the list without telling the
                            // RecyclerView.
                            recyclerView.getAdapter().notifyDataSetChanged();

                            RelativeLayout relativeLayout = view.findViewById(R.id.relProgressLayout);
                            relativeLayout.setVisibility(View.GONE);
                            recyclerView.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            // Only the progress bar is hidden here, so relProgressLayout stays
                            // visible.
                            progressBar.setVisibility(View.GONE);
                            view.findViewById(R.id.lblError).setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                VolleyLog.d("WEEKDAYS", "Error: " + error.getMessage());
                progressBar.setVisibility(View.GONE);
                TextView lblError = view.findViewById(R.id.lblError);
                lblError.setVisibility(View.VISIBLE);
            }
        });
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonArrayRequest, WeekdaysFragment.STRING_TAG);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // Guards against a queue that has not been created. Cancelling keeps the listeners, which
        // hold the old view, from running after that view is destroyed.
        if (AppController.getInstance().getRequestQueue() != null) {
            AppController.getInstance().getRequestQueue().cancelAll(WeekdaysFragment.STRING_TAG);
        }
        // This is only a request to the runtime, and the garbage collector may ignore it.
        Runtime.getRuntime().gc();
    }

    /** The ScheduleType of the shows this page lists. */
    int scheduleType() {
        return 2;
    }

    /**
     * Builds a ScheduleItem for each element and keeps those whose type equals scheduleType(), in
     * array order. For example, types [0, 2, 1, 2] keep the second and fourth elements.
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

            if (schedule.getScheduleType() == scheduleType()) { // 0 = Weekdays, 1 = Saturdays, 2 = Sundays
                aItems.add(schedule);
            }
        }
        return aItems;
    }
}
