/*
 * Fetches a JSON array from the competitions URL held in string resources, parses each element
 * into a Win with its list of form Fields, and gives that list to the WinRecyclerAdapter installed
 * in onCreateView. A progress layout shows until the list arrives, and a network or parse failure
 * swaps the progress bar for an error label. The fragment also asks for read-storage permission,
 * either directly or from an indefinite snackbar, and reports the outcome in a short snackbar.
 * onCreateView must run before the request callback, because that callback casts the recycler's
 * adapter to WinRecyclerAdapter.
 */
package za.co.solrovel.ofm.Competitions;

import android.Manifest;
import android.content.pm.PackageManager;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.ProgressBar;
import android.widget.RelativeLayout;
import android.widget.TextView;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;

import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.snackbar.Snackbar;

import java.util.ArrayList;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

public class WinFragment extends Fragment implements ActivityCompat.OnRequestPermissionsResultCallback {
    /**
     * Request code echoed back in onRequestPermissionsResult; results with any other code go to
     * the superclass.
     */
    private static final int REQUEST_READ_ACCESS = 0;

    /**
     * Factory for callers; the framework uses the public no-argument constructor when it recreates
     * the fragment.
     */
    public static WinFragment newInstance() {
        return new WinFragment();
    }

    public WinFragment() {

    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.fragment_win, container, false);
        RecyclerView rvWin = (RecyclerView) view.findViewById(R.id.rvWin);
        rvWin.setLayoutManager(new LinearLayoutManager(getActivity()));
        // An empty adapter is installed now so that onViewCreated's response callback can find it
        // and fill it.
        rvWin.setAdapter(new WinRecyclerAdapter());
        return view;
    }


    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);

        final ProgressBar progressBar = (ProgressBar) view.findViewById(R.id.pbLoading);
        // Tints the spinner to the primary color; SRC_ATOP keeps the drawable's shape and replaces
        // its color.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getActivity(), R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);

        String JSON_URL = getResources().getString(R.string.api_competitions);

        // The request runs asynchronously, and both listeners reach their views through the view
        // passed to onViewCreated.
        JsonArrayRequest jsonArrayRequest = new JsonArrayRequest(JSON_URL,
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // If parsing throws, the list stays empty and the error label
                            // takes the progress bar's place.
                            ArrayList<Win> winList = parse(response);
                            RecyclerView rvWin = (RecyclerView) view.findViewById(R.id.rvWin);
                            WinRecyclerAdapter adapter = (WinRecyclerAdapter) rvWin.getAdapter();
                            // setItems only swaps the list, so the notify call that follows is
                            // what makes the rows appear.
                            adapter.setItems(winList);
                            rvWin.getAdapter().notifyDataSetChanged();

                            // Hide progress layout
                            RelativeLayout relProgress = (RelativeLayout) view.findViewById(R.id.relProgressLayout);
                            // The progress layout is hidden and the list revealed only after a
                            // successful parse. An empty array still reaches this point and shows
                            // an empty list, not the error label.
                            relProgress.setVisibility(View.GONE);
                            rvWin.setVisibility(View.VISIBLE);
                        } catch (JSONException e) {
                            e.printStackTrace();
                            progressBar.setVisibility(View.GONE);
                            view.findViewById(R.id.lblError).setVisibility(View.VISIBLE);
                        }
                    }
                }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {
                // Any Volley failure, including a final timeout after the retries, lands here: the
                // spinner is hidden and the error label is shown.
                progressBar.setVisibility(View.GONE);

                TextView txtError = (TextView) view.findViewById(R.id.lblError);
                txtError.setVisibility(View.VISIBLE);

            }
        });

        // Each attempt may wait up to 60000 ms before timing out; the retry count and backoff
        // multiplier keep Volley's defaults.
        jsonArrayRequest.setRetryPolicy(new DefaultRetryPolicy(
                60000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(jsonArrayRequest, "json_array_win");

    }

    /**
     * Turns each array element into a Win. Every key read here is required and case-sensitive, so
     * one missing or mistyped value throws, and the caller then discards the whole list. An empty
     * array yields an empty list.
     */
    private ArrayList<Win> parse(JSONArray jsonArray) throws JSONException {
        ArrayList<Win> items = new ArrayList<>();

        for(int i = 0; i < jsonArray.length(); i++) {
            JSONObject json_data = jsonArray.getJSONObject(i);

            JSONArray jsonFields = json_data.getJSONArray("Fields");

            ArrayList<Field> fields = new ArrayList<>();

            // Fields keep their JSON order, and an empty "Fields" array gives a Win with no
            // fields.
            for (int j = 0; j < jsonFields.length(); j++) {
                JSONObject json_field = jsonFields.getJSONObject(j);

                fields.add(
                        new Field(
                                json_field.getString("heading"),
                                json_field.getString("requiredfield"),
                                json_field.getInt("maxlength")
                        )
                );
            }

            Win item = new Win(
                    json_data.getString("TID"),
                    json_data.getString("heading"),
                    json_data.getString("content"),
                    json_data.getString("Image"),
                    fields
            );

            items.add(item);
        }

        return items;
    }

    /**
     * Shows an indefinite snackbar explaining why storage access is needed, whose OK action makes
     * the same request as requestPermission. The fragment's view must exist and contain a
     * FrameLayout with id topLayout.
     */
    public void showStoragePermissionSnackbar() {
        FrameLayout screenView = (FrameLayout) getView().findViewById(R.id.topLayout);

        Snackbar snackbar = Snackbar
                .make(screenView, "Sharing requires permission to access device storage.", Snackbar.LENGTH_INDEFINITE)
                .setAction("OK", new View.OnClickListener() {
                    @Override
                    public void onClick(View view) {
                        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_ACCESS);
                    }
                });

        // The snackbar is recolored after it is built: primary background, with white action and
        // message text.
        snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

        snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
        TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
        textView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

        snackbar.show();
    }

    /**
     * Asks for read-storage access under REQUEST_READ_ACCESS, so the answer comes back to
     * onRequestPermissionsResult below.
     */
    public void requestPermission() {
        requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, REQUEST_READ_ACCESS);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_READ_ACCESS) {
            super.onRequestPermissionsResult(requestCode, permissions, grantResults);
            return;
        }

        // Success needs exactly one result, and that result must be a grant. An empty result
        // array, as when the request is interrupted, falls through to the denied message.
        if (grantResults.length == 1
                && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
            FrameLayout screenView = (FrameLayout) getView().findViewById(R.id.topLayout);

            Snackbar snackbar = Snackbar
                    .make(screenView, "Read external storage permission granted. You can now share content.", Snackbar.LENGTH_SHORT);

            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

            snackbar.setActionTextColor(getResources().getColor(android.R.color.white));
            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

            snackbar.show();
        } else {
            FrameLayout screenView = (FrameLayout) getView().findViewById(R.id.topLayout);

            Snackbar snackbar = Snackbar
                    .make(screenView, "Permissions were not granted.", Snackbar.LENGTH_SHORT);

            snackbar.getView().setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.colorPrimary));

            TextView textView = (TextView) snackbar.getView().findViewById(R.id.snackbar_text);
            textView.setTextColor(ContextCompat.getColor(getActivity(), android.R.color.white));

            snackbar.show();
        }
    }
}
