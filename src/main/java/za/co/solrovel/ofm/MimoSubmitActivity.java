/*
 * Collects a first name and surname plus up to three optional name and surname pairs, posts them
 * as one JSON array to a remote endpoint, and animates the submit button while the request runs. A
 * tap on submit validates the first pair, shrinks the button into a circle and shows the progress
 * bar. Only when the shrink finishes does register() build and queue the POST. On success a
 * submitted flag is stored and reveal() plays a circular reveal, then saves an id and the
 * upper-cased name, returns result 1002 and finishes. On failure expandButton() grows the button
 * back to the width saved in the width field.
 */
package za.co.solrovel.ofm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.graphics.drawable.TransitionDrawable;
import android.os.Bundle;
import android.util.Log;
import android.view.View;
import android.view.ViewAnimationUtils;
import android.view.ViewGroup;
import android.widget.ProgressBar;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatEditText;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class MimoSubmitActivity extends AppCompatActivity{

    /**
     * Measured width of the submit button, captured just before it shrinks; expandButton animates
     * back to this value, so it is only meaningful after a submit has started.
     */
    private int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mimosubmit);

        AppCompatButton btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                onBackPressed();
            }
        });

        final AppCompatButton btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {

                // Only the first name and surname are checked here; the optional pairs are
                // filtered later in register().
                if(validateFields() ){

                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Taps are ignored until a failure expands the button again.
                            btnSubmit.setEnabled(false);

                            // Make button transition to circle
                            btnSubmit.setBackgroundDrawable(getResources().
                                    getDrawable(R.drawable.bgtrans));

                            // The cast requires the current drawable of bgtrans to be a
                            // TransitionDrawable; startTransition crossfades its first layer into
                            // its second over 250 ms, the same length as the width animation
                            // below.
                            TransitionDrawable transition = (TransitionDrawable) btnSubmit.getBackground().getCurrent();
                            transition.startTransition(250);


                            width = btnSubmit.getMeasuredWidth();

                            // Animates the width from the measured width down to the measured
                            // height, so the button ends as a square; for example a 600 by 120
                            // pixel button ends at 120 by 120.
                            ValueAnimator valueAnimator = ValueAnimator.ofInt(btnSubmit.getMeasuredWidth(),
                                    btnSubmit.getMeasuredHeight());
                            valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                                @Override
                                public void onAnimationUpdate(ValueAnimator animation) {
                                    int val = (Integer) animation.getAnimatedValue();
                                    ViewGroup.LayoutParams layoutParams = btnSubmit.getLayoutParams();
                                    // Each frame writes the new width into the layout params and
                                    // requests a layout, which is what makes the button visibly
                                    // narrow.
                                    layoutParams.width = val;
                                    btnSubmit.setLayoutParams(layoutParams);
                                    btnSubmit.requestLayout();
                                }
                            });
                            valueAnimator.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    // making progress bar visible
                                    ProgressBar progressBar = findViewById(R.id.progressBar);
                                    progressBar.getIndeterminateDrawable().
                                            setColorFilter(getResources().getColor(R.color.white),
                                                    PorterDuff.Mode.MULTIPLY);
                                    progressBar.setVisibility(View.VISIBLE);

                                    // The request starts only after the shrink completes, so a
                                    // failure's expandButton() always begins from the collapsed
                                    // size.
                                    register();
                                }
                            });
                            valueAnimator.setDuration(250);
                            valueAnimator.start();
                        }
                    });
                }
                else{
                    Toast.makeText(MimoSubmitActivity.this, "Please enter at least 1 child.", Toast.LENGTH_LONG).show();

                }



            }
        });

    }

    /**
     * Plays a circular reveal over revealView and, when it ends, saves the user details and closes
     * the screen with result 1002.
     */
    private void  reveal(){

        final View revealView = findViewById(R.id.revealView);
        revealView.setVisibility(View.VISIBLE);

        // Radius is 1.2 times the larger side of revealView; for a 1080 by 1920 view that is 2304
        // pixels.
        float finalRadius = Math.max(revealView.getWidth(), revealView.getHeight()) * 1.2f;

        final AppCompatButton btnSubmit = findViewById(R.id.btnSubmit);
        int[] array = new int[2];
        btnSubmit.getLocationOnScreen(array);

        int x = array[0];
        int y = array[1];

        // The centre x is the button's left edge on screen plus half its height, which is the
        // middle of the collapsed button because its width equals its height at this point; the
        // centre y is the button's top edge on screen.
        Animator circularReveal = ViewAnimationUtils.createCircularReveal(revealView,
                x + btnSubmit.getMeasuredHeight()/2, y, 0, finalRadius);

        circularReveal.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                // Stores a fixed id of "1" and the trimmed, upper-cased first name; commit()
                // writes synchronously before the activity finishes.
                SharedPreferences sharedPreferences = getSharedPreferences("za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                editor.putString("MIMOUSERID", "1");
                editor.putString("MIMOUSERNAME", ((AppCompatEditText)findViewById(R.id.etName)) .getText().toString().trim().toUpperCase());
                editor.commit();

                Toast.makeText(MimoSubmitActivity.this, "Submitted successfully.", Toast.LENGTH_SHORT).show();
                Intent returnIntent = new Intent();
                setResult(1002, returnIntent);
                finish();
            }
        });
        circularReveal.setDuration(500);
        circularReveal.start();
    }

    /**
     * Reverses the submit animation after a failed request: hides the progress bar, runs the
     * background transition backwards and widens the button from its height back to the saved
     * width.
     */
    private void expandButton(){
        final AppCompatButton btnSubmit = findViewById(R.id.btnSubmit);

        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // getting progress bar
                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);


                TransitionDrawable transition = (TransitionDrawable) btnSubmit.getBackground().getCurrent();
                transition.reverseTransition(250);

                ValueAnimator valueAnimator = ValueAnimator.ofInt(btnSubmit.getMeasuredHeight(),
                        width);
                valueAnimator.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {
                    @Override
                    public void onAnimationUpdate(ValueAnimator animation) {
                        int val = (Integer) animation.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = btnSubmit.getLayoutParams();
                        layoutParams.width = val;
                        btnSubmit.setLayoutParams(layoutParams);
                        btnSubmit.requestLayout();
                    }
                });
                valueAnimator.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Replacing the background with a fixed drawable means the next submit
                        // applies bgtrans again and starts its transition from the first layer.
                        btnSubmit.setBackgroundDrawable(getResources().
                            getDrawable(R.drawable.bg_btn_outline_whiteoutlinegreenfill));
                        // Re-enabling here, after the expansion ends, keeps taps out while the
                        // button is still changing size.
                        btnSubmit.setEnabled(true);


                    }
                });
                valueAnimator.setDuration(250);
                valueAnimator.start();
            }
        });
    }

    /**
     * Returns false when either the first name or the first surname is empty after trimming;
     * whitespace-only input counts as empty.
     */
    private Boolean validateFields(){
        Boolean valid = true;

        if(((AppCompatEditText)findViewById(R.id.etName)) .getText().toString().trim().length() == 0 ||
            ((AppCompatEditText)findViewById(R.id.etSurname)) .getText().toString().trim().length() == 0) valid = false;

        return valid;
    }

    /**
     * Builds the JSON array of entries and queues the POST; the response callbacks drive reveal()
     * on success or expandButton() on failure.
     */
    private void register() {
        SharedPreferences sharedPreferences = getSharedPreferences("za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);

        final String tag_json_array = "tag_mimoregister";

        // Defaults to "-1" when no id has been stored yet; reveal() stores "1" after a successful
        // submit.
        String registrationId = sharedPreferences.getString("MIMOUSERID","-1");

        JSONArray jsonArray = new JSONArray();
        JSONObject jsonObject;
        try {
            jsonObject = new JSONObject();
            jsonObject.put("RegistrationId", registrationId);
            jsonObject.put("Name",((AppCompatEditText)findViewById(R.id.etName)) .getText().toString().trim());
            jsonObject.put("Surname",((AppCompatEditText)findViewById(R.id.etSurname)) .getText().toString().trim());
            // The first pair is always sent, since validateFields() has already required both of
            // its fields.
            jsonArray.put(jsonObject);

            // An optional pair is added only when its name is non-blank; its surname may still be
            // empty, so name "Ann" with a blank surname sends Surname "".
            if( !((AppCompatEditText)findViewById(R.id.etName2)) .getText().toString().trim().equals("") ) {
                jsonObject = new JSONObject();
                jsonObject.put("RegistrationId", registrationId);
                jsonObject.put("Name", ((AppCompatEditText) findViewById(R.id.etName2)).getText().toString().trim());
                jsonObject.put("Surname", ((AppCompatEditText) findViewById(R.id.etSurname2)).getText().toString().trim());
                jsonArray.put(jsonObject);
            }

            if( !((AppCompatEditText)findViewById(R.id.etName3)) .getText().toString().trim().equals("") ) {
                jsonObject = new JSONObject();
                jsonObject.put("RegistrationId", registrationId);
                jsonObject.put("Name", ((AppCompatEditText) findViewById(R.id.etName3)).getText().toString().trim());
                jsonObject.put("Surname", ((AppCompatEditText) findViewById(R.id.etSurname3)).getText().toString().trim());
                jsonArray.put(jsonObject);
            }

            if( !((AppCompatEditText)findViewById(R.id.etName4)) .getText().toString().trim().equals("") ) {
                jsonObject = new JSONObject();
                jsonObject.put("RegistrationId", registrationId);
                jsonObject.put("Name", ((AppCompatEditText) findViewById(R.id.etName4)).getText().toString().trim());
                jsonObject.put("Surname", ((AppCompatEditText) findViewById(R.id.etSurname4)).getText().toString().trim());
                jsonArray.put(jsonObject);
            }
            Log.d("JSO",jsonArray.toString());
        } catch (JSONException e) {
            // A JSONException is only printed; the request is still sent with whatever entries
            // were added before it.
            e.printStackTrace();
        }

        String url = "https://api.station.example/api/Mimo/CreateEntry";

        StringRequest request = new StringRequest(Request.Method.POST ,url, new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {

                // Any response Volley treats as success lands here, whatever the body says.
                Log.d("SUBMIT","Success " + response);

                // save user submitted flag in preferences
                SharedPreferences sharedPreferences  = getSharedPreferences("za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
                SharedPreferences.Editor editor = sharedPreferences.edit();
                // Sets the submitted flag before the reveal, so it is saved even if the screen is
                // closed during the animation.
                editor.putBoolean("MIMOUSERSUB", true);
                editor.commit();

                // start animation
                reveal();

            }
        }, new Response.ErrorListener() {
            @Override
            public void onErrorResponse(VolleyError error) {

                // Restore button
                expandButton();

                Toast.makeText(MimoSubmitActivity.this, "Submission unsuccessfull. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        } ){
            @Override
            public byte[] getBody() throws AuthFailureError {
                // The array is serialised when Volley asks for the body, using the platform
                // default charset.
                return jsonArray.toString().getBytes();
            }

            @Override
            public String getBodyContentType() {
                return "application/json";
            }
        };
        // 60 second timeout with one retry; with a backoff multiplier of 1.0 Volley doubles the
        // timeout, so the retry waits up to 120 seconds.
        request.setRetryPolicy(new DefaultRetryPolicy(60000,1,1.0f));
        // The tag lets queued requests of this kind be cancelled by name through the shared queue.
        AppController.getInstance().addToRequestQueue(request, tag_json_array);
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();

        supportFinishAfterTransition();
    }
}
