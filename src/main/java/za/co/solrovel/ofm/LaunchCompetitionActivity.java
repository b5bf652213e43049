/*
 * Builds a competition entry screen from Intent extras: a heading, an HTML description shown in a
 * WebView, an image fetched through the app's shared Volley ImageLoader, and one floating-label
 * text input per competition field. onCreate keeps the scroll view hidden and starts the image
 * fetch. Only when that fetch delivers a bitmap or fails does load() build the page and reveal the
 * scroll view. The two ID lists are filled in the same loop and pair each input's TextInputLayout
 * with its EditText by index; the submit handler, hideUIShowProgress and hideProgressShowUI walk
 * them in step. Submitting checks the visible fields, posts every field as JSON through Volley,
 * and swaps the buttons and progress bar around the request.
 */
package za.co.solrovel.ofm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.util.Log;
import android.view.MenuItem;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.ScrollView;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.Competitions.Field;

public class LaunchCompetitionActivity extends AppCompatActivity {
    /**
     * Set in load() and destroyed and nulled in onBackPressed, which is why that method checks it
     * for null.
     */
    WebView wvContent;

    /**
     * Generated view IDs of each inflated TextInputLayout; index i matches index i of fieldIDs and
     * the i-th entry of the "fields" extra.
     */
    private ArrayList<Integer> floatLayoutIDs = new ArrayList<>();
    /**
     * Generated view IDs of each EditText; the entry at index i is posted under JSON key "field" +
     * (i+1).
     */
    private ArrayList<Integer> fieldIDs = new ArrayList<>();
    /**
     * Competition ID read from the "TID" extra, or -999 when the extra is absent. It is sent as
     * "compid" and appended to the analytics action id. The value 3191 shows the upload layout and
     * stops submission from this screen.
     */
    private int TID = -9;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // set the view from the layout resource
        setContentView(R.layout.activity_winpopupcomp);
        setupToolbar();

        ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
        // Stays invisible until load() has wired the whole form, so a half-built page is never
        // shown.
        sv.setVisibility(View.INVISIBLE);

        final Intent intent = getIntent();
        TID = intent.getIntExtra("TID", -999);

        String imageUrl = intent.getStringExtra("image");
        final String strHeading = intent.getStringExtra("heading");
        String strContent = intent.getStringExtra("content");

        // The content extra must be non-null because equals is called on it; an empty string is
        // replaced by a fixed promotional text.
        strContent = (strContent.equals("") ? "Enter the draw for a chance to win a power bank and keep your phone charged during load shedding." : strContent);

        // A separate final copy is needed because strContent is reassigned, and the anonymous
        // listener can only capture effectively final locals.
        final String finalStrContent = strContent;
        // Every plain http scheme in the image URL is rewritten to https before the fetch.
        imageUrl = imageUrl.replace("http://", "https://");
        final ImageView imageView = (ImageView) findViewById(R.id.imgImage);
        // The placeholder is shown while the image request is in flight.
        imageView.setImageResource(R.drawable.image_placeholder);

        ImageLoader mImageLoader = AppController.getInstance().getImageLoader();
        // Volley's ImageLoader may first call onResponse with a null bitmap while the request is
        // pending. The null check below means load() runs only once a bitmap is present, or once
        // on error.
        mImageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            @Override
            public void onResponse(ImageLoader.ImageContainer response, boolean arg1) {
                ImageView imageView = (ImageView) findViewById(R.id.imgImage);
                if (response.getBitmap() != null) {
                    imageView.setImageBitmap(response.getBitmap());
                    //force focus onto scrollview instead of on url
                    ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
                    // The scroll view takes focus before its descendants, so the screen is not
                    // scrolled to a child view that would otherwise grab focus.
                    sv.setFocusableInTouchMode(true);
                    sv.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

                    load(strHeading, finalStrContent, getIntent());
                }
            }

