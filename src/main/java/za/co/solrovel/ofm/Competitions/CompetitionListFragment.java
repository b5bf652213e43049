/*
 * Loads up to ten competitions from the competitions API with a Volley request and shows them in a
 * RecyclerView, with a spinner while loading and an error label on failure. onCreateView attaches
 * an empty adapter. onViewCreated logs an analytics view event and sends the first request, and
 * its listener parses the JSON array with parse, drops cash-call items and hands the rest to the
 * adapter. A network error reveals a retry button that calls retryConnection, which sends the same
 * request again and re-arms the button after each further failure. All requests carry the tag
 * json_array_events, which onDestroyView uses to cancel them.
 */
package za.co.solrovel.ofm.Competitions;

import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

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

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

public class CompetitionListFragment extends Fragment {

    public static CompetitionListFragment newInstance(){
        return new CompetitionListFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_eventslist, container, false);

        RecyclerView recyclerViewEvents = (RecyclerView) view.findViewById(R.id.rvEvents);
        recyclerViewEvents.setLayoutManager(new LinearLayoutManager(getActivity()));

        // The adapter starts with no items; the response listener fills it later through setItems.
        CompetitionRecyclerAdapter competitionRecyclerAdapter = new CompetitionRecyclerAdapter();
        recyclerViewEvents.setAdapter(competitionRecyclerAdapter);


        return view;
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        //Custom Events
        Bundle paramsCustom = new Bundle();
        paramsCustom.putString("fcm_fragment_id", "fragment_competitions");
        paramsCustom.putString("fcm_fragment_title", "Competitions");
        // Sent each time the view is created, so coming back to this page after its view was
        // destroyed logs another fragment_view event.
        AppController.getInstance().getFirebaseAnalytics().logEvent("fragment_view", paramsCustom);

