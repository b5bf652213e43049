/*
 * Shows a form for a song request with a shout-out, checks that its seven fields are filled in,
 * and posts them as one JSON object to a web API. The button listener is attached in lazyLoad,
 * which runs from onActivityCreated and again from setUserVisibleHint once the preferences field
 * is set. A valid tap hides the form behind a progress spinner and queues a Volley POST under a
 * fixed tag. Either callback restores the form, and onDestroyView cancels every request with that
 * tag. The response body decides between clearing the form with a thank-you dialog and showing a
 * failure toast.
 */
package za.co.solrovel.ofm.AtWorkNetwork;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.RetryPolicy;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;

public class NaughtyNetworkFragment extends Fragment {

    /**
     * Assigned only in onActivityCreated; in this class it is otherwise read only by
     * setUserVisibleHint, as a sign that that step has run.
     */
    SharedPreferences shared;

    /**
     * Takes no arguments, so no Bundle is set, and the form starts empty on each new instance.
     */
    public static NaughtyNetworkFragment newInstance() {
        NaughtyNetworkFragment fragment = new NaughtyNetworkFragment();
        return fragment;
    }

    public NaughtyNetworkFragment() {
        // Required empty public constructor
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflates without attaching, because the fragment manager adds the returned view to the
        // container itself.
        return inflater.inflate(R.layout.fragment_naughtynetwork, container, false);
    }


