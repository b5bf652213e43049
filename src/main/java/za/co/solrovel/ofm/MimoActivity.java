/*
 * Drives a four-clue QR scavenger hunt screen that switches between register, clue and submitted
 * panels using flags kept in the app's private SharedPreferences file. onCreate reads MIMOUSERSUB
 * and MIMOUSERID to pick the panel: submitted users get the submitted panel, users with no stored
 * id ("-1") get the register panel, and registered users get the clue list. The register, scanner
 * and submit screens are started for results 1001, 1000 and 1002, and onActivityResult refreshes
 * the matching panel when each returns. A new scan stores a per-clue flag, then a two-stage card
 * animation restyles that clue's card, coordinated through onAnimationEnd and the four
 * animatingClue flags.
 */
package za.co.solrovel.ofm;

import android.animation.AnimatorSet;
import android.animation.ObjectAnimator;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.Html;
import android.util.Log;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.AppCompatImageView;
import androidx.cardview.widget.CardView;
import androidx.core.app.ActivityCompat;
import androidx.core.app.ActivityOptionsCompat;
import androidx.core.util.Pair;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.StringRequest;
import com.google.android.gms.vision.barcode.Barcode;

import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.Barcodereader.BarcodeReaderActivity;

/**
 * Listens to its own view animations, so both card animations report their end to onAnimationEnd
 * in this class.
 */
public class MimoActivity extends AppCompatActivity implements Animation.AnimationListener {
    /**
     * First stage of the card animation, started on a card after a new clue is confirmed; its end
     * triggers the card's restyling and animation2. Loaded only when the user has not submitted,
     * so it stays null on the submitted path.
     */
    private Animation animation1;
    /**
     * Second stage, started from onAnimationEnd after animation1; its end clears every
     * animatingClue flag.
     */
    private Animation animation2;

