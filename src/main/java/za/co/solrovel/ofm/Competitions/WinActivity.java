/*
 * Shows one competition: a header image, a heading, an HTML body in a WebView and entry fields
 * built from the Intent's extras, then sends the entry to the competition endpoint. onCreate reads
 * the extras and starts the header image load. Both image callbacks end in load, which renders the
 * body, inflates one labelled input per Field and wires the buttons, so the id lists only fill
 * after the image request reports back. For TID 3191 an extra panel asks for a motivation and a
 * camera or gallery image, whose path reaches mCurrentPhotoPath through onActivityResult; submit
 * then uploads that file with OkHttp and posts the entry with the server's returned Message. Other
 * competitions post their fields directly through Volley, and custom ones only open strPageUrl.
 */
package za.co.solrovel.ofm.Competitions;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.database.Cursor;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.provider.MediaStore;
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
import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatButton;
import androidx.appcompat.widget.Toolbar;
import androidx.core.content.ContextCompat;
import androidx.core.content.FileProvider;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.floatingactionbutton.FloatingActionButton;
import com.google.android.material.textfield.TextInputLayout;

import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.MediaType;
import okhttp3.MultipartBody;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.ContactUsListAdapter;
import za.co.solrovel.ofm.MainActivity;
import za.co.solrovel.ofm.R;
import za.co.solrovel.ofm.Utility;

public class WinActivity extends AppCompatActivity {
    /**
     * Generated ids of each inflated TextInputLayout, in field order. Index i here belongs to the
     * same field as index i in fieldIDs, so the two lists are always walked together and must stay
     * the same length.
     */
    private ArrayList<Integer> floatLayoutIDs = new ArrayList<>();
    /**
     * Generated ids of the EditText inside each inflated field. The position also sets the JSON
     * key: field(i+1) on the plain path and field(i+2) on the upload path.
     */
    private ArrayList<Integer> fieldIDs = new ArrayList<>();
    /**
     * Competition id, replaced in onCreate by the TID extra. It is sent as compid, and the value
     * 3191 switches on the motivation and image-upload flow in load, submit and
     * hideProgressShowUI.
     */
    private int TID = -9;
    /**
     * Page opened by the Enter button when the competition is custom.
     */
    private String strPageUrl="";
    WebView wvContent;
    /**
     * Request codes that onActivityResult uses to tell a camera capture from a gallery pick.
     */
    static final int REQUEST_TAKE_PHOTO = 1;
    static final int REQUEST_GALLERY_PHOTO = 2;
    /**
     * When true, load hides the inline form and turns submit into an Enter button that opens
     * strPageUrl.
     */
    private Boolean isCustom = false;