    /**
     * Runs after onCreateView, so getView() is non-null when lazyLoad looks up the submit button.
     */
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        shared = this.getActivity().getSharedPreferences("OFM_LIKED_DISLIKED_SONGS", Context.MODE_PRIVATE);
        lazyLoad();
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // A reply after this would find no view, context or activity.
        AppController.getInstance().getRequestQueue().cancelAll("json_array_naughtynetwork");
        Runtime.getRuntime().gc();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser) {
        super.setUserVisibleHint(isVisibleToUser);

        // The visibility hint can arrive before the view exists, and the null check leaves that
        // case to onActivityCreated. A repeat call to lazyLoad replaces the button's click
        // listener, so listeners do not stack.
        if (this.getUserVisibleHint() && shared != null)
        {
            lazyLoad();
        }
    }

    /**
     * Public and reached from two lifecycle paths; it needs a created view, since getView() is
     * used here and in the listener without a null check.
     */
    public void lazyLoad() {

        Button button = (Button) getView().findViewById(R.id.btnSubmit);
        button.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Every field is checked even after one fails, so all empty fields show their
                // errors at once rather than only the first.
                Boolean allDataIsValid = true;


                final EditText songTextBox = (EditText)getView().findViewById(R.id.song);

                // Only an exactly empty string fails, with no trim, so a song of only spaces
                // passes; the same holds for shout-out, name, surname and city, while contact and
                // e-mail are trimmed first and reject whitespace-only text. No check looks at
                // format.
                if(songTextBox.getText().toString().compareTo("") == 0){ allDataIsValid = false; songTextBox.setError("Must contain a song."); }

                final EditText shoutoutTextBox = (EditText)getView().findViewById(R.id.shoutout);

                if(shoutoutTextBox.getText().toString().compareTo("") == 0){ allDataIsValid = false; shoutoutTextBox.setError("Provide a message.");}

                final EditText nameTextBox = (EditText)getView().findViewById(R.id.name);

                if(TextUtils.isEmpty(nameTextBox.getText().toString())){ allDataIsValid = false; nameTextBox.setError("Name must contain a valid name."); }

                final EditText surnameTextBox = (EditText)getView().findViewById(R.id.surname);

                if(TextUtils.isEmpty(surnameTextBox.getText().toString())){ allDataIsValid = false; surnameTextBox.setError("Surname must contain a valid surname."); }

                final EditText contactNoTextBox = (EditText)getView().findViewById(R.id.contact);

                contactNoTextBox.setError(null);
                if(TextUtils.isEmpty(contactNoTextBox.getText().toString().trim())){ allDataIsValid = false; contactNoTextBox.setError("Contact Number must contain a valid phone number."); }

                final EditText emailTextBox = (EditText)getView().findViewById(R.id.email);

                if(TextUtils.isEmpty(emailTextBox.getText().toString().trim())){ allDataIsValid = false; emailTextBox.setError("E-Mail must contain a valid e-mail address."); }

                final EditText cityTextBox = (EditText)getView().findViewById(R.id.city);

                if(TextUtils.isEmpty(cityTextBox.getText().toString())){ allDataIsValid = false; cityTextBox.setError("City/Town must contain a valid City/Town."); }


                if(allDataIsValid){

                    // Hiding the button stops a second tap while the request is in flight; both
                    // callbacks bring it back through hideProgressShowUI.
                    hideUIShowProgress();

                    // Keys are the field names the API receives; the values are the raw, untrimmed
                    // text.
                    final JSONObject jsObject = new JSONObject();
                    try {
                        jsObject.put("Name", nameTextBox.getText().toString());
                        jsObject.put("Surname", surnameTextBox.getText().toString());
                        jsObject.put("Town", cityTextBox.getText().toString());
                        jsObject.put("Contact", contactNoTextBox.getText().toString());
                        jsObject.put("Email", emailTextBox.getText().toString());

                        jsObject.put("Song", songTextBox.getText().toString());

                        jsObject.put("Shoutout", shoutoutTextBox.getText().toString());

                    } catch (JSONException e) {
                        // If a put fails, the trace is printed and the request is still sent with
                        // whatever keys were already added.
                        e.printStackTrace();
                    }

                    StringRequest strReq = new StringRequest(Request.Method.POST,
                            "https://api.sunwave.example/api/NaughtyNetwork/PostNaughtyNetwork", new Response.Listener<String>() {

                        // These callbacks use getView(), getContext() and getActivity(), so
                        // onDestroyView cancels the request before the view goes.
                        @Override
                        public void onResponse(String response) {

                            // Success is judged only by the body starting with a JSON object whose
                            // first key is TID; any other body, even with a success status, takes
                            // the failure path.
                            if( response.startsWith("{\"TID\"")){

                                // Runs only on success, so the user's text is kept after a failure
                                // and can be sent again.
                                clearForm();

                                new AlertDialog.Builder(getContext())
                                        .setTitle("Submission success")
                                        .setMessage("Thank you for submitting your noughty request. Keep your phone close, Sunwave Radio could be calling to get you on air to share your shoutout during the Noughty Network, Thursdays at 10am, June to August.")
                                        .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                            // The positive button does nothing beyond the dialog's
                                            // own dismissal.
                                            public void onClick(DialogInterface dialog, int which) {

                                            }
                                        }).show();
                            }
                            else{
                                // Reached for any body without the TID prefix, with the form still
                                // filled in.
                                Toast.makeText(getActivity(), "Submission failed, please try again later.", Toast.LENGTH_LONG).show();
                            }

                            // Placed after both branches so the form and button come back whatever
                            // the body says.
                            hideProgressShowUI();
                        }
                    }, new Response.ErrorListener() {

                        @Override
                        public void onErrorResponse(VolleyError error) {

                            // Volley calls this on timeout, network failure or an error status
                            // once retries are used up, so the form is restored before the toast.
                            hideProgressShowUI();

                            Toast.makeText(getActivity(), "Submission failed, please try again later.", Toast.LENGTH_LONG).show();
                            // Logs at debug level under the SUBMIT tag; the user sees only the
                            // generic toast.
                            Log.d("SUBMIT", "Error: " + error.getMessage());                        }
                    }){
                        // Sends the JSON text as the raw body, replacing the form-encoded params
                        // that a Volley Request builds by default.
                        @Override
                        public byte[] getBody() throws AuthFailureError {
                            // getBytes() uses the platform default charset, which is UTF-8 on
                            // Android; the content type below names no charset.
                            return jsObject.toString().getBytes();
                        }

                        @Override
                        public String getBodyContentType() {
                            return "application/json";
                        }
                    };

                    // This is the starting timeout in milliseconds for the first attempt.
                    int socketTimeout = 60000; // 60 seconds
                    // With Volley's defaults of one retry and a multiplier of 1, the first attempt
                    // waits up to 60000 ms and the retry up to 60000 + 60000 × 1 = 120000 ms
                    // before onErrorResponse runs.
                    RetryPolicy policy = new DefaultRetryPolicy(socketTimeout, DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT);
                    // The tag given when queueing must match the one onDestroyView cancels, or a
                    // late reply could reach a destroyed view.
                    strReq.setRetryPolicy(policy);

                    // Adding request to request queue
                    AppController.getInstance().addToRequestQueue(strReq, "json_array_naughtynetwork");
                }
            }
        });

    }

    /**
     * Empties the same seven fields the click handler validates, so a new request starts from a
     * blank form.
     */
    private void clearForm() {

        EditText editText = (EditText)getView().findViewById(R.id.name);
        editText.setText("");

        editText = (EditText)getView().findViewById(R.id.surname);
        editText.setText("");

        editText = (EditText)getView().findViewById(R.id.city);
        editText.setText("");

        editText = (EditText)getView().findViewById(R.id.contact);
        editText.setText("");

        editText = (EditText)getView().findViewById(R.id.email);
        editText.setText("");

        editText = (EditText)getView().findViewById(R.id.song);
        editText.setText("");

        editText = (EditText)getView().findViewById(R.id.shoutout);
        editText.setText("");
    }

    /**
     * Hides every field container, the details block and the button with GONE, then shows the
     * spinner tinted with the primary colour. hideProgressShowUI undoes this view for view, so an
     * id added to one must be added to the other.
     */
    private void hideUIShowProgress() {
        getView().findViewById(R.id.songsLayout).setVisibility(View.GONE);
        getView().findViewById(R.id.atWorkNetworkDetails).setVisibility(View.GONE);

        getView().findViewById(R.id.nameFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.surnameFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.cityFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.contactFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.emailfloat).setVisibility(View.GONE);
        getView().findViewById(R.id.songFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.shoutoutFloat).setVisibility(View.GONE);

        getView().findViewById(R.id.btnSubmit).setVisibility(View.GONE);

        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBarCircularIndeterminate);

        // The tint is applied again on each call, which keeps the spinner coloured even if its
        // drawable was replaced.
        int colorPrimary = ContextCompat.getColor(getView().getContext(), R.color.colorPrimary);
        progressBar.getIndeterminateDrawable().setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);
    }

    private void hideProgressShowUI() {

        getView().findViewById(R.id.songsLayout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.atWorkNetworkDetails).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.nameFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.surnameFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cityFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.contactFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.emailfloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.songFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.shoutoutFloat).setVisibility(View.VISIBLE);

        getView().findViewById(R.id.btnSubmit).setVisibility(View.VISIBLE);

        ProgressBar progressBar = (ProgressBar) getView().findViewById(R.id.progressBarCircularIndeterminate);
        int colorPrimary = ContextCompat.getColor(getView().getContext(), R.color.colorPrimary);
        progressBar.getIndeterminateDrawable().setColorFilter(colorPrimary, android.graphics.PorterDuff.Mode.MULTIPLY);
        // INVISIBLE rather than GONE keeps the spinner's space in the layout, so the form does not
        // shift when it returns.
        progressBar.setVisibility(View.INVISIBLE);

    }

    /**
     * Rounds to the nearest pixel by adding 0.5 before truncation: at density 1.5, 3 dp gives 4.5
     * + 0.5 = 5.0, so 5 px; 2 dp gives 3.0 + 0.5 = 3.5, so 3 px.
     */
    public int convertToPx(int dp) {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }
}