    /**
     * Mark which card the current animation1 belongs to. Each is set by a confirmation dialog and
     * read in order 1 to 4 when animation1 ends. All are cleared when animation2 ends, so if two
     * were set at once the lower-numbered clue would take the restyle.
     */
    private boolean animatingClue1 = false;
    private boolean animatingClue2 = false;
    private boolean animatingClue3 = false;
    private boolean animatingClue4 = false;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mimo);

        // TandC - Register - click to open activity
        TextView lblTandCR = findViewById(R.id.lblTandCRegister);
        // Both terms labels open the same details screen, with no extras and no result expected.
        lblTandCR.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MimoActivity.this, MimoDetails.class);
                startActivity(intent);
            }
        });

        // TandC - Clues - click to open activity
        TextView lblTandCC = findViewById(R.id.lblTandCC);
        lblTandCC.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MimoActivity.this, MimoDetails.class);
                startActivity(intent);
            }
        });

        // Set up labels text
        TextView lblText1C = findViewById(R.id.lblText1C);
        TextView lblText2C = findViewById(R.id.lblText2C);
        TextView lblText1R = findViewById(R.id.lblText1Register);
        TextView lblText2R = findViewById(R.id.lblText2Register);

        // Both panels share these two HTML snippets; fromHtml with a mode flag is the overload
        // available from API 24 onward.
        String text1 = "<font color='#85BA6E'><b>FOLLOW THE CLUES AND SCAN THE</b></font><br><font color='#F4004D'>QR CODE ON THE POSTER WHEN YOU FIND IT!</font>";
        String text2 = "<font color='#9B287B'>STAND A CHANCE <b>TO WIN 1 X 4 R1000 CHECKERS VOUCHERS</b> OR THE <b>GRAND PRIZE</b> OF A <b>TROLLEY DASH IN THE TOY AISLE</b> OF THE NEW <b>CHECKERS AT MIMOSA MALL!</b></font>";

        lblText1R.setText(Html.fromHtml(text1, Html.FROM_HTML_MODE_LEGACY));
        lblText2R.setText(Html.fromHtml(text2, Html.FROM_HTML_MODE_LEGACY));

        lblText1C.setText(Html.fromHtml(text1, Html.FROM_HTML_MODE_LEGACY));
        lblText2C.setText(Html.fromHtml(text2, Html.FROM_HTML_MODE_LEGACY));

        // Check registration and submit status
        SharedPreferences sharedPref = this.getSharedPreferences(
                "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
        // The submission flag is checked before the user id: a submitted user goes straight to the
        // submitted panel without the register or clue setup below.
        Boolean userSub = sharedPref.getBoolean("MIMOUSERSUB", false);

        if(userSub){
            // Already participated and submitted
            ScrollView svSubmit = findViewById(R.id.svSubmit);
            svSubmit.setVisibility(View.VISIBLE);
            // animSubmitted hides the clue list and, when a user id is stored, animates in the
            // submitted panel; with no stored id the panel is shown here but not animated.
            animSubmitted();
        } else {
            // Not registered
            String userId = sharedPref.getString("MIMOUSERID", "-1");

            // "-1" is the default returned when MIMOUSERID was never saved, so it is the only
            // value treated as unregistered; any other stored id counts as registered.
            if (userId.equals("-1")) {
                ScrollView svRegister = findViewById(R.id.svRegister);
                svRegister.setVisibility(View.VISIBLE);

                ScrollView svClues = findViewById(R.id.svClues);
                svClues.setVisibility(View.GONE);

                // Register Button OnClick Listener
                final AppCompatButton btnAction1 = (AppCompatButton) findViewById(R.id.btnRegister);
                // Opens registration for request code 1001 with a shared-element transition that
                // pairs this button with the view named "btn" in the next screen. On return,
                // onActivityResult calls animClues, which does nothing unless registration stored
                // a user id.
                btnAction1.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        Intent intent = new Intent(MimoActivity.this, MimoRegisterActivity.class);
                        intent.putExtra("anim", 0);
                        Pair<View, String> pair = Pair.create((View) btnAction1, "btn");
                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(MimoActivity.this,pair);

                        ActivityCompat.startActivityForResult(MimoActivity.this, intent, 1001, options.toBundle());
                    }
                });
            } else {
                // setupClues runs first so the cards and button label are set before animClues;
                // animClues calls setupClues again in its UI runnable, which repeats the same
                // visibility work because setupClues hides all four cards before revealing them.
                setupClues();
                animClues();
            }

            // Scan / Submit Button OnClick Listener
            final AppCompatButton btnScan = (AppCompatButton) findViewById(R.id.btnScan);
            // The button's label picks the action: "QR SCANNER" opens the barcode reader for
            // result 1000, and any other label, such as "SUBMIT ENTRY" set once all four clue
            // flags are stored, opens the submit screen for result 1002. This listener and the
            // animations below are wired for unregistered users as well, although their clue list
            // is hidden.
            btnScan.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    if (btnScan.getText().equals("QR SCANNER")) {
                        final Intent startIntent = BarcodeReaderActivity.getLaunchIntent(MimoActivity.this, true, false);
                        MimoActivity.this.startActivityForResult(startIntent, 1000);
                    } else {
                        Intent intent = new Intent(MimoActivity.this, MimoSubmitActivity.class);
                        intent.putExtra("anim", 0);
                        Pair<View, String> pair = Pair.create((View) btnScan, "btn");
                        ActivityOptionsCompat options =
                                ActivityOptionsCompat.makeSceneTransitionAnimation(MimoActivity.this, pair);

                        ActivityCompat.startActivityForResult(MimoActivity.this, intent, 1002, options.toBundle());
                    }
                }
            });

            // Animations
            animation1 = AnimationUtils.loadAnimation(this, R.anim.rotate);
            animation1.setAnimationListener(this);

            animation2 = AnimationUtils.loadAnimation(this, R.anim.rotate2);
            animation2.setAnimationListener(this);
        }

        // Looks up the same register label as lblText1R and gives it a click handler that posts a
        // status change to the server; this runs whichever panel was chosen above.
        TextView lblText1R2 = findViewById(R.id.lblText1Register);

        lblText1R2.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                //-------------------
                // MIMO track
                //-------------------
                JSONObject jsObject = new JSONObject();

                // The body is a JSON object with three fixed fields; a JSONException from put is
                // only printed, keeping whatever fields were added before it.
                try {
                    jsObject.put("OS", "ios");
                    jsObject.put("IsActive", "true");
                    jsObject.put("Password", "<PASSWORD>");
                } catch (JSONException e) {
                    e.printStackTrace();
                }

                // POSTs to a fixed endpoint; success only logs the response and failure shows a
                // short toast, so no local state changes either way.
                StringRequest strReq = new StringRequest(Request.Method.POST,
                        "https://api.radio-station.example/api/Settings/ChangeMimoStatus", new Response.Listener<String>() {

                    @Override
                    public void onResponse(String response) {
                        // response
                        Log.d("SUBMIT", "Success " + response);
                    }
                }, new Response.ErrorListener() {

                    @Override
                    public void onErrorResponse(VolleyError error) {
                        Toast.makeText(MimoActivity.this, "Submission unsuccessfull.", Toast.LENGTH_SHORT).show();
                    }
                }
                ) {
                    // Volley's StringRequest sends form-encoded parameters by default, so the
                    // content type and body are overridden to send the JSON text instead.
                    @Override
                    public String getBodyContentType() {
                        return "application/json";
                    }

                    @Override
                    public byte[] getBody() throws AuthFailureError {
                        // getBytes() uses the platform default charset, which is UTF-8 on Android.
                        return jsObject.toString().getBytes();
                    }
                };

                // 60000 ms socket timeout per attempt, with Volley's default retry count and
                // backoff multiplier.
                strReq.setRetryPolicy(new DefaultRetryPolicy(
                        60000,
                        DefaultRetryPolicy.DEFAULT_MAX_RETRIES,
                        DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                // Adding request to request queue
                AppController.getInstance().addToRequestQueue(strReq, "tag_mimoregister");
            }
        });

    }

    /**
     * Decides which clue cards are visible from today's date and marks each scanned clue from its
     * stored flag. Cards are revealed cumulatively within one fixed year and month (Calendar.MONTH
     * counts from 0, so 10 is the eleventh month): day 3 shows card 1, day 10 adds card 2, day 17
     * card 3 and day 24 card 4; outside that month all four stay hidden. For example, day 12
     * passes d >= 10 and shows cards 1 and 2.
     */
    private void setupClues() {
        // Display clues
        Calendar c = Calendar.getInstance();
        int y = c.get(Calendar.YEAR);
        int m = c.get(Calendar.MONTH);
        int d = c.get(Calendar.DAY_OF_MONTH);

        // All four cards start hidden so each call reveals only what the date allows, whatever an
        // earlier call showed.
        CardView cv1 = findViewById(R.id.cvClue1);
        cv1.setVisibility(View.GONE);
        CardView cv2 = findViewById(R.id.cvClue2);
        cv2.setVisibility(View.GONE);
        CardView cv3 = findViewById(R.id.cvClue3);
        cv3.setVisibility(View.GONE);
        CardView cv4 = findViewById(R.id.cvClue4);
        cv4.setVisibility(View.GONE);

        if (y == 2018 && m == 10) {
            if(d >= 24) {
                cv1.setVisibility(View.VISIBLE);
                cv2.setVisibility(View.VISIBLE);
                cv3.setVisibility(View.VISIBLE);
                cv4.setVisibility(View.VISIBLE);
            } else if(d >= 17) {
                cv1.setVisibility(View.VISIBLE);
                cv2.setVisibility(View.VISIBLE);
                cv3.setVisibility(View.VISIBLE);
            } else if(d >= 10) {
                cv1.setVisibility(View.VISIBLE);
                cv2.setVisibility(View.VISIBLE);
            } else if(d >= 3) {
                cv1.setVisibility(View.VISIBLE);
            }
            // Before day 3 no card is shown, and the vCircle2C view is hidden as well.
            if (d < 3) {
                View vLine = findViewById(R.id.vCircle2C);
                vLine.setVisibility(View.GONE);
            }
        }

        //------------------------
        SharedPreferences sharedPref = this.getSharedPreferences(
                "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
        // Scanned flags are applied regardless of the date, so a card hidden by date still carries
        // its solved styling when it later appears.
        Boolean clue1 = sharedPref.getBoolean("MIMOCLUE1SCANNED", false);
        Boolean clue2 = sharedPref.getBoolean("MIMOCLUE2SCANNED", false);
        Boolean clue3 = sharedPref.getBoolean("MIMOCLUE3SCANNED", false);
        Boolean clue4 = sharedPref.getBoolean("MIMOCLUE4SCANNED", false);

        // Same restyle that onAnimationEnd applies after a new scan: green SOLVED AND SCANNED text
        // and the check image.
        if(clue1){
            TextView tvClue1Desc = (TextView) findViewById(R.id.tvClue1Desc);
            tvClue1Desc.setText("SOLVED AND SCANNED");
            tvClue1Desc.setTextColor(getResources().getColor(R.color.mimo_green));

            AppCompatImageView ivClue1 = findViewById(R.id.ivClue1Search);
            ivClue1.setImageDrawable(getResources().getDrawable(R.drawable.imgmimocheck));
        }

        if(clue2){
            TextView tvClue2Desc = (TextView) findViewById(R.id.tvClue2Desc);
            tvClue2Desc.setText("SOLVED AND SCANNED");
            tvClue2Desc.setTextColor(getResources().getColor(R.color.mimo_green));

            AppCompatImageView ivClue2 = findViewById(R.id.ivClue2Search);
            ivClue2.setImageDrawable(getResources().getDrawable(R.drawable.imgmimocheck));
        }

        if(clue3){
            TextView tvClue3Desc = (TextView) findViewById(R.id.tvClue3Desc);
            tvClue3Desc.setText("SOLVED AND SCANNED");
            tvClue3Desc.setTextColor(getResources().getColor(R.color.mimo_green));

            AppCompatImageView ivClue3 = findViewById(R.id.ivClue3Search);
            ivClue3.setImageDrawable(getResources().getDrawable(R.drawable.imgmimocheck));
        }

        if(clue4){
            TextView tvClue4Desc = (TextView) findViewById(R.id.tvClue4Desc);
            tvClue4Desc.setText("SOLVED AND SCANNED");
            tvClue4Desc.setTextColor(getResources().getColor(R.color.mimo_green));

            AppCompatImageView ivClue4 = findViewById(R.id.ivClue4Search);
            ivClue4.setImageDrawable(getResources().getDrawable(R.drawable.imgmimocheck));
        }

        // This label change is what switches btnScan from scanning to submitting; nothing in this
        // class sets the label back.
        if (clue1 && clue2 && clue3 && clue4) {
            AppCompatButton btnScan = (AppCompatButton) findViewById(R.id.btnScan);
            btnScan.setText("SUBMIT ENTRY");
        }
    }

    /**
     * Switches a registered user from the register panel to the clue list with an entrance
     * animation. It returns without change when no user id is stored, which is why it can be
     * called after the register screen returns whatever the result.
     */
    private void animClues() {
        SharedPreferences sharedPref = this.getSharedPreferences(
                "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
        String userId = sharedPref.getString("MIMOUSERID", "-1");

        if(!userId.equals("-1")) {
            ScrollView svR = (ScrollView) findViewById(R.id.svRegister);
            svR.setVisibility(View.GONE);

            // UI animation effects
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    TextView lblWelcome = findViewById(R.id.lblWelcome);
                    TextView lblWelcomePH = findViewById(R.id.lblWelcomePH);
                    SharedPreferences sharedPref = MimoActivity.this.getSharedPreferences(
                            "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
                    // An unset name defaults to empty, giving just "WELCOME " on both labels.
                    String userName = sharedPref.getString("MIMOUSERNAME", "");
                    lblWelcome.setText("WELCOME " + userName);
                    lblWelcomePH.setText("WELCOME " + userName);

                    Resources r = getResources();
                    // Converts 32 dp to whole pixels: at density 2.0, 32 * 2.0 + 0.5 = 64.5,
                    // truncated by the int cast to 64.
                    float px = (int) (32 * r.getDisplayMetrics().density + 0.5f);
                    // The mall logo moves up and the welcome label moves down by the same distance
                    // over one second; with a single value, ofFloat animates from the view's
                    // current translation.
                    ObjectAnimator mimoAnim1 = ObjectAnimator.ofFloat(findViewById(R.id.ivMallLogoC), "translationY", -px);
                    mimoAnim1.setDuration(1000);
                    mimoAnim1.start();
                    ObjectAnimator mimoAnim2 = ObjectAnimator.ofFloat(lblWelcome, "translationY", px);
                    mimoAnim2.setDuration(1000);
                    mimoAnim2.start();

                    AnimatorSet animatorSet = new AnimatorSet();

                    // Scale
                    AppCompatImageView v = findViewById(R.id.ivMimoLogoC);
                    // The logo grows from zero to full size on both axes together, so it starts
                    // invisible.
                    ObjectAnimator scaleDown = ObjectAnimator.ofFloat(v, "scaleY", 0f, 1f);
                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f);
                    scaleDown.setDuration(1000);
                    scaleDownX.setDuration(1000);

                    animatorSet.playTogether(scaleDown, scaleDownX);
                    animatorSet.start();

                    ScrollView svC = (ScrollView) findViewById(R.id.svClues);
                    // setupClues runs before the list is shown so the cards and button label are
                    // already correct when it appears.
                    setupClues();
                    svC.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Replaces the clue list with the submitted panel, using the same entrance animation as
     * animClues on the submitted panel's own views. The clue list is hidden even when no user id
     * is stored; then nothing is animated and the submitted panel keeps its current visibility.
     */
    private void animSubmitted() {
        ScrollView svC = (ScrollView) findViewById(R.id.svClues);
        svC.setVisibility(View.GONE);

        SharedPreferences sharedPref = this.getSharedPreferences(
                "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
        String userId = sharedPref.getString("MIMOUSERID", "-1");

        if(!userId.equals("-1")) {
            // UI animation effects
            runOnUiThread(new Runnable() {
                @Override
                public void run() {
                    // Unlike animClues, no welcome text is set here, so these labels keep their
                    // layout text.
                    TextView lblWelcome = findViewById(R.id.lblWelcomeS);
                    TextView lblWelcomePH = findViewById(R.id.lblWelcomeSPH);

                    Resources r = getResources();
                    float px = (int) (32 * r.getDisplayMetrics().density + 0.5f);
                    ObjectAnimator mimoAnim1 = ObjectAnimator.ofFloat(findViewById(R.id.ivMallLogoS), "translationY", -px);
                    mimoAnim1.setDuration(1000);
                    mimoAnim1.start();
                    ObjectAnimator mimoAnim2 = ObjectAnimator.ofFloat(lblWelcome, "translationY", px);
                    mimoAnim2.setDuration(1000);
                    mimoAnim2.start();

                    AnimatorSet animatorSet = new AnimatorSet();

                    // Scale
                    AppCompatImageView v = findViewById(R.id.ivMimoLogoS);
                    ObjectAnimator scaleDown = ObjectAnimator.ofFloat(v, "scaleY", 0f, 1f);
                    ObjectAnimator scaleDownX = ObjectAnimator.ofFloat(v, "scaleX", 0f, 1f);
                    scaleDown.setDuration(1000);
                    scaleDownX.setDuration(1000);

                    animatorSet.playTogether(scaleDown, scaleDownX);
                    animatorSet.start();

                    ScrollView svS = (ScrollView) findViewById(R.id.svSubmit);
                    svS.setVisibility(View.VISIBLE);
                }
            });
        }
    }

    /**
     * Handles three result codes: 1001 after registration, 1002 after submission and 1000 after a
     * scan. The first two ignore resultCode and re-read stored state instead, so backing out of
     * those screens goes through the same checks.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == 1001){
            animClues();
        }
        // Only a stored MIMOUSERSUB flag switches to the submitted panel; otherwise the clue list
        // stays as it is.
        if (requestCode == 1002){
            SharedPreferences sharedPref = this.getSharedPreferences(
                    "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
            Boolean userSub = sharedPref.getBoolean("MIMOUSERSUB", false);

            if(userSub){
                animSubmitted();
            }
        }

        super.onActivityResult(requestCode, resultCode, data);

        // check response from QR scan
        if (requestCode == 1000 && resultCode == RESULT_OK) {
            if (data != null) {
                // The reader returns a Barcode parcelable under its own key; rawValue holds the
                // decoded text compared below.
                Barcode cmdCode = data.getParcelableExtra(BarcodeReaderActivity.KEY_CAPTURED_BARCODE);
                String cmd = cmdCode.rawValue;

                // The raw value is checked against four fixed codes, one per clue; knownQR records
                // whether any matched so one unknown-code dialog can follow.
                Boolean knownQR = false;
                if (cmd.equals("fr2izzjd4MrRvWxEWvrE2SWK")){
                    knownQR = true;
                    SharedPreferences sharedPref = this.getSharedPreferences(
                            "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
                    Boolean clue1 = sharedPref.getBoolean("MIMOCLUE1SCANNED", false);

                    // A repeat scan of a solved clue only shows an informational dialog and
                    // changes nothing.
                    if(clue1){
                        new AlertDialog.Builder(this)
                                .setTitle("CLUE #1")
                                .setMessage("Clue #1 has already been solved and scanned.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        //-------------------
                        // MIMO track
                        //-------------------
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("MIMOCLUE1SCANNED", true);
                        editor.commit();

                        new AlertDialog.Builder(this)
                                .setTitle("CLUE #1")
                                .setMessage("Well done! First QR code found.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    // Tapping OK sets this card's flag and starts animation1 on
                                    // it; onAnimationEnd then restyles the card and runs
                                    // animation2. clearAnimation first drops any animation still
                                    // attached to the card.
                                    public void onClick(DialogInterface dialog, int which) {
                                        animatingClue1 = true;
                                        CardView cv1 = findViewById(R.id.cvClue1);
                                        cv1.clearAnimation();
                                        cv1.startAnimation(animation1);
                                    }
                                })
                                .show();
                    }
                }
                // Clue 2 follows the same steps as clue 1 with its own key, card and flag; clues 3
                // and 4 below do the same.
                if (cmd.equals("L6borK8HNPLufKAEvqSvf669")){
                    knownQR = true;
                    SharedPreferences sharedPref = this.getSharedPreferences(
                            "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
                    Boolean clue2 = sharedPref.getBoolean("MIMOCLUE2SCANNED", false);

                    if(clue2){
                        new AlertDialog.Builder(this)
                                .setTitle("CLUE #2")
                                .setMessage("Clue #2 has already been solved and scanned.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {

                        //-------------------
                        // MIMO track
                        //-------------------
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("MIMOCLUE2SCANNED", true);
                        editor.commit();

                        new AlertDialog.Builder(this)
                                .setTitle("CLUE #2")
                                .setMessage("Well done! Second QR code found.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        animatingClue2 = true;
                                        CardView cv2 = findViewById(R.id.cvClue2);
                                        cv2.clearAnimation();
                                        cv2.startAnimation(animation1);
                                    }
                                })
                                .show();
                    }
                }
                if (cmd.equals("8s4LY9YM8ao4j5VjvNqyXMVf")){
                    knownQR = true;
                    SharedPreferences sharedPref = this.getSharedPreferences(
                            "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
                    Boolean clue3 = sharedPref.getBoolean("MIMOCLUE3SCANNED", false);

                    if(clue3){
                        new AlertDialog.Builder(this)
                                .setTitle("CLUE #3")
                                .setMessage("Clue #3 has already been solved and scanned.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        //-------------------
                        // MIMO track
                        //-------------------
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("MIMOCLUE3SCANNED", true);
                        editor.commit();

                        new AlertDialog.Builder(this)
                                .setTitle("CLUE #3")
                                .setMessage("Well done! Third QR code found.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        animatingClue3 = true;
                                        CardView cv3 = findViewById(R.id.cvClue3);
                                        cv3.clearAnimation();
                                        cv3.startAnimation(animation1);
                                    }
                                })
                                .show();
                    }
                }
                if (cmd.equals("XZRdWwcUwYKehV7idbiboopZ")){
                    knownQR = true;
                    SharedPreferences sharedPref = this.getSharedPreferences(
                            "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
                    Boolean clue4 = sharedPref.getBoolean("MIMOCLUE4SCANNED", false);

                    if(clue4){
                        new AlertDialog.Builder(this)
                                .setTitle("CLUE #4")
                                .setMessage("Clue #4 has already been solved and scanned.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                    }
                                })
                                .show();
                    } else {
                        //-------------------
                        // MIMO track
                        //-------------------
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putBoolean("MIMOCLUE4SCANNED", true);
                        editor.commit();

                        new AlertDialog.Builder(this)
                                .setTitle("CLUE #4")
                                .setMessage("Well done! Fourth QR code found.")
                                .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int which) {
                                        animatingClue4 = true;
                                        CardView cv4 = findViewById(R.id.cvClue4);
                                        cv4.clearAnimation();
                                        cv4.startAnimation(animation1);
                                    }
                                })
                                .show();
                    }
                }

                // Reached only when none of the four codes matched; a known code never shows this
                // dialog.
                if (!knownQR) {
                    new AlertDialog.Builder(this)
                            .setTitle("QR Code")
                            .setMessage("This is an unknown or invalid QR code. Please try another.")
                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                public void onClick(DialogInterface dialog, int which) {
                                }
                            })
                            .show();
                }

                // Flags are re-read after any scan, known or not, so the label switches as soon as
                // the fourth flag is stored, before its dialog is dismissed.
                SharedPreferences sharedPref = MimoActivity.this.getSharedPreferences(
                        "za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
                Boolean clue1 = sharedPref.getBoolean("MIMOCLUE1SCANNED", false);
                Boolean clue2 = sharedPref.getBoolean("MIMOCLUE2SCANNED", false);
                Boolean clue3 = sharedPref.getBoolean("MIMOCLUE3SCANNED", false);
                Boolean clue4 = sharedPref.getBoolean("MIMOCLUE4SCANNED", false);

                if (clue1 && clue2 && clue3 && clue4) {
                    final AppCompatButton btnScan = (AppCompatButton) findViewById(R.id.btnScan);
                    btnScan.setText("SUBMIT ENTRY");
                }
            }
        }
    }

    /**
     * Only defers to the superclass; the panels are not refreshed on resume.
     */
    @Override
    public void onResume()
    {
        super.onResume();
    }

    /**
     * Required by AnimationListener; start and repeat events are not used.
     */
    @Override
    public void onAnimationStart(Animation animation) {

    }

    /**
     * Drives the two-stage card animation. When animation1 ends, the first flag set in order clue
     * 1 to clue 4 chooses the card, which gets the solved styling and then animation2. When any
     * other animation ends, which here can only be animation2, all four flags are cleared.
     * Example: after OK on clue 3, only animatingClue3 is true, so the third branch restyles
     * cvClue3 and starts animation2; its end resets the flags.
     */
    @Override
    public void onAnimationEnd(Animation animation) {
        if(animation == animation1) {
            if (animatingClue1) {
                TextView tvClue1Desc = (TextView) findViewById(R.id.tvClue1Desc);
                tvClue1Desc.setText("SOLVED AND SCANNED");
                tvClue1Desc.setTextColor(getResources().getColor(R.color.mimo_green));

                AppCompatImageView ivClue1 = findViewById(R.id.ivClue1Search);
                ivClue1.setImageDrawable(getResources().getDrawable(R.drawable.imgmimocheck));

                CardView cv1 = findViewById(R.id.cvClue1);
                cv1.clearAnimation();
                // setAnimation attaches animation2 to the card and startAnimation starts it; both
                // calls act on the same animation object.
                cv1.setAnimation(animation2);
                cv1.startAnimation(animation2);
            } else if (animatingClue2) {
                TextView tvClue2Desc = (TextView) findViewById(R.id.tvClue2Desc);
                tvClue2Desc.setText("SOLVED AND SCANNED");
                tvClue2Desc.setTextColor(getResources().getColor(R.color.mimo_green));

                AppCompatImageView ivClue2 = findViewById(R.id.ivClue2Search);
                ivClue2.setImageDrawable(getResources().getDrawable(R.drawable.imgmimocheck));

                CardView cv2 = findViewById(R.id.cvClue2);
                cv2.clearAnimation();
                cv2.setAnimation(animation2);
                cv2.startAnimation(animation2);
            } else if (animatingClue3) {
                TextView tvClue3Desc = (TextView) findViewById(R.id.tvClue3Desc);
                tvClue3Desc.setText("SOLVED AND SCANNED");
                tvClue3Desc.setTextColor(getResources().getColor(R.color.mimo_green));

                AppCompatImageView ivClue3 = findViewById(R.id.ivClue3Search);
                ivClue3.setImageDrawable(getResources().getDrawable(R.drawable.imgmimocheck));

                CardView cv3 = findViewById(R.id.cvClue3);
                cv3.clearAnimation();
                cv3.setAnimation(animation2);
                cv3.startAnimation(animation2);
            } else if (animatingClue4) {
                TextView tvClue4Desc = (TextView) findViewById(R.id.tvClue4Desc);
                tvClue4Desc.setText("SOLVED AND SCANNED");
                tvClue4Desc.setTextColor(getResources().getColor(R.color.mimo_green));

                AppCompatImageView ivClue4 = findViewById(R.id.ivClue4Search);
                ivClue4.setImageDrawable(getResources().getDrawable(R.drawable.imgmimocheck));

                CardView cv4 = findViewById(R.id.cvClue4);
                cv4.clearAnimation();
                cv4.setAnimation(animation2);
                cv4.startAnimation(animation2);
            }
        } else {
            animatingClue1 = false;
            animatingClue2 = false;
            animatingClue3 = false;
            animatingClue4 = false;
        }
    }

    @Override
    public void onAnimationRepeat(Animation animation) {

    }
}