    /**
     * Reads the competition extras, shows a placeholder and holds the enter transition until the
     * header image request reports back. The rest of the page is built by load from inside those
     * callbacks, not here.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_win);

        setupToolbar();

        final Intent intent = getIntent();

        // A missing TID extra yields -999 rather than the field's initial -9.
        TID =intent.getIntExtra("TID",-999);
        final String imageUrl = intent.getStringExtra("image");
        final String strHeading =intent.getStringExtra("heading");
        final String strContent =intent.getStringExtra("content");
        strPageUrl = intent.getStringExtra("pageurl");
        isCustom = intent.getBooleanExtra("iscustom",false);
        // Held until an image callback calls startPostponedEnterTransition, so the transition
        // starts once imgImage has its final picture or the broken-image drawable.
        postponeEnterTransition();
        ImageView imgImage =(ImageView) findViewById(R.id.imgImage);
        imgImage.setImageResource(R.drawable.image_placeholder);


        // Uses the app-wide Volley ImageLoader. This inline listener does the same as
        // ImageLoadListener but also resumes the postponed transition.
        ImageLoader imageLoader = AppController.getInstance().getImageLoader();
        imageLoader.get(imageUrl, new ImageLoader.ImageListener() {
            public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate) {
                ImageView imgImage =(ImageView) findViewById(R.id.imgImage);
                // Volley can call first with a null bitmap while the request is in flight. load
                // and the transition wait for the call that carries the bitmap.
                if (response.getBitmap() != null) {
                    imgImage.setImageBitmap(response.getBitmap());

                    ScrollView view = (ScrollView) findViewById(R.id.scrollView);
                    // Lets the scroll view take focus ahead of its descendants, that is, the
                    // WebView and input fields that load is about to fill in.
                    view.setFocusableInTouchMode(true);
                    view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);
                    load(strHeading,strContent,getIntent());
                    startPostponedEnterTransition();
                }

            }

            // On failure the broken-image drawable replaces the placeholder, and the page is still
            // built and the transition resumed, so the form does not depend on the image.
            public void onErrorResponse(VolleyError error) {

                    ((ImageView)findViewById(R.id.imgImage)).setImageResource(R.drawable.image_broken);

                    ScrollView view = (ScrollView) findViewById(R.id.scrollView);
                    view.setFocusableInTouchMode(true);
                    view.setDescendantFocusability(ViewGroup.FOCUS_BEFORE_DESCENDANTS);

                    load(strHeading,strContent,getIntent());

                startPostponedEnterTransition();
            }
        });


        final Button btnAdd = (AppCompatButton) findViewById(R.id.btnSelectImage);
        btnAdd.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Both storage permissions must be held before the Camera/Gallery dialog opens.
                // Otherwise they are requested, and the user has to tap again once they are
                // granted.
                if(ContextCompat.checkSelfPermission(WinActivity.this, Manifest.permission.READ_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED &&
                        ContextCompat.checkSelfPermission(WinActivity.this, Manifest.permission.WRITE_EXTERNAL_STORAGE) == PackageManager.PERMISSION_GRANTED){

                    showContactDialog();

                }else{
                    // Request code 1052 is matched in onRequestPermissionsResult. That result only
                    // shows a toast and does not reopen the dialog.
                    requestPermissions(new String[]{Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE}, 1052);
                }
            }
        });

    }

    /**
     * Reports the outcome of the storage request. grantResults follows the order of the requested
     * array, read then write, and is empty when the request is interrupted, which the length check
     * catches.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        switch (requestCode) {
            case 1052: //Used the same code as the call for requested permission.

                if(grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED && grantResults[1] == PackageManager.PERMISSION_GRANTED){
                    Toast.makeText(this, "Permission granted. You can select an image.", Toast.LENGTH_SHORT).show();
                }else{
                    Toast.makeText(this, "Permission not granted. You can't select an image unless you allow access to storage.", Toast.LENGTH_SHORT).show();
                }

        }
    }

    /**
     * Absolute path of the image to preview and upload. createImageFile sets it for camera shots
     * and getRealPathFromURI sets it for gallery picks; the gallery case gives null when the URI
     * has no DATA row.
     */
    String mCurrentPhotoPath;
    /**
     * Starts the camera only if some app can handle the capture intent, and points it at a new
     * file from createImageFile. That call stores mCurrentPhotoPath first, and onActivityResult
     * later decodes that same path.
     */
    private void dispatchTakePictureIntent() {
        Intent takePictureIntent = new Intent(MediaStore.ACTION_IMAGE_CAPTURE);
        // Ensure that there's a camera activity to handle the intent
        if (takePictureIntent.resolveActivity(getPackageManager()) != null) {
            // Create the File where the photo should go
            File photoFile = null;
            try {
                photoFile = createImageFile();
            } catch (IOException ex) {
                // Error occurred while creating the File
                Toast.makeText(this,"Whoops something went wrong.",Toast.LENGTH_LONG).show();
            }
            // Continue only if the File was successfully created
            if (photoFile != null) {
                // The content URI lets the camera app write into this app's file. The authority
                // string must match the FileProvider declared for the app.
                Uri photoURI = FileProvider.getUriForFile(this,
                        "za.co.solrovel.ofm.fileprovider",
                        photoFile);
                takePictureIntent.putExtra(MediaStore.EXTRA_OUTPUT, photoURI);
                startActivityForResult(takePictureIntent, REQUEST_TAKE_PHOTO);
            }
        }
    }

