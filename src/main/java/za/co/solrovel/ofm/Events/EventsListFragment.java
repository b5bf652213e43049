/*
 * Loads recent events with Volley and shows them in a RecyclerView, with a progress bar, error
 * label and retry button around it. onCreateView attaches an empty adapter; onViewCreated logs an
 * analytics view event and sends the first request, whose response is parsed into Event objects
 * and pushed into that adapter. A failed request reveals the retry button, which calls
 * retryConnection to send the same request again. Every request carries the tag json_array_events,
 * which onDestroyView cancels.
 */
package za.co.solrovel.ofm.Events;

import android.os.Bundle;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.appcompat.widget.AppCompatButton;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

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

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

public class EventsListFragment extends Fragment {

    public static EventsListFragment newInstance() {
        return new EventsListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        View rootView = inflater.inflate(R.layout.fragment_eventslist, container, false);

        RecyclerView rvEvents = rootView.findViewById(R.id.rvEvents);
        rvEvents.setLayoutManager(new LinearLayoutManager(getActivity()));
        // Starts with an empty adapter so the list exists before data arrives; responses later
        // fill it through setItems.
        rvEvents.setAdapter(new EventsRecyclerAdapter());
        return rootView;
    }

    @Override
    public void onViewCreated(@NonNull View view, @Nullable Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        Bundle params = new Bundle();
        // Analytics parameters identify this screen by id and title under the fragment_view event.
        params.putString("fcm_fragment_id", "fragment_events");
        params.putString("fcm_fragment_title", "Events");
        AppController.getInstance().getFirebaseAnalytics().logEvent("fragment_view", params);

        final ProgressBar progressBar = view.findViewById(R.id.pbLoading);
        // Tints the indeterminate spinner with the primary color using MULTIPLY blending.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(),R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);

        String url = getResources().getString(R.string.api_events) + "10";

        // Requesting recent events to view
        JsonArrayRequest JsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {

                    // If any object lacks a required key, parse throws and the catch only prints
                    // the trace, so the adapter keeps its old items and the progress layout stays
                    // visible.
                    ArrayList<Event> recentEvents = parse(response);
                    RecyclerView rvEvents = view.findViewById(R.id.rvEvents);
                    ((EventsRecyclerAdapter)rvEvents.getAdapter()).setItems(recentEvents);
                    rvEvents.getAdapter().notifyDataSetChanged();

                    final RelativeLayout relProgressLayout = view.findViewById(R.id.relProgressLayout);
                    // An empty array leaves the progress layout showing but hides its spinner and
                    // puts No events in the error label instead.
                    if (recentEvents.size() > 0) {
                        relProgressLayout.setVisibility(View.GONE);
                        rvEvents.setVisibility(View.VISIBLE);
                    }
                    else {
                        TextView lblError = view.findViewById(R.id.lblError);
                        lblError.setText("No events");
                        lblError.setVisibility(View.VISIBLE);
                        progressBar.setVisibility(View.GONE);
                    }
                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // On failure the spinner gives way to the error label and a retry button; a retry
                // tap restores the spinner and calls retryConnection.
                progressBar.setVisibility(View.GONE);
                final TextView lblError = view.findViewById(R.id.lblError);
                lblError.setVisibility(View.VISIBLE);
                final AppCompatButton btnRetry = getView().findViewById(R.id.btnRetry);
                btnRetry.setVisibility(View.VISIBLE);
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        lblError.setVisibility(View.GONE);
                        btnRetry.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        retryConnection();
                    }
                });
            }
        });

        // 20-second timeout, one retry, and a backoff multiplier of 1.0, so the retry also waits
        // up to 20 seconds.
        JsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        // The tag lets onDestroyView cancel this request.
        AppController.getInstance().addToRequestQueue(JsObjRequest, "json_array_events");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();

        // Cancels pending event requests so no response arrives after the view is destroyed.
        if (AppController.getInstance().getRequestQueue() != null) {
            // This also cancels retries, since retryConnection tags its requests the same way.
            AppController.getInstance().getRequestQueue().cancelAll("json_array_events");
        }
        Runtime.getRuntime().gc(); //Calling garbage collector to clean up
    }

    //region PARSE
    private ArrayList<Event> parse(JSONArray response) throws JSONException {
        // Builds one Event per array element in order, reading every field with getString, so a
        // single missing key throws JSONException and aborts the whole parse.
        ArrayList<Event> events = new ArrayList<>();

        for (int i = 0; i < response.length(); i++) {

            JSONObject o = response.getJSONObject(i);

            String eventDateString = o.getString("EventDate");
            // EventDate is parsed with this pattern and reformatted as day, full month name and
            // year; a value that does not parse leaves eventDate empty instead of failing the
            // event.
            SimpleDateFormat dateFormat = new SimpleDateFormat("yyyy-MM-dd hh:mm:ss");

            Date d = null;
            String eventDate = "";

            try {
                d = dateFormat.parse(eventDateString);
            }
            catch(ParseException pe){
                Log.e("OFM DATE PARSE FAILED", "ParseException - dateFormat");
            }

            dateFormat = new SimpleDateFormat("d MMMM yyyy");
            if (d != null) {
                eventDate = dateFormat.format(d);
            }

            Event event = new Event(

                    o.getString("heading"),
                    o.getString("content"),
                    o.getString("venue"),
                    o.getString("latitude"),
                    o.getString("longitude"),
                    o.getString("homepageimage"),
                    o.getString("thumbPath"),
                    eventDate
            );

            //Actual image used replacing ho with fr
            event.setImage(event.getImage().replace("ho","fr"));
            events.add(event);
        }
        return events;
    }
    //endregion

    //region RETRY
    private void retryConnection() {

        // Rebuilds the loading state through getView, so it must run while the view exists; the
        // request below matches the one sent in onViewCreated.
        final ProgressBar progressBar = getView().findViewById(R.id.pbLoading);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);

        final TextView lblError = getView().findViewById(R.id.lblError);
        lblError.setVisibility(View.GONE);
        final AppCompatButton btnRetry = getView().findViewById(R.id.btnRetry);
        btnRetry.setVisibility(View.GONE);

        //Get Events
        String url = getResources().getString(R.string.api_events) + "10";

        // Requesting recent events for viewing
        JsonArrayRequest JsObjRequest = new JsonArrayRequest(url, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {

                    ArrayList<Event> recentEvents = parse(response);
                    RecyclerView rvEvents = (RecyclerView) getView().findViewById(R.id.rvEvents);
                    ((EventsRecyclerAdapter) rvEvents.getAdapter()).setItems(recentEvents);
                    rvEvents.getAdapter().notifyDataSetChanged();

                    final RelativeLayout relProgressLayout = (RelativeLayout) getView().findViewById(R.id.relProgressLayout);

                    // Unlike the first load, success here does not check for an empty result: the
                    // progress layout is hidden and the list shown either way.
                    relProgressLayout.setVisibility(View.GONE);
                    rvEvents.setVisibility(View.VISIBLE);

                } catch (JSONException e) {
                    e.printStackTrace();
                }
            }

        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Logs the failure through VolleyLog, then shows the error and retry button again;
                // each retry tap sends a fresh request.
                VolleyLog.d("OFM EVENTS", "Error: " + error.getMessage());
                progressBar.setVisibility(View.GONE);
                lblError.setVisibility(View.VISIBLE);
                final Button btnRetry=((Button) getView().findViewById(R.id.btnRetry));
                btnRetry.setVisibility(View.VISIBLE);
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        view.playSoundEffect(SoundEffectConstants.CLICK);
                        lblError.setVisibility(View.GONE);
                        btnRetry.setVisibility(View.GONE);
                        progressBar.setVisibility(View.VISIBLE);
                        retryConnection();
                    }
                });
            }
        });

        JsObjRequest.setRetryPolicy(new DefaultRetryPolicy(20000, 1, 1.0f));
        AppController.getInstance().addToRequestQueue(JsObjRequest, "json_array_events");
    }
    //endregion
}