            @Override
            public void onErrorResponse(VolleyError error) {
                ImageView imageView = (ImageView) findViewById(R.id.imgImage);
                // The broken-image drawable replaces the placeholder, and the page is still built,
                // so a failed image never blocks entry.
                imageView.setImageResource(R.drawable.image_broken);

                load(strHeading, finalStrContent, getIntent());
            }
        });
    }

    /**
     * Fills the heading and the WebView, then creates one input per field from the Intent and
     * wires the rules, privacy and submit buttons. The scroll view is revealed at the end.
     */
    private void load(String strHeading, String strContent, Intent intent) {
        TextView lbl = (TextView)findViewById(R.id.lblHeading);
        lbl.setText(strHeading);

        wvContent = (WebView)findViewById(R.id.wvContent);
        // Chained literal replacements turn escaped width and height attributes into a full width
        // and an empty height. "573px" becomes '100%' and "176.313px" is removed, so embedded
        // media scale to the WebView width.
        strContent = strContent.replace("width=\\\"100%\\\"", "width='100%'").replace("height=\\\"100%\\\"", "height=\\\"\\\"").replace("573px", "'100%'").replace("176.313px","").replace("style=\"width: '100%'; height: ;\"", "width='100%' height=\\\"\\\"");
        // Any numeric width attribute, for example width="560", becomes width='100%'; the next
        // line empties numeric heights the same way.
        strContent = strContent.replaceAll("width=\"(\\d+)\"","width='100%'");
        strContent = strContent.replaceAll("height=\"(\\d+)\"","height=\\\"\\\"");
        // Protocol-relative YouTube embed sources get an explicit http scheme, since the page is
        // loaded without a base URL that could supply one.
        strContent = strContent.replaceAll("src=\\\"//www.youtube.com","src=\\\"http://www.youtube.com");

        WebSettings webViewSettings = wvContent.getSettings();
        webViewSettings.setDefaultTextEncodingName("utf-8");
        webViewSettings.setJavaScriptEnabled(true);

        // The prefix sets zero margin and padding; the body and html tags are closed when strHTML
        // is assembled below.
        String styleHead = "<html><head><style>body{margin:0;padding:0;font-size:14;}</style></head><body>";
        // A run of exactly fifteen <br> tags, and a run of ten empty fr-tag paragraphs, are
        // removed entirely.
        strContent = strContent.replace("<br><br><br><br><br><br><br><br><br><br><br><br><br><br><br>","");
        strContent = strContent.replace("<p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p>"+
                "<p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p>","");
        // Each pass turns every four consecutive <br> tags into two. Traced over four passes,
        // twelve tags become 6, then 4, then 2, then stay 2.
        strContent = strContent.replace("<br><br><br><br>","<br><br>");
        strContent = strContent.replace("<br><br><br><br>","<br><br>");
        strContent = strContent.replace("<br><br><br><br>","<br><br>");
        strContent = strContent.replace("<br><br><br><br>","<br><br>");
        // The whole description is wrapped in one justified paragraph.
        strContent = "<p align=\"justify\">" + strContent;
        strContent = strContent + "</p>";
        String strHTML = styleHead + strContent + " </body></html>";

        wvContent.setWebChromeClient(new WebChromeClient());
        wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
        wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);

        // check inner links
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                // URLs containing android_asset load inside the WebView. Every other link is
                // handed to an external ACTION_VIEW activity, and returning true stops the WebView
                // from navigating.
                if (url.contains("android_asset")) {
                    return false;
                }

                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                startActivity(i);
                return true;
            }
        });

        WebSettings s = wvContent.getSettings();
        s.setJavaScriptEnabled(true);
        wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));
        // The HTML string is loaded as UTF-8 with a null base URL and a null history URL.
        wvContent.loadDataWithBaseURL(null, strHTML, "text/html", "utf-8", null);

        // The "fields" extra must be a serialized ArrayList of Field. Each entry yields one input,
        // in list order.
        final ArrayList<Field> fields = (ArrayList<Field>) intent.getSerializableExtra("fields");
        LinearLayout fieldsLayout = (LinearLayout) findViewById(R.id.fieldsLayout);

        //layout logic
        boolean fieldsExist=false;
        for (int i=0; i<fields.size(); i++) {
            View floatingLabel = View.inflate(this, R.layout.view_floatlabeledittext, null);
            TextInputLayout floatLayout = (TextInputLayout) floatingLabel;
            floatLayout.setHint(fields.get(i).getHeading());

            EditText editText = (EditText) floatLayout.findViewById(R.id.edittext);
            editText.setTextColor(getResources().getColor(R.color.black_87));

            // A fresh ID is generated per field so later code can find the view with findViewById.
            // The last list element is always the ID just generated.
            floatLayoutIDs.add(Utility.generateViewId());
            floatingLabel.setId(floatLayoutIDs.get(floatLayoutIDs.size() - 1));

            fieldIDs.add(Utility.generateViewId());
            editText.setId(fieldIDs.get(fieldIDs.size()-1));

            fieldsLayout.addView(floatingLabel);

            LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) floatLayout.getLayoutParams();
            // Sets 16dp left and right margins, converted to pixels by convertToPx.
            params.setMargins(convertToPx(16), 0, convertToPx(16), 0);

            floatLayout.setLayoutParams(params);

            // A heading equal to the literal text "null" marks a placeholder field. It still keeps
            // its slot in both ID lists and its JSON key, but it is hidden and exempt from the
            // completeness check.
            if (fields.get(i).getHeading().equals("null")) {
                floatingLabel.setVisibility(View.GONE);
            } else {
                fieldsExist = true;
            }
        }

        FloatingActionButton fab = (FloatingActionButton) findViewById(R.id.fab);
        // The floating action button from the shared layout is not used on this screen.
        fab.hide();

        final Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        final Button btnRules = (Button) findViewById(R.id.btnRules);
        final Button btnPrivacy = (Button) findViewById(R.id.btnPrivacy);

        CheckBox cb = (CheckBox) findViewById(R.id.checkBox);
        cb.setVisibility(View.GONE);

        // Only competition 3191 shows the upload layout; the submit handler refuses to post that
        // competition.
        if (TID == 3191) {
            LinearLayout uploadLayout = (LinearLayout) findViewById(R.id.uploadImageLayout);
            uploadLayout.setVisibility(View.VISIBLE);
        }

        // With no visible field there is nothing to fill in, so the submit button is removed.
        if (!fieldsExist) {
            btnSubmit.setVisibility(View.GONE);
        }

        btnRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.broadcaster.example/Content/10/terms-conditions"));
                startActivity(i);
            }
        });

        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.broadcaster.example/Content/14/privacy-policy"));
                startActivity(i);
            }
        });

        btnSubmit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // All three buttons are hidden while the entry is handled. Every outcome below
                // brings them back, except success, which leaves submit gone.
                btnSubmit.setVisibility(View.INVISIBLE);
                btnRules.setVisibility(View.INVISIBLE);
                btnPrivacy.setVisibility(View.INVISIBLE);

                v.playSoundEffect(SoundEffectConstants.CLICK);

                boolean allCompleted = true;

                //check that all fields are completed
                for (int i = 0; i < fieldIDs.size(); i++) {

                    EditText editText = (EditText)findViewById(fieldIDs.get(i));
                    TextInputLayout floatLayout = (TextInputLayout) findViewById(floatLayoutIDs.get(i));
                    String newText = editText.getText().toString().trim();

                    // Hints are compared with the literal "null", so hidden placeholder fields may
                    // stay empty without blocking submission.
                    if (newText.length() == 0 && !floatLayout.getHint().toString().equals("null"))
                        allCompleted = false;
                }

                if (allCompleted){
                    // competition 3191 is not submitted from here
                    if (TID != 3191) {
                        // track analytics
                        Bundle params = new Bundle();
                        // The action id carries the competition ID; for example, TID 42 gives
                        // touch_submit_comp_42.
                        params.putString("action_id", "touch_submit_comp_" + TID);
                        params.putString("action_title", "Enter Competition");
                        AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", params);

                        // Hides the inputs and the upload layout and shows the progress bar before
                        // the request goes out.
                        hideUIShowProgress();

                        //compose json
                        JSONObject jsonObject = new JSONObject();
                        try {
                            jsonObject.put("compid", TID);
                            // insertdate is always sent as an empty string.
                            jsonObject.put("insertdate", "");
                            jsonObject.put("Platform", "Mobile/Android");

                            // Every field is written, hidden ones included, as field1..fieldN in
                            // list order, so each key keeps the position of its entry in the
                            // "fields" extra. Hidden fields are posted as empty strings.
                            for (int i = 0; i < fieldIDs.size(); i++) {
                                EditText editText = (EditText)findViewById(fieldIDs.get(i));
                                String newText = editText.getText().toString().trim();

                                jsonObject.put("field"+ (i+1), newText);

                            }
                            Log.d("JSO",jsonObject.toString());

                        } catch (JSONException e) {
                            e.printStackTrace();
                        }

                        // prepare volley to do the upload
                        String url = " https://api.broadcaster.example/api/Competitions/PostCompetition";

                        // The request is a StringRequest, but getBody and getBodyContentType are
                        // overridden so the body is the JSON text sent as application/json.
                        StringRequest jsonObjReq = new StringRequest(Request.Method.POST, url,
                        new Response.Listener<String>() {
                            @Override
                            public void onResponse(String response) {
                                // reset the SHOWCOMPLS preference
                                SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(LaunchCompetitionActivity.this);
                                SharedPreferences.Editor editor = sharedPreferences.edit();

                                // A successful post sets the SHOWCOMPLS flag to false; commit
                                // writes it synchronously before the toast is shown.
                                editor.putBoolean("za.co.solrovel.ofm.SHOWCOMPLS", false);
                                editor.commit();

                                Log.d("SUBMIT", "Success " + response);

                                Toast toast = Toast.makeText(LaunchCompetitionActivity.this, "Details submitted successfully.", Toast.LENGTH_SHORT);
                                toast.show();
                                //remove progressbar from view
                                ProgressBar pb = (ProgressBar)findViewById(R.id.pbLoading);
                                // The inputs stay hidden after success, because hideUIShowProgress
                                // hid them and nothing restores them. Only the rules and privacy
                                // buttons return, so the entry cannot be sent again from this
                                // screen.
                                pb.setVisibility(View.GONE);

                                btnSubmit.setVisibility(View.GONE);
                                btnSubmit.setEnabled(false);
                                CheckBox ch = (CheckBox)findViewById(R.id.checkBox);
                                ch.setVisibility(View.GONE);

                                btnRules.setVisibility(View.VISIBLE);
                                btnPrivacy.setVisibility(View.VISIBLE);
                            }
                        }, new Response.ErrorListener() {

                            @Override
                            public void onErrorResponse(VolleyError response) {
                                // Restores the inputs with the text already typed, so the user can
                                // retry without re-entering anything.
                                hideProgressShowUI();
                                ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
                                pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(LaunchCompetitionActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                                pb.setVisibility(View.GONE);

                                Toast.makeText(LaunchCompetitionActivity.this, "Submission unsuccessfull. Please try again later.", Toast.LENGTH_SHORT).show();
                                btnSubmit.setVisibility(View.VISIBLE);
                                btnRules.setVisibility(View.VISIBLE);
                                btnPrivacy.setVisibility(View.VISIBLE);
                            }
                        }) {
                            @Override
                            public byte[] getBody() throws AuthFailureError {
                                // getBytes() without an argument encodes the JSON in the platform
                                // default charset.
                                return jsonObject.toString().getBytes();
                            }

                            @Override
                            public String getBodyContentType() {
                                return "application/json";
                            }
                        };

                        // Allows a 60000 ms first timeout and one retry. Volley grows the timeout
                        // by timeout times the multiplier, so with 1f the retry waits up to 120000
                        // ms.
                        jsonObjReq.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1f));

                        // Adding request to request queue
                        AppController.getInstance().addToRequestQueue(jsonObjReq,
                                "json_array_competition");
                    } else {
                        // Its photo is chosen and sent from the competition's own page.
                        Toast.makeText(LaunchCompetitionActivity.this, "Please enter this competition from the Competitions page.", Toast.LENGTH_LONG).show();
                        // Nothing was sent, so the buttons come straight back.
                        btnSubmit.setVisibility(View.VISIBLE);
                        btnRules.setVisibility(View.VISIBLE);
                        btnPrivacy.setVisibility(View.VISIBLE);
                    }

                } else {
                    Toast toast = Toast.makeText(LaunchCompetitionActivity.this, "Please complete all fields.", Toast.LENGTH_LONG);
                    toast.show();
                    // The buttons return so the user can complete the empty fields and press
                    // submit again.
                    btnSubmit.setVisibility(View.VISIBLE);
                    btnRules.setVisibility(View.VISIBLE);
                    btnPrivacy.setVisibility(View.VISIBLE);
                }
            }
        });

        ScrollView sv = (ScrollView) findViewById(R.id.scrollView);
        sv.setVisibility(View.VISIBLE);
    }

    @Override
    public void onBackPressed()
    {
        // After super.onBackPressed, the WebView is stopped, stripped of child views and
        // destroyed. Nulling the field makes a second call skip the teardown.
        super.onBackPressed();
        if (wvContent != null) {
            wvContent.stopLoading();
            wvContent.removeAllViews();
            wvContent.destroy();
            wvContent = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The toolbar's up arrow runs the same path as the back key, so the WebView is
                // torn down on this route as well.
                onBackPressed();
                return true;
            default:
                return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Hides the upload layout and every input pair, whatever the TID, and shows the tinted
     * progress bar.
     */
    private void hideUIShowProgress() {
        LinearLayout uploadLayout = (LinearLayout) findViewById(R.id.uploadImageLayout);
        uploadLayout.setVisibility(View.GONE);

        for (int i=0; i<fieldIDs.size(); i++) {
            View view = findViewById(fieldIDs.get(i));
            View layout = findViewById(floatLayoutIDs.get(i));

            view.setVisibility(View.GONE);
            layout.setVisibility(View.GONE);
        }

        ProgressBar pb = (ProgressBar)findViewById(R.id.pbLoading);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        pb.setVisibility(View.VISIBLE);
    }

    private void hideProgressShowUI() {
        // Reverses hideUIShowProgress; the upload layout returns only for competition 3191.
        if (TID == 3191) {
            LinearLayout uploadLayout = (LinearLayout) findViewById(R.id.uploadImageLayout);
            uploadLayout.setVisibility(View.VISIBLE);
        }
        for (int i=0; i<fieldIDs.size(); i++) {
            View view = findViewById(fieldIDs.get(i));
            View layout = findViewById(floatLayoutIDs.get(i));

            view.setVisibility(View.VISIBLE);
            layout.setVisibility(View.VISIBLE);

            TextInputLayout floatLayout = (TextInputLayout) layout;
            // Placeholder fields are hidden again after every pair is shown, so the visible set
            // matches the one built in load().
            if (floatLayout.getHint().equals("null")) {
                view.setVisibility(View.GONE);
                layout.setVisibility(View.GONE);
            }
        }

        ProgressBar pb = (ProgressBar)findViewById(R.id.pbLoading);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(this,R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        pb.setVisibility(View.GONE);
    }

    /*****
     * Setup toolbar
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);

        // View.setElevation takes pixels, so this is 2px and not 2dp.
        toolbar.setElevation(2);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        actionBar.setTitle("Competition");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public int convertToPx(int dp) {
        // Converts dp to pixels, rounding to the nearest pixel; at a density of 2.75, 16dp gives
        // 16 × 2.75 + 0.5 = 44.5, truncated to 44.
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