    /**
     * Opens the system picker over external images. The chosen URI comes back in onActivityResult
     * under REQUEST_GALLERY_PHOTO.
     */
    public void choosePhotoFromGallary() {
        Intent galleryIntent = new Intent(Intent.ACTION_PICK,MediaStore.Images.Media.EXTERNAL_CONTENT_URI);

        startActivityForResult(galleryIntent, REQUEST_GALLERY_PHOTO);
    }
    /**
     * Sends the captured file to the media scanner so the photo is indexed for the device's
     * gallery.
     */
    private void galleryAddPic() {
        Intent mediaScanIntent = new Intent(Intent.ACTION_MEDIA_SCANNER_SCAN_FILE);
        File f = new File(mCurrentPhotoPath);
        Uri contentUri = Uri.fromFile(f);
        mediaScanIntent.setData(contentUri);
        this.sendBroadcast(mediaScanIntent);
    }
    /**
     * Becomes true after a camera shot, or after a gallery pick that resolved to a file path. The
     * upload branch of submit refuses to go on while it is false.
     */
    private boolean imageSelected = false;
    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // The camera writes into the file passed as EXTRA_OUTPUT and returns no image data, so the
        // preview is decoded from mCurrentPhotoPath rather than from the Intent.
        if (requestCode == REQUEST_TAKE_PHOTO && resultCode == Activity.RESULT_OK) {
            loadImageFromFile();
            imageSelected = true;
            galleryAddPic();

        }
        // Gallery picks are checked by data only, not by resultCode. A pick that returns no data
        // is ignored.
        if (requestCode == REQUEST_GALLERY_PHOTO && data != null) {
            Uri uri = data.getData();
            try {
                // The bitmap read from the content URI is only for the preview. The resolved path,
                // which may be null, is what the upload later reads.
                Bitmap bitmap = MediaStore.Images.Media.getBitmap(getContentResolver(), uri);
                mCurrentPhotoPath = getRealPathFromURI(getApplicationContext(), uri);
                // imgImage_comp is the upload preview, separate from the header imgImage.
                ImageView imageView_comp = ((ImageView) findViewById(R.id.imgImage_comp));
                imageView_comp.setVisibility(View.VISIBLE);
                imageView_comp.setImageBitmap(bitmap);

                // Without a file path there is nothing to upload, so submit asks for an image.
                imageSelected = mCurrentPhotoPath != null;
            } catch (IOException e) {
                e.printStackTrace();
                Toast.makeText(WinActivity.this, "Whoops something went wrong.", Toast.LENGTH_SHORT).show();
            }
        }
    }

    /**
     * Resolves a content URI to a file path by querying its DATA column. Returns null when the
     * query gives no cursor or no rows, and the finally block closes the cursor on every path,
     * including that early return.
     */
    public String getRealPathFromURI(Context context, Uri contentUri) {
        Cursor cursor = null;
        try {
            String[] proj = {MediaStore.Images.Media.DATA};
            cursor = context.getContentResolver().query(contentUri,  proj, null,  null, null);
            if (cursor == null || !cursor.moveToFirst()) return null;
            int column_index = cursor
                    .getColumnIndexOrThrow(MediaStore.Images.Media.DATA);
            cursor.moveToFirst();
            return cursor.getString(column_index);
        } finally {
            if (cursor != null) {
                cursor.close();
            }
        }
    }
    /**
     * Decodes the file at getImagePath twice. The first pass reads only the photo's size; the
     * second decodes it subsampled to about the preview's size. Example: a 4000x3000 photo in a
     * 1000x600 view gives min(4, 5) = 4, so it decodes at 1000x750.
     */
    public void loadImageFromFile() {
        ImageView imageView_comp = ((ImageView)findViewById(R.id.imgImage_comp));
        imageView_comp.setVisibility(View.VISIBLE);
        int targetW = imageView_comp.getWidth();
        int targetH = imageView_comp.getHeight();
        BitmapFactory.Options options = new BitmapFactory.Options();
        options.inJustDecodeBounds=true;
        // With inJustDecodeBounds set, decodeFile returns no bitmap and only fills outWidth and
        // outHeight.
        BitmapFactory.decodeFile(getImagePath(),options);
        int photoW = options.outWidth;
        int photoH = options.outHeight;
        // A preview not laid out yet has no size; the photo is then decoded at full size.
        int scaleFactor= targetW == 0 || targetH == 0 ? 1 : Math.min(photoW/targetW, photoH/targetH);

        options.inJustDecodeBounds=false;
        // Integer division gives 0 when the photo is smaller than the view, for example 800/1000.
        // BitmapFactory treats any value up to 1 as no subsampling.
        options.inSampleSize = scaleFactor;
        options.inPurgeable=true;
        Bitmap bitmap = BitmapFactory.decodeFile(getImagePath(),options);
        imageView_comp.setImageBitmap(bitmap);
    }
    public String getImagePath(){
        return  mCurrentPhotoPath;
    }
    /**
     * Creates an empty .jpg in the app's external pictures folder. The timestamp prefix plus
     * createTempFile's own unique suffix keep names distinct, and the stored path is reused for
     * the preview, the media scan and the upload.
     */
    private File createImageFile() throws IOException {
        // Create an image file name
        String timeStamp = new SimpleDateFormat("yyyyMMdd_HHmmss").format(new Date());
        String imageFileName = "JPEG_" + timeStamp + "_";
        File storageDir = getExternalFilesDir(Environment.DIRECTORY_PICTURES);
        File image = File.createTempFile(
                imageFileName,  /* prefix */
                ".jpg",         /* suffix */
                storageDir      /* directory */
        );

        // Save the file path for later use
        mCurrentPhotoPath = image.getAbsolutePath();
        return image;
    }

    /**
     * Builds the page body. It rewrites the content HTML so embedded media fits the screen width,
     * renders it in the WebView, inflates one labelled input per Field from the Intent, and sets
     * up the submit, rules and privacy buttons for the custom, upload or plain-field case. Each
     * call appends another set of fields and ids.
     */
    final void load(String strHeading,String strContent,Intent intent)
    {

        // The replacements run in order. The literal ones handle escaped-quote and fixed-size
        // forms; the regex ones then turn any numeric width, height or inline pixel width into
        // width='100%' or an empty height. For example, width="560" becomes width='100%'.
        strContent = strContent.replace("width=\\\"100%\\\"","width='100%'");

        strContent = strContent.replace("height=\\\"100%\\\"","height=\\\"\\\"");

        strContent = strContent.replace("573px","'100%'");
        strContent = strContent.replace("176.313px","");
        // This literal only exists after the two replacements above have rewritten the style's
        // width and height, so it must run after them.
        strContent = strContent.replace("style=\"width: '100%'; height: ;\"" ,"width='100%' height=\\\"\\\"");

        strContent = strContent.replaceAll("width=\"(\\d+)\"" ,"width='100%'");
        strContent = strContent.replaceAll("style=\"width: (\\d+)px;\"" ,"width='100%'");
        strContent = strContent.replaceAll("height=\"(\\d+)\"" ,"height=\\\"\\\"");
        // Protocol-relative video embeds get an explicit http scheme, since the page is loaded
        // with a null base URL and has no scheme of its own to inherit.
        strContent = strContent.replaceAll("src=\\\"//www.youtube.com" ,"src=\\\"http://www.youtube.com");

        TextView lblHeading = (TextView)findViewById(R.id.lblHeading);
        lblHeading.setText(strHeading);


        wvContent = (WebView) findViewById(R.id.wvContent);
        WebSettings s = wvContent.getSettings();
        s.setDefaultTextEncodingName("utf-8");
        s.setJavaScriptEnabled(true);
        String html = "";
        // Wraps the content in one justified paragraph, with no body margin or padding.
        html += "<html><head><style>body{margin:0;padding:0;font-size:14;}</style></head><body><p align=\"justify\">";
        // Long runs of empty lines are dropped first. Then four passes each shrink four breaks to
        // two. One replace call handles each match once, so repeated passes shorten longer runs:
        // eight breaks become four after one pass and two after the next.
        strContent = strContent.replace("<br><br><br><br><br><br><br><br><br><br><br><br><br><br><br>","");
        strContent = strContent.replace("<p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p><p class=\"fr-tag\"><br></p>","");
        strContent = strContent.replace("<br><br><br><br>","<br><br>");
        strContent = strContent.replace("<br><br><br><br>","<br><br>");
        strContent = strContent.replace("<br><br><br><br>","<br><br>");
        strContent = strContent.replace("<br><br><br><br>","<br><br>");
        html += strContent ;
        html+= "</p> </body></html>";
        wvContent.setWebChromeClient(new WebChromeClient());
        wvContent.getSettings().setPluginState(WebSettings.PluginState.ON);
        wvContent.getSettings().setPluginState(WebSettings.PluginState.ON_DEMAND);
        // Only URLs containing android_asset stay in the WebView. Any other link tapped in the
        // content opens in an external app through ACTION_VIEW.
        wvContent.setWebViewClient(new WebViewClient() {
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String url) {
                if (url.contains("android_asset")) {
                    return false;
                } else {

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(i);
                    return true;
                }
            }
        });

        wvContent.getSettings().setJavaScriptEnabled(true);
        wvContent.setBackgroundColor(getResources().getColor(android.R.color.white));
        wvContent.loadDataWithBaseURL(null, html, "text/html","utf-8", null);

        // Precondition: the Intent carries a serialized ArrayList of Field under the fields key,
        // since the loop below reads its size straight away.
        ArrayList<Field> fields = (ArrayList<Field>)intent.getSerializableExtra("fields");
        LinearLayout layout = (LinearLayout)findViewById(R.id.fieldsLayout);
        int hasField = 0;

        // For each Field: inflate a floating-label input, give the layout and its EditText fresh
        // ids, and store them at the same index in the two id lists, then apply 8dp side margins.
        for (int i = 0;i<fields.size();i++)
        {
            final TextInputLayout view = (TextInputLayout)View.inflate(this, R.layout.view_floatlabeledittext,null);

            view.setHint(fields.get(i).getHeading());
            final EditText edTextField = ((EditText)view.findViewById(R.id.edittext));
            edTextField.setTextColor(getResources().getColor(R.color.black_87));
            // Ids come from Utility.generateViewId so the views can be found again later with
            // findViewById.
            floatLayoutIDs.add(Utility.generateViewId());
            view.setId(floatLayoutIDs.get(floatLayoutIDs.size()-1));

            fieldIDs.add(Utility.generateViewId());
            edTextField.setId(fieldIDs.get(fieldIDs.size()-1));

            layout.addView(view);
            // An inflated view with no parent has no layout params until addView assigns them,
            // which is why the margins are set after adding.
            LinearLayout.LayoutParams l = (LinearLayout.LayoutParams) view.getLayoutParams();
            l.setMargins(convertToPx(8), 0, convertToPx(8), 0);
            view.setLayoutParams(l);

            // Fields headed "null" or with the newsletter prompt stay in both id lists but are
            // hidden. hasField becomes 1 only when at least one other field is shown.
            if(fields.get(i).getHeading().equals("null") ||fields.get(i).getHeading().equals("Subscribe to our newsletter") )
            {
                view.setVisibility(View.GONE);
            }
            else
            {
                hasField=1;
            }

        }
        final FloatingActionButton fab_view = (FloatingActionButton) findViewById(R.id.fab);
        fab_view.hide();

        final Button btnSubmit = (Button) findViewById(R.id.btnSubmit);
        final Button btnRules = (Button) findViewById(R.id.btnRules);
        final Button btnPrivacy = (Button) findViewById(R.id.btnPrivacy);
        final CheckBox checkBox = (CheckBox) findViewById(R.id.checkBox);

        // Only TID 3191 shows the motivation and image-upload panel. hideProgressShowUI uses the
        // same test when it restores the form.
        if(TID==3191){
            ((LinearLayout)findViewById(R.id.uploadImageLayout)).setVisibility(View.VISIBLE);
        }

        // With no visible field there is nothing to enter, so submit, rules, privacy and the
        // checkbox are hidden. A custom competition shows three of them again just below.
        if(hasField==0)
        {
            btnSubmit.setVisibility(View.GONE);
            btnRules.setVisibility(View.GONE);
            btnPrivacy.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
        }

        // Rules and privacy each open a fixed web page in an external app.
        btnRules.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("http://www.station.example/Content/10/terms-conditions"));
                startActivity(i);
            }
        });
        btnPrivacy.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {


                Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse("https://www.station.example/Content/14/privacy-policy"));
                startActivity(i);
            }
        });

        // Custom competitions hide the inline form and checkbox, and turn submit into an Enter
        // button that opens strPageUrl externally.
        if(isCustom){
            layout.setVisibility(View.GONE);
            checkBox.setVisibility(View.GONE);
            btnSubmit.setText("Enter");
            btnSubmit.setVisibility(View.VISIBLE);
            btnRules.setVisibility(View.VISIBLE);
            btnPrivacy.setVisibility(View.VISIBLE);
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {

                    Intent i = new Intent(Intent.ACTION_VIEW, Uri.parse(strPageUrl));
                    startActivity(i);
                }
            });
        }else {
            btnSubmit.setText("Submit");
            btnSubmit.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {


                    // The buttons go invisible during validation so the entry cannot be sent
                    // twice. Every branch that stops without success makes them visible again.
                    btnSubmit.setVisibility(View.INVISIBLE);
                    btnRules.setVisibility(View.INVISIBLE);
                    btnPrivacy.setVisibility(View.INVISIBLE);
                    view.playSoundEffect(SoundEffectConstants.CLICK);
                    boolean valid = true;

                    // the ninth field carries the checkbox answer and is not checked here
                    for (int i = 0; i < fieldIDs.size(); i++) {
                        if (i != 8) {
                            EditText edtField = (EditText) findViewById(fieldIDs.get(i));
                            TextInputLayout layout = (TextInputLayout) findViewById(floatLayoutIDs.get(i));
                            // An empty field, after trimming, counts as missing unless its label
                            // is "null".
                            if (edtField.getText().toString().trim().length() == 0 && !layout.getHint().toString().equals("null")) {
                                valid = false;
                            }
                        }
                    }
                    if (valid) {


                        // Every competition other than 3191 posts its field values straight to the
                        // competition endpoint as JSON through Volley.
                        if (TID != 3191) {

                            Bundle bundle = new Bundle();
                            // Logs the submit tap with the competition id in the action id. For
                            // example, TID 42 gives touch_submit_comp_42.
                            bundle.putString("action_id", "touch_submit_comp_" + TID);
                            bundle.putString("action_title", "Enter Competition");
                            AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", bundle);

                            hideUIShowProgress();

                            JSONObject jsonobjectToSend = new JSONObject();
                            try {
                                jsonobjectToSend.put("compid", TID);

                                jsonobjectToSend.put("insertdate", "");
                                jsonobjectToSend.put("Platform", "Mobile/Android");
                                // Keys are 1-based: the EditText at index i becomes field(i+1).
                                // Index 8, that is field9, carries Yes or No from the checkbox
                                // instead of its text.
                                for (int i = 0; i < fieldIDs.size(); i++) {
                                    if (i != 8) {
                                        String strFieldText = ((EditText) findViewById(fieldIDs.get(i))).getText().toString().trim();
                                        jsonobjectToSend.put("field" + (i + 1), strFieldText);
                                    } else {
                                        if (checkBox.isChecked()) {
                                            jsonobjectToSend.put("field" + (i + 1), "Yes");
                                        } else {
                                            jsonobjectToSend.put("field" + (i + 1), "No");
                                        }
                                    }
                                }

                                Log.d("JSO", jsonobjectToSend.toString());
                            } catch (JSONException e) {
                                e.printStackTrace();
                            }

                            String strURL = " https://api.station.example/api/Competitions/PostCompetition";

                            // getBodyContentType and getBody are overridden so Volley sends the
                            // JSON object as the raw request body instead of form parameters.
                            StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, strURL,
                                    new Response.Listener<String>() {
                                        @Override
                                        public void onResponse(String response) {
                                            // Volley delivers this on the main thread. The form
                                            // stays hidden and submit is hidden and disabled,
                                            // leaving only rules and privacy, so this screen
                                            // cannot submit again.
                                            Log.d("SUBMIT", "Success " + response);
                                            Toast.makeText(WinActivity.this, "Details submitted successfully.", Toast.LENGTH_SHORT).show();
                                            ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);
                                            btnSubmit.setVisibility(View.GONE);
                                            btnSubmit.setEnabled(false);
                                            ((CheckBox) findViewById(R.id.checkBox)).setVisibility(View.GONE);
                                            btnRules.setVisibility(View.VISIBLE);
                                            btnPrivacy.setVisibility(View.VISIBLE);
                                        }
                                    },
                                    new Response.ErrorListener() {
                                        @Override
                                        public void onErrorResponse(VolleyError error) {
                                            // On failure the fields come back, the spinner is
                                            // hidden and submit reappears so the user can retry.
                                            hideProgressShowUI();
                                            final ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
                                            pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(WinActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                                            pb.setVisibility(View.GONE);
                                            Toast.makeText(WinActivity.this, "Submission unsuccessfull. Please try again later.", Toast.LENGTH_SHORT).show();
                                            btnSubmit.setVisibility(View.VISIBLE);
                                            btnRules.setVisibility(View.VISIBLE);
                                            btnPrivacy.setVisibility(View.VISIBLE);
                                        }
                                    }
                            ) {

                                @Override
                                public String getBodyContentType() {
                                    return "application/json";
                                }


                                @Override
                                public byte[] getBody() throws AuthFailureError {
                                    // getBytes uses the platform default charset, which is UTF-8
                                    // on Android.
                                    return jsonobjectToSend.toString().getBytes();
                                }
                            };

                            // A 60-second timeout, one retry and a backoff multiplier of 1. The
                            // timeout grows by itself times the multiplier, so the first attempt
                            // waits 60 s and the retry waits 120 s.
                            postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
                            // add it to the RequestQueue
                            AppController.getInstance().addToRequestQueue(postRequest, "json_array_competition");

                        } else {

                            // The upload flow needs a motivation and a selected image before
                            // anything is sent. Each missing item stops here with a toast and
                            // brings the buttons back.
                            final EditText edTextField = ((EditText) findViewById(R.id.motivation));
                            if (edTextField.getText().length() != 0) {
                                if (imageSelected) {

                                    // This click handler is already on the main thread, so
                                    // runOnUiThread runs the Runnable at once.
                                    WinActivity.this.runOnUiThread(new Runnable() {
                                        @Override
                                        public void run() {
                                            hideUIShowProgress();
                                        }
                                    });

                                    MediaType MEDIA_TYPE_IMAGE = MediaType.parse("image/*");

                                    // mCurrentPhotoPath is non-null here: imageSelected only
                                    // becomes true right after a non-null path was stored, and a
                                    // gallery pick without a path resets it to false.
                                    File file = new File(mCurrentPhotoPath);

                                    // The file goes up as a single multipart form part whose field
                                    // name and file name are both the file's own name.
                                    MultipartBody requestBody = new MultipartBody.Builder()
                                            .setType(MultipartBody.FORM)
                                            .addFormDataPart(file.getName(), file.getName(), RequestBody.create(MEDIA_TYPE_IMAGE, file))
                                            .build();

                                    Request request = new Request.Builder()
                                            .url("https://api.station.example/api/Competitions/UploadImage")
                                            .header("Content-Type", "multipart/form-data")
                                            .post(requestBody)
                                            .build();

                                    // Gives the form back when the upload fails; OkHttp calls back off the main thread.
                                    final Runnable uploadFailed = new Runnable() {
                                        @Override
                                        public void run() {
                                            hideProgressShowUI();
                                            final ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
                                            pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(WinActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                                            pb.setVisibility(View.GONE);
                                            Toast.makeText(WinActivity.this, "Submission unsuccessfull. Please try again later.", Toast.LENGTH_SHORT).show();
                                            btnSubmit.setVisibility(View.VISIBLE);
                                            btnRules.setVisibility(View.VISIBLE);
                                            btnPrivacy.setVisibility(View.VISIBLE);
                                        }
                                    };

                                    // The upload uses the OkHttp client held by MainActivity. Its
                                    // callbacks arrive on a background thread, so the view updates
                                    // in them are posted through runOnUiThread.
                                    MainActivity.client.newCall(request).enqueue(new Callback() {
                                        @Override
                                        public void onFailure(Call call, IOException e) {
                                            Log.d("OKHTTP", "onFailure()");
                                            WinActivity.this.runOnUiThread(uploadFailed);
                                        }

                                        @Override
                                        public void onResponse(Call call, final okhttp3.Response response) throws IOException {
                                            // Any non-successful HTTP status counts as a failed
                                            // upload and gives the form back.
                                            if (!response.isSuccessful()) {
                                                Log.d("OKHTTP", "onResponse() - !succesful");
                                                WinActivity.this.runOnUiThread(uploadFailed);
                                            } else {
                                                Log.d("OKHTTP", "onResponse() - succesful. " + response.toString());
                                                // body().string() reads the whole body and closes
                                                // it, so it can only be consumed once.
                                                String responseJSON = response.body().string();
                                                Log.d("OKHTTP", "onResponse() - succesful. " + responseJSON);
                                                try {
                                                    // The Message field of the upload reply is sent with
                                                    // the entry. A reply without it throws JSONException
                                                    // and takes the failure path.
                                                    final String message = new JSONObject(responseJSON).getString("Message");
                                                    WinActivity.this.runOnUiThread(new Runnable() {
                                                        @Override
                                                        public void run() {
                                                            hideUIShowProgress();
                                                        }
                                                    });

                                                    // The key layout differs from the plain path. The
                                                    // motivation is field1 and the EditText at index i
                                                    // becomes field(i+2), so index 0 is field2. field8
                                                    // is put after the loop, so the upload message takes
                                                    // precedence over any field text that mapped to it.
                                                    JSONObject jsonobjectToSend = new JSONObject();
                                                    try {
                                                        jsonobjectToSend.put("compid", TID);
                                                        jsonobjectToSend.put("insertdate", "");
                                                        jsonobjectToSend.put("Platform", "Mobile/Android");
                                                        String strFieldText1 = ((EditText) findViewById(R.id.motivation)).getText().toString().trim();
                                                        jsonobjectToSend.put("field1", strFieldText1);
                                                        for (int i = 0; i < fieldIDs.size(); i++) {
                                                            String strFieldText = ((EditText) findViewById(fieldIDs.get(i))).getText().toString().trim();
                                                            jsonobjectToSend.put("field" + (i + 2), strFieldText);

                                                        }

                                                        jsonobjectToSend.put("field8", message);

                                                        Log.d("JSO", jsonobjectToSend.toString());
                                                    } catch (JSONException e) {
                                                        e.printStackTrace();
                                                    }

                                                    String strURL = " https://api.station.example/api/Competitions/PostCompetition";

                                                    // This Volley request is started from OkHttp's
                                                    // thread, but Volley still delivers its listeners on
                                                    // the main thread.
                                                    StringRequest postRequest = new StringRequest(com.android.volley.Request.Method.POST, strURL,
                                                            new Response.Listener<String>() {
                                                                @Override
                                                                public void onResponse(String response) {
                                                                    Log.d("SUBMIT", "Success " + response);
                                                                    Toast.makeText(WinActivity.this, "Details submitted successfully.", Toast.LENGTH_SHORT).show();
                                                                    // On success the motivation, preview and every field
                                                                    // are cleared and the form is shown again, while
                                                                    // submit stays hidden and disabled.
                                                                    WinActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            ((EditText) findViewById(R.id.motivation)).setText("");
                                                                            ((ImageView) findViewById(R.id.imgImage_comp)).setImageResource(R.drawable.image_placeholder);
                                                                            for (int i = 0; i < fieldIDs.size(); i++) {

                                                                                ((EditText) findViewById(fieldIDs.get(i))).setText("");
                                                                            }
                                                                            hideProgressShowUI();
                                                                        }
                                                                    });
                                                                    ((ProgressBar) findViewById(R.id.pbLoading)).setVisibility(View.GONE);
                                                                    btnSubmit.setVisibility(View.GONE);
                                                                    btnSubmit.setEnabled(false);
                                                                    ((CheckBox) findViewById(R.id.checkBox)).setVisibility(View.GONE);
                                                                    btnRules.setVisibility(View.VISIBLE);
                                                                    btnPrivacy.setVisibility(View.VISIBLE);
                                                                }
                                                            },
                                                            new Response.ErrorListener() {
                                                                @Override
                                                                public void onErrorResponse(VolleyError error) {
                                                                    // Restores the fields and hides the spinner, then
                                                                    // submit, rules and privacy reappear so the whole
                                                                    // upload can be retried.
                                                                    WinActivity.this.runOnUiThread(new Runnable() {
                                                                        @Override
                                                                        public void run() {
                                                                            hideProgressShowUI();
                                                                        }
                                                                    });
                                                                    final ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
                                                                    pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(WinActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
                                                                    pb.setVisibility(View.GONE);
                                                                    Toast.makeText(WinActivity.this, "Submission unsuccessfull. Please try again later.", Toast.LENGTH_SHORT).show();
                                                                    btnSubmit.setVisibility(View.VISIBLE);
                                                                    btnRules.setVisibility(View.VISIBLE);
                                                                    btnPrivacy.setVisibility(View.VISIBLE);
                                                                }
                                                            }
                                                    ) {

                                                        @Override
                                                        public String getBodyContentType() {
                                                            return "application/json";
                                                        }


                                                        @Override
                                                        public byte[] getBody() throws AuthFailureError {
                                                            return jsonobjectToSend.toString().getBytes();
                                                        }
                                                    };

                                                    // The same policy as the plain path: 60 s for the
                                                    // first try, then 120 s for the single retry.
                                                    postRequest.setRetryPolicy(new DefaultRetryPolicy(60000, 1, 1.0f));
                                                    // add it to the RequestQueue
                                                    AppController.getInstance().addToRequestQueue(postRequest, "json_array_competition");
                                                } catch (JSONException ex) {
                                                    WinActivity.this.runOnUiThread(uploadFailed);
                                                }

                                            }
                                        }
                                    });
                                } else {
                                    Toast.makeText(WinActivity.this, "Please add an image.", Toast.LENGTH_LONG).show();
                                    btnSubmit.setVisibility(View.VISIBLE);
                                    btnRules.setVisibility(View.VISIBLE);
                                    btnPrivacy.setVisibility(View.VISIBLE);
                                }
                            }else{
                                Toast.makeText(WinActivity.this, "Please add a motivation.", Toast.LENGTH_LONG).show();
                                btnSubmit.setVisibility(View.VISIBLE);
                                btnRules.setVisibility(View.VISIBLE);
                                btnPrivacy.setVisibility(View.VISIBLE);
                            }
                        }

                    } else {
                        Toast.makeText(WinActivity.this, "Please complete all fields.", Toast.LENGTH_LONG).show();
                        btnSubmit.setVisibility(View.VISIBLE);
                        btnRules.setVisibility(View.VISIBLE);
                        btnPrivacy.setVisibility(View.VISIBLE);
                    }
                }
            });
        }
    }

    /**
     * Stops the WebView, removes its child views, destroys it and clears the field.
     * supportFinishAfterTransition then finishes the activity with the reverse transition.
     */
    @Override
    public void onBackPressed() {
        super.onBackPressed();
        if (wvContent != null) {
            wvContent.stopLoading();
            wvContent.removeAllViews();
            wvContent.destroy();
            wvContent = null;
        }
        supportFinishAfterTransition();
    }
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {//check for the back button, so we can close it
        int id = item.getItemId();
        if(id == android.R.id.home){
            onBackPressed();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Converts dp to pixels with rounding. At density 2.75, 8dp gives 8 * 2.75 + 0.5 = 22.5, which
     * the cast turns into 22.
     */
    public int convertToPx(int dp){
        return (int)(dp * getResources().getDisplayMetrics().density + 0.5f);
    }
    /**
     * Hides the upload panel and every generated field and label, then shows the progress spinner
     * tinted with the primary colour. It relies on both id lists having the same length.
     */
    private void hideUIShowProgress()
    {
        ((LinearLayout)findViewById(R.id.uploadImageLayout)).setVisibility(View.GONE);
        for(int i =0;i<fieldIDs.size();i++)
        {
            View fieldUI = findViewById(fieldIDs.get(i));
            View layoutUI = findViewById(floatLayoutIDs.get(i));
            fieldUI.setVisibility(View.GONE);
            layoutUI.setVisibility(View.GONE);


        }
        final ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(WinActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        pb.setVisibility(View.VISIBLE);
    }
    /**
     * Does the reverse of hideUIShowProgress. It shows the upload panel again only for TID 3191,
     * shows each field except those labelled "null", then hides the spinner.
     */
    private void hideProgressShowUI()
    {
        if(TID==3191){
            ((LinearLayout)findViewById(R.id.uploadImageLayout)).setVisibility(View.VISIBLE);
        }
        for(int i =0;i<fieldIDs.size();i++)
        {
            View fieldUI = findViewById(fieldIDs.get(i));
            View layoutUI = findViewById(floatLayoutIDs.get(i));



            fieldUI.setVisibility(View.VISIBLE);
            layoutUI.setVisibility(View.VISIBLE);

            if(((TextInputLayout)layoutUI).getHint().equals("null"))
            {
                fieldUI.setVisibility(View.GONE);
                layoutUI.setVisibility(View.GONE);
            }
        }
        final ProgressBar pb = (ProgressBar) findViewById(R.id.pbLoading);
        pb.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(WinActivity.this, R.color.colorPrimary), PorterDuff.Mode.SRC_ATOP);
        pb.setVisibility(View.GONE);
    }
    /**
     * Offers Camera or Gallery in a list built by ContactUsListAdapter. Choosing position 0
     * without a camera feature only shows a toast; position 1 opens the gallery picker; the dialog
     * closes after either choice.
     */
    public void showContactDialog()
    {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        String[] actions = {"Camera","Gallery"};
        Integer[] images  = {R.drawable.ic_camera,R.drawable.ic_gallery};


        builder.setAdapter(new ContactUsListAdapter(this, actions,images), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int which) {
                if( which ==  0  ){
                    if (!getPackageManager().hasSystemFeature(PackageManager.FEATURE_CAMERA)){
                        Toast.makeText(WinActivity.this,"No camera detected. Please select image from gallery.",Toast.LENGTH_LONG).show();
                    }else{
                        dispatchTakePictureIntent();
                    }

                }else if(which == 1){
                    choosePhotoFromGallary();
                }
                dialogInterface.dismiss();
            }
        });
        builder.setTitle("Select image from");
        builder.setNegativeButton("Cancel", new AlertDialog.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialogInterface, int i) {
                dialogInterface.dismiss();
            }
        });

        AlertDialog dialog = builder.create();
        final AlertDialog finalDialog = dialog;
        // The Cancel button's colour is set once the dialog is shown, since getButton has no
        // button to return before that.
        dialog.setOnShowListener(new DialogInterface.OnShowListener() {
            @Override
            public void onShow(DialogInterface dialog) {
                finalDialog.getButton(AlertDialog.BUTTON_NEGATIVE).setTextColor(getResources().getColor(R.color.colorPrimary));
            }
        });
        dialog.show();
    }
    /**
     * Must run after setContentView, because it looks up the toolbar in the inflated layout. It
     * installs the toolbar as the action bar with a primary-coloured title and a custom back
     * arrow, which onOptionsItemSelected handles as home.
     */
    private void setupToolbar() {
        Toolbar toolbar = (Toolbar)findViewById(R.id.toolbar);
        toolbar.setTitleTextColor(getResources().getColor(R.color.colorPrimary));
        setSupportActionBar(toolbar);
        toolbar.setElevation(2);
        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);//set back button icon
        actionBar.setTitle("Competition");
        actionBar.setDisplayHomeAsUpEnabled(true);//set back button
    }
}
