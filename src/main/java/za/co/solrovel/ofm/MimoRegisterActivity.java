/*
 * Collects five registration fields, checks that each is non-blank, and posts them as JSON to a
 * registration endpoint. A tap on submit starts a chain of animations: the button background
 * cross-fades and its width shrinks to its height, and only when that shrink ends is a progress
 * bar shown and register() called. On success the raw response body and the upper-cased name go
 * into a private preferences file, then a circular reveal runs and the activity finishes with
 * result code 1001. On error expandButton reverses the shrink using the width field saved at
 * submit time, so expandButton only gives a sensible width after a submit.
 */
package za.co.solrovel.ofm;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.animation.ValueAnimator;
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

import org.json.JSONException;
import org.json.JSONObject;

public class MimoRegisterActivity extends AppCompatActivity {

    /**
     * Pixel width of the submit button measured just before it shrinks; expandButton animates back
     * to it.
     */
    private int width;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mimoregister);

        AppCompatButton btnCancel = findViewById(R.id.btnCancel);
        btnCancel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Goes through the onBackPressed override, so Cancel finishes the activity the
                // same way Back does.
                onBackPressed();
            }
        });

        final AppCompatButton btnSubmit = findViewById(R.id.btnSubmit);
        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // On failure no field is marked; the user only sees the toast below.
                if(validateFields()){
                    // onClick already runs on the UI thread, so runOnUiThread runs this Runnable
                    // at once.
                    runOnUiThread(new Runnable() {
                        @Override
                        public void run() {
                            // Taps are ignored until a failure expands the button again.
                            btnSubmit.setEnabled(false);
                            // The cast two lines below needs the current drawable of this
                            // background to be a TransitionDrawable.
                            btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bgtrans));

                            TransitionDrawable transitionDrawable = (TransitionDrawable) btnSubmit.getBackground().getCurrent();
                            transitionDrawable.startTransition(250);

                            // Saved before the animation starts, because the measured width
                            // shrinks frame by frame.
                            width = btnSubmit.getMeasuredWidth();

                            // Shrink the button down to its height before showing the progress bar
                            ValueAnimator anim = ValueAnimator.ofInt(btnSubmit.getMeasuredWidth(), btnSubmit.getMeasuredHeight());

                            // With a 600 px wide, 120 px tall button, each frame sets the width
                            // from 600 down to 120, ending as a 120 by 120 square.
                            anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                                @Override
                                public void onAnimationUpdate(ValueAnimator valueAnimator) {
                                    int val = (Integer) valueAnimator.getAnimatedValue();
                                    ViewGroup.LayoutParams layoutParams = btnSubmit.getLayoutParams();
                                    layoutParams.width = val;
                                    btnSubmit.setLayoutParams(layoutParams);
                                    btnSubmit.requestLayout();
                                }
                            });

                            // register() is started only once the shrink ends, so the request goes
                            // out about 250 ms after the tap.
                            anim.addListener(new AnimatorListenerAdapter() {
                                @Override
                                public void onAnimationEnd(Animator animation) {
                                    ProgressBar progressBar = findViewById(R.id.progressBar);
                                    progressBar.getIndeterminateDrawable().setColorFilter(getResources().getColor(R.color.white), PorterDuff.Mode.MULTIPLY);
                                    progressBar.setVisibility(View.VISIBLE);
                                    register();
                                }
                            });

                            anim.setDuration(250);
                            anim.start();
                        }
                    });
                } else {
                    Toast.makeText(MimoRegisterActivity.this, "Please complete all fields.", Toast.LENGTH_LONG).show();
                }
            }
        });
    }

    private void reveal() {
        View revealView = findViewById(R.id.revealView);
        revealView.setVisibility(View.VISIBLE);
        // For a 1080 by 1920 reveal view the radius is 1920 × 1.2 = 2304 px.
        float finalRadius = Math.max(revealView.getWidth(), revealView.getHeight()) * 1.2F;

        AppCompatButton btnSubmit = findViewById(R.id.btnSubmit);

        int[] location = new int[2];
        btnSubmit.getLocationOnScreen(location);

        // x is the button's left edge, so adding half its height puts the centre in the middle of
        // the shrunken square button; y is its top edge.
        int x = location[0];
        int y = location[1];

        Animator anim = ViewAnimationUtils.createCircularReveal(revealView, x + btnSubmit.getMeasuredHeight() / 2, y, 0, finalRadius);
        anim.addListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationEnd(Animator animation) {
                Toast.makeText(MimoRegisterActivity.this, "Registration successfully.", Toast.LENGTH_SHORT).show();
                Intent intent = new Intent();
                // Hands result code 1001 and an empty intent back to the activity that started
                // this one for a result.
                setResult(1001, intent);
                finish();
            }
        });
        anim.setDuration(500);
        anim.start();
    }

    /**
     * Undoes the submit animation: hides the progress bar, reverses the background fade and widens
     * the button from its height back to the saved width.
     */
    private void expandButton(){
        final AppCompatButton btnSubmit = findViewById(R.id.btnSubmit);
        runOnUiThread(new Runnable() {
            @Override
            public void run() {
                ProgressBar progressBar = findViewById(R.id.progressBar);
                progressBar.setVisibility(View.GONE);

                TransitionDrawable transitionDrawable = (TransitionDrawable) btnSubmit.getBackground().getCurrent();
                transitionDrawable.reverseTransition(250);

                ValueAnimator anim = ValueAnimator.ofInt(btnSubmit.getMeasuredHeight(), width);

                anim.addUpdateListener(new ValueAnimator.AnimatorUpdateListener() {

                    @Override
                    public void onAnimationUpdate(ValueAnimator valueAnimator) {
                        int val = (Integer) valueAnimator.getAnimatedValue();
                        ViewGroup.LayoutParams layoutParams = btnSubmit.getLayoutParams();
                        layoutParams.width = val;
                        btnSubmit.setLayoutParams(layoutParams);
                        btnSubmit.requestLayout();
                    }
                });

                anim.addListener(new AnimatorListenerAdapter() {
                    @Override
                    public void onAnimationEnd(Animator animation) {
                        // Swaps the transition background for the outline drawable; the next
                        // submit sets bgtrans again, so each attempt starts from a fresh
                        // transition.
                        btnSubmit.setBackgroundDrawable(getResources().getDrawable(R.drawable.bg_btn_outline_whiteoutlinegreenfill));
                        btnSubmit.setEnabled(true);
                    }
                });

                anim.setDuration(250);
                anim.start();
            }
        });
    }

    /**
     * Returns false if any of the five trimmed fields is empty; all five are checked every time
     * and no format is tested.
     */
    private Boolean validateFields(){
        Boolean valid = true;

        AppCompatEditText etName = findViewById(R.id.etName);
        if(etName.getText().toString().trim().length() == 0){
            valid = false;
        }

        AppCompatEditText etSurname = findViewById(R.id.etSurname);
        if(etSurname.getText().toString().trim().length() == 0){
            valid = false;
        }

        AppCompatEditText etIDNo = findViewById(R.id.etIDNo);
        if(etIDNo.getText().toString().trim().length() == 0){
            valid = false;
        }

        AppCompatEditText etContactNo = findViewById(R.id.etContactNo);
        if(etContactNo.getText().toString().trim().length() == 0){
            valid = false;
        }

        AppCompatEditText etEmail = findViewById(R.id.etEmail);
        if(etEmail.getText().toString().trim().length() == 0){
            valid = false;
        }

        return valid;
    }

    /**
     * Builds the body from trimmed values, so "  Ann " is sent as "Ann"; the field etIDNo is sent
     * under the key IdentityNumber.
     */
    private void register() {
        JSONObject jsObject = new JSONObject();
        try {
            AppCompatEditText etName = findViewById(R.id.etName);
            jsObject.put("Name", etName.getText().toString().trim());

            AppCompatEditText etSurname = findViewById(R.id.etSurname);
            jsObject.put("Surname", etSurname.getText().toString().trim());

            AppCompatEditText etContactNo = findViewById(R.id.etContactNo);
            jsObject.put("Contact", etContactNo.getText().toString().trim());

            AppCompatEditText etEmail = findViewById(R.id.etEmail);
            jsObject.put("Email", etEmail.getText().toString().trim());

            AppCompatEditText etIDNo = findViewById(R.id.etIDNo);
            jsObject.put("IdentityNumber", etIDNo.getText().toString().trim());

            Log.d("JSO", jsObject.toString());

        } catch (JSONException e) {
            // put only throws for a null key or a non-finite number, so with these String values
            // this branch is not reached.
            e.printStackTrace();
        }

        StringRequest register = new StringRequest(Request.Method.POST,
                "https://api.station.example/api/Mimo/register", new Response.Listener<String>() {
            @Override
            public void onResponse(String response) {
                Log.d("SUBMIT", "Success " + response);

                // Uses a named private preferences file, not the default file that the competition
                // form writes to.
                SharedPreferences.Editor editor = getSharedPreferences("za.co.solrovel.ofm.prefs", MODE_PRIVATE).edit();
                // The response body is stored as it arrives, including any quotes the server puts
                // around it.
                editor.putString("MIMOUSERID", response);
                AppCompatEditText etName = findViewById(R.id.etName);
                // toUpperCase() with no locale uses the device's default locale rules.
                editor.putString("MIMOUSERNAME", etName.getText().toString().trim().toUpperCase());
                editor.commit();

                reveal();
            }
        }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // Widens and re-enables the button so the user can submit again.
                expandButton();
                Toast.makeText(MimoRegisterActivity.this,"Submission unsuccessfull. Please try again later.", Toast.LENGTH_SHORT).show();
            }
        })
        {
            @Override
            public byte[] getBody() throws AuthFailureError {
                return jsObject.toString().getBytes();
            }

            @Override
            public String getBodyContentType()
            {
                return "application/json";
            }
        };

        // A 60000 ms timeout with 1 retry and the default backoff multiplier of 1 gives a first
        // attempt of 60 s and a second of 60 + 60 × 1 = 120 s, so the error callback can take
        // about three minutes to arrive.
        register.setRetryPolicy(new DefaultRetryPolicy(60000,
                1,
                DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        AppController.getInstance().addToRequestQueue(register,
                "tag_mimoregister");
    }

    @Override
    public void onBackPressed() {
        super.onBackPressed();
        supportFinishAfterTransition();
    }
}
