/*
 * Shows a competition entry form with five text fields, checks that each is non-blank, and posts
 * the values as a JSON object to a remote endpoint through the app-wide request queue. While the
 * request is in flight, hideUIShowProgress hides the form and shows a spinner, and both response
 * callbacks call hideProgressShowUI to bring the form back. A reply whose body is exactly the
 * quoted string true clears the form, writes a flag to the default preferences and closes the host
 * activity. Any other reply, or a network error, leaves the form filled in for another try.
 * Requests still pending under the shared tag are cancelled when the view is destroyed.
 */
package za.co.solrovel.ofm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

public class LaunchCompetitionFragment extends Fragment {

    public static LaunchCompetitionFragment newInstance() {
        return new LaunchCompetitionFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to container
        // itself.
        View view = inflater.inflate(R.layout.fragment_launchcompetition, container, false);
        final Button btnCancel = (Button) view.findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // Finishes the whole hosting activity, not just this fragment.
                getActivity().finish();
            }
        });
        Button btnTandC = (Button) view.findViewById(R.id.btnTandC);
        btnTandC.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                Intent tandc = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("http://www.station.example/Content/10/terms-conditions"));
                startActivity(tandc);
            }
        });
        Button btnSubmit = (Button) view.findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new Button.OnClickListener() {
            public void onClick(View v) {
                // The flag gathers the result of all five checks instead of returning at the first
                // failure, so every empty field shows its own error at once.
                boolean cancel = false;

                // getView() returns the view inflated above and is only non-null while that view
                // exists.
                EditText etNameLayout = (EditText) getView().findViewById(R.id.name);

                String name = etNameLayout.getText().toString().trim();

                // Because the text is trimmed first, input of only spaces such as "   " counts as
                // empty.
                if(TextUtils.isEmpty(name)){
                    etNameLayout.setError("Name must contain a valid name.");
                    cancel = true;
                }

                EditText etSurnameLayout = (EditText) getView().findViewById(R.id.surname);

                String surname = etSurnameLayout.getText().toString().trim();

                if(TextUtils.isEmpty(surname)){
                    etSurnameLayout.setError("Surname must contain a valid surname.");
                    cancel = true;
                }

                EditText etContactLayout = (EditText) getView().findViewById(R.id.contact);

                // Only the contact field has its error cleared before its check.
                etContactLayout.setError(null);

                String contact = etContactLayout.getText().toString().trim();

                if(TextUtils.isEmpty(contact)){
                    etContactLayout.setError("Contact Number must contain a valid phone number.");
                    cancel = true;
                }

                EditText etEmailLayout = (EditText) getView().findViewById(R.id.email);

                String email = etEmailLayout.getText().toString().trim();

                if(TextUtils.isEmpty(email)){
                    etEmailLayout.setError("E-Mail must contain a valid e-mail address.");
                    cancel = true;
                }

                EditText etCityLayout = (EditText) getView().findViewById(R.id.city);

                String city = etCityLayout.getText().toString().trim();

                if(TextUtils.isEmpty(city)){
                    etCityLayout.setError("City/Town must contain a valid City/Town.");
                    cancel = true;
                }

                // The request is built and sent only when all five checks passed.
                if(!cancel) {
                    // Hiding the submit button here also stops a second tap from queueing a
                    // duplicate entry while this one runs.
                    hideUIShowProgress();
                    JSONObject jsObject = new JSONObject();
                    try {
                        // The values are read again without trim, so surrounding spaces are sent
                        // as typed.
                        jsObject.put("Name", etNameLayout.getText().toString());
                        jsObject.put("Surname", etSurnameLayout.getText().toString());
                        jsObject.put("Contact", etContactLayout.getText().toString());
                        jsObject.put("Email", etEmailLayout.getText().toString());
                        jsObject.put("City", etCityLayout.getText().toString());
                        Log.d("JSO", jsObject.toString());

                    } catch (JSONException e) {
                        // put only throws for a null key or a non-finite number, so with these
                        // String values this branch is not reached.
                        e.printStackTrace();
                    }

                    // The body comes from the getBody override below, so StringRequest's
                    // form-parameter body is not used.
                    StringRequest submitEntry = new StringRequest(Request.Method.POST,
                            "https://api.station.example/api/Awnw/PostAwnw", new Response.Listener<String>() {
                        @Override
                        public void onResponse(String response) {
                            Log.d("SUBMIT", "Success " + response);

                            // compareTo of 0 means an exact match: the body must be the six
                            // characters "true" including the quotes, as a JSON string is encoded,
                            // so a bare true or "True" takes the failure branch.
                            if(response.compareTo("\"true\"") == 0) {
                                clearForm();
                                Toast.makeText(getActivity(),"Entry submitted successfully.", Toast.LENGTH_SHORT).show();
                                // Writes to the default preferences file, not a named one.
                                SharedPreferences.Editor editor =
                                        PreferenceManager.getDefaultSharedPreferences(getContext()).edit();
                                editor.putBoolean("za.co.solrovel.ofm.SHOWCOMPLS", false);
                                // commit writes synchronously, so the value is stored before the
                                // activity finishes.
                                editor.commit();
                                getActivity().finish();
                            } else {
                                Toast.makeText(getActivity(),"Entry submission failed. Please try again later.", Toast.LENGTH_SHORT).show();
                            }

                            // Runs for both branches, so the spinner is removed whether or not the
                            // entry was accepted.
                            hideProgressShowUI();
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {
                            // Volley reports timeouts, lost connections and non-2xx statuses here,
                            // and all of them get the same message.
                            hideProgressShowUI();
                            Toast.makeText(getActivity(),"Entry submission failed. Please try again later.", Toast.LENGTH_SHORT).show();
                            Log.d("SUBMIT", "Error: " + error.getMessage());
                        }
                    })
                    {
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            // getBytes() with no charset uses the platform default, which is UTF-8
                            // on Android.
                            return jsObject.toString().getBytes();
                        }

                        @Override
                        public String getBodyContentType()
                        {
                            // Without this override a Volley request declares a form-urlencoded
                            // body, so the JSON would be labelled wrongly.
                            return "application/json";
                        }
                    };

                    // This tag must match the one cancelled in onDestroyView, or pending replies
                    // would no longer be cancelled.
                    AppController.getInstance().addToRequestQueue(submitEntry,
                            "json_array_atworknetwork");
                }
            }
        });
        return view;
    }

    /**
     * Adding 0.5 before the int cast rounds to the nearest pixel: 10 dp at density 2.75 gives 27.5
     * + 0.5 = 28.0, so 28 px, while at density 1.5 it gives 15.5, truncated to 15.
     */
    public int convertToPx(int dp) {
        int  px = (int) (dp * getResources().getDisplayMetrics().density + 0.5F);
        return px;
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        // A reply after this would reach a view and an activity that are gone.
        AppController.getInstance().getRequestQueue().cancelAll("json_array_atworknetwork");
        System.gc();
    }

    /**
     * Blanks the five fields; it is called only on an accepted entry.
     */
    private void clearForm() {
        EditText etNameLayout = (EditText) getView().findViewById(R.id.name);
        etNameLayout.setText("");

        EditText etSurnameLayout = (EditText) getView().findViewById(R.id.surname);
        etSurnameLayout.setText("");

        EditText etContactLayout = (EditText) getView().findViewById(R.id.contact);
        etContactLayout.setText("");

        EditText etEmailLayout = (EditText) getView().findViewById(R.id.email);
        etEmailLayout.setText("");

        EditText etCityLayout = (EditText) getView().findViewById(R.id.city);
        etCityLayout.setText("");
    }

    /**
     * Hides each form section one by one; the ids here must match those in hideProgressShowUI so
     * the two stay exact inverses.
     */
    private void hideUIShowProgress() {
        getView().findViewById(R.id.atWorkNetworkTitle).setVisibility(View.GONE);
        getView().findViewById(R.id.songsLayout).setVisibility(View.GONE);
        getView().findViewById(R.id.songsButtons).setVisibility(View.GONE);
        getView().findViewById(R.id.atWorkNetworkDetails).setVisibility(View.GONE);
        getView().findViewById(R.id.nameFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.surnameFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.contactFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.emailFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.cityFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.btnSubmit).setVisibility(View.GONE);
        ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progressBarCircularIndeterminate);
        // Tints the spinner with the primary colour using MULTIPLY; the tint is applied again on
        // every call.
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressShowUI() {
        getView().findViewById(R.id.atWorkNetworkTitle).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.songsLayout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.songsButtons).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.atWorkNetworkDetails).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.nameFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.surnameFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.contactFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.emailFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cityFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnSubmit).setVisibility(View.VISIBLE);
        ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progressBarCircularIndeterminate);
        progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.colorPrimary), android.graphics.PorterDuff.Mode.MULTIPLY);
        // INVISIBLE rather than GONE keeps the bar's space in the layout.
        progressBar.setVisibility(View.INVISIBLE);
    }
}