        //UPDATE LIST WITH COMPETITIONS
        final ProgressBar pb = (ProgressBar) view.findViewById(R.id.pbLoading);
        // MULTIPLY blends the spinner drawable with the primary colour so the spinner takes that
        // tint.
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);

        //Load the OFM Competitions
        int noOfCompetitions = 10;
        // Plain string concatenation appends the number 10 as the text 10 to the end of the
        // api_competitions resource, with no separator.
        String VolleyURL = getResources().getString(R.string.api_competitions)+noOfCompetitions;

        // A three-argument JsonArrayRequest is a GET with no body. Volley runs both listeners on
        // the main thread, so they can change views directly.
        JsonArrayRequest jArr = new JsonArrayRequest(VolleyURL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    // One missing or mistyped key in any item throws here. The catch then shows
                    // the error label in place of the spinner.
                    ArrayList<Competition> competitionArrayList = parse(response);

                    RecyclerView rv = (RecyclerView) view.findViewById(R.id.rvEvents);
                    ((CompetitionRecyclerAdapter) rv.getAdapter()).setItems(competitionArrayList);
                    rv.getAdapter().notifyDataSetChanged();

                    RelativeLayout relProgressbarLayout = (RelativeLayout) view.findViewById(R.id.relProgressLayout);

                    // The size counts only the items left after the cash-call filter, so a
                    // response made up only of cash calls also shows No Competitions.
                    if(competitionArrayList.size()>0){
                        relProgressbarLayout.setVisibility(View.GONE);

                        //UPDATE LAYOUTS
                        rv.setVisibility(View.VISIBLE);
                    }
                    else{
                        // In this branch the progress layout stays visible: only the spinner is
                        // hidden, and the label gets new text.
                        final TextView lblError = (TextView) view.findViewById(R.id.lblError);
                        lblError.setText("No Competitions.");
                        lblError.setVisibility(View.VISIBLE);
                        pb.setVisibility(View.GONE);
                    }

                } catch (JSONException e) {
                    // A parse failure shows the label with its layout text and no retry button, so
                    // the user cannot retry from here.
                    e.printStackTrace();
                    pb.setVisibility(View.GONE);
                    view.findViewById(R.id.lblError).setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                pb.setVisibility(View.GONE);

                final TextView lblError = (TextView) view.findViewById(R.id.lblError);
                lblError.setVisibility(View.VISIBLE);

                // The retry button is offered only for network errors. It is looked up through
                // getView(), which is the same root view for as long as the fragment's view
                // exists.
                final AppCompatButton btnRetry = (AppCompatButton) getView().findViewById(R.id.btnRetry);
                btnRetry.setVisibility(View.VISIBLE);
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //CAll click sound
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        lblError.setVisibility(View.GONE);
                        btnRetry.setVisibility(View.GONE);
                        pb.setVisibility(View.VISIBLE);
                        //TRY to RELOAD
                        retryConnection();
                    }
                });

            }
        });

        // Each attempt waits up to 20000 ms, with Volley's default retry count and backoff
        // multiplier. The tag below lets onDestroyView cancel the request.
        jArr.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy. DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jArr, "json_array_events");

    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        //Cancel pending requests
        if (AppController.getInstance().getRequestQueue() != null) {
            // Volley does not deliver responses for cancelled requests, so the listeners above
            // cannot touch the view once it is destroyed.
            AppController.getInstance().getRequestQueue().cancelAll("json_array_events");
        }
        // Runtime.gc only asks the VM for a collection; it plays no part in the cancelling above.
        Runtime.getRuntime().gc();
    }

    /**
     * Turns the response into competitions, kept in response order. Each item needs a Fields
     * object with string keys field1 to field20, plus top-level TID, heading, content, startdate,
     * Image, PageUrl and IsCustom. Because the exception leaves the loop, items parsed before a
     * bad one are lost as well.
     */
    private ArrayList<Competition> parse(JSONArray response) throws JSONException {

        ArrayList<Competition> competitionArrayList = new ArrayList<>();

        //Loop through
        for(int i=0; i<response.length();i++){
            JSONObject competitionObj = response.getJSONObject(i);

            // Fields is read first because the Competition constructor takes the finished Fields
            // object.
            JSONObject fieldsObj = competitionObj.getJSONObject("Fields");

            za.co.solrovel.ofm.Competitions.Fields competitionFields = new za.co.solrovel.ofm.Competitions.Fields(
                    fieldsObj.getString("field1"),
                    fieldsObj.getString("field2"),
                    fieldsObj.getString("field3"),
                    fieldsObj.getString("field4"),
                    fieldsObj.getString("field5"),
                    fieldsObj.getString("field6"),
                    fieldsObj.getString("field7"),
                    fieldsObj.getString("field8"),
                    fieldsObj.getString("field9"),
                    fieldsObj.getString("field10"),
                    fieldsObj.getString("field11"),
                    fieldsObj.getString("field12"),
                    fieldsObj.getString("field13"),
                    fieldsObj.getString("field14"),
                    fieldsObj.getString("field15"),
                    fieldsObj.getString("field16"),
                    fieldsObj.getString("field17"),
                    fieldsObj.getString("field18"),
                    fieldsObj.getString("field19"),
                    fieldsObj.getString("field20")
            );

            //Create the Object
            Competition competition = new Competition(
                    competitionObj.getInt("TID"),
                    competitionObj.getString("heading"),
                    competitionObj.getString("content"),
                    competitionObj.getString("startdate"),
                    competitionObj.getString("Image"),
                    competitionObj.getString("PageUrl"),
                    competitionObj.getBoolean("IsCustom"),
                    competitionFields
            );
            //Add to collection
            //Exclude Cash Calls
            if(!competition.getHeading().startsWith("OFM Cash Call")) {
                // Only items whose heading does not begin with OFM Cash Call reach this line.
                // startsWith is case-sensitive and checks only the start, so OFM Cash Call Week 3
                // is dropped while ofm cash call is kept. Filtering happens after the server's
                // count of ten, so the list may hold fewer than ten.
                competitionArrayList.add(competition);
            }
        }

        return competitionArrayList;
    }

    /**
     * Repeats the first load after a network failure. Unlike onViewCreated it has no empty-result
     * branch: on success it always hides the progress layout and shows the list, even with zero
     * items. It reads views through getView(), so it relies on the fragment's view still existing.
     */
    private void retryConnection() {

        final ProgressBar pb = (ProgressBar) getView().findViewById(R.id.pbLoading);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        pb.setVisibility(View.VISIBLE);

        final TextView lblError = (TextView) getView().findViewById(R.id.lblError);
        lblError.setVisibility(View.GONE);

        final AppCompatButton btnRetry = (AppCompatButton) getView().findViewById(R.id.btnRetry);
        btnRetry.setVisibility(View.GONE);

        // Uses the same count and URL as the first load.
        int noOfCompetitions = 10;
        String VolleyURL = getResources().getString(R.string.api_competitions)+noOfCompetitions;

        JsonArrayRequest jArr = new JsonArrayRequest(VolleyURL, new Response.Listener<JSONArray>() {
            @Override
            public void onResponse(JSONArray response) {
                try {
                    ArrayList<Competition> competitionArrayList = parse(response);

                    RecyclerView rv = (RecyclerView) getView().findViewById(R.id.rvEvents);
                    ((CompetitionRecyclerAdapter) rv.getAdapter()).setItems(competitionArrayList);
                    rv.getAdapter().notifyDataSetChanged();

                    RelativeLayout relProgressbarLayout = (RelativeLayout) getView().findViewById(R.id.relProgressLayout);
                    relProgressbarLayout.setVisibility(View.GONE);

                    //UPDATE LAYOUTS
                    rv.setVisibility(View.VISIBLE);


                } catch (JSONException e) {
                    e.printStackTrace();
                    pb.setVisibility(View.GONE);
                    lblError.setVisibility(View.VISIBLE);
                }
            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // VolleyLog.d writes only when Volley's debug logging is switched on.
                VolleyLog.d("OFM EVENTS", "Error: " + error.getMessage());

                pb.setVisibility(View.GONE);
                lblError.setVisibility(View.VISIBLE);
                btnRetry.setVisibility(View.VISIBLE);

                // The listener is set again after each failure, so every failure allows one more
                // retry.
                btnRetry.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {

                        //CAll click sound
                        view.playSoundEffect(SoundEffectConstants.CLICK);

                        lblError.setVisibility(View.GONE);
                        btnRetry.setVisibility(View.GONE);
                        pb.setVisibility(View.VISIBLE);
                        //TRY to RELOAD
                        retryConnection();
                    }
                });

            }
        });

        // Uses the same timeout and tag as the first load, so onDestroyView cancels retries as
        // well.
        jArr.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy. DEFAULT_BACKOFF_MULT));
        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jArr, "json_array_events");
    }

}
