/*
 * Shows a playlist request form: it fetches a header image and intro text from the web API, lets
 * the user add between 16 and 24 song fields plus contact and dedication details, validates them
 * and posts them as one JSON object. onActivityCreated opens the liked/disliked songs preferences
 * and then calls lazyLoad, which rebuilds the song list and wires the add, remove and submit
 * buttons; setUserVisibleHint calls lazyLoad again only once those preferences are open. The song
 * field count and the two ID lists change together and are read by submit and clearForm. While the
 * POST is pending, hideUIShowProgress swaps the form for a spinner, and either reply brings it
 * back.
 */
package za.co.solrovel.ofm.AtWorkNetwork;

import android.content.Context;
import android.content.DialogInterface;
import android.content.SharedPreferences;
import android.graphics.PorterDuff;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.Log;
import android.util.Patterns;
import android.view.LayoutInflater;
import android.view.SoundEffectConstants;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.android.volley.AuthFailureError;
import com.android.volley.DefaultRetryPolicy;
import com.android.volley.Request;
import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.VolleyLog;
import com.android.volley.toolbox.ImageLoader;
import com.android.volley.toolbox.JsonObjectRequest;
import com.android.volley.toolbox.StringRequest;
import com.google.android.material.textfield.TextInputLayout;
import com.google.gson.Gson;
import com.google.gson.reflect.TypeToken;

import java.lang.reflect.Type;
import java.util.ArrayList;
import java.util.Calendar;

import org.json.JSONException;
import org.json.JSONObject;

import za.co.solrovel.ofm.AppController;
import za.co.solrovel.ofm.R;
import za.co.solrovel.ofm.Utility;
import za.co.solrovel.ofm.listenlive.SongLikeDislike;

public class AtWorkNetworkFragment extends Fragment
{
    protected boolean isVisible;

    /**
     * Number of song fields currently in songsLayout, from 0 to 24; it is kept equal to the sizes
     * of floatLayoutIDs and fieldIDs, which add, remove, clearForm and lazyLoad all change
     * together.
     */
    private int noOfSongFields = 0;

    /**
     * View IDs of each added TextInputLayout wrapper, in the order added; the last entry is the
     * one the remove button deletes.
     */
    private ArrayList<Integer> floatLayoutIDs=new ArrayList<Integer>();
    /**
     * View IDs of the EditText inside each wrapper, in the same order, so index i holds the text
     * sent as Song(i+1).
     */
    private ArrayList<Integer> fieldIDs=new ArrayList<Integer>();
    /**
     * Stays null until onActivityCreated; while it is null, setUserVisibleHint skips lazyLoad
     * because the view may not exist yet.
     */
    SharedPreferences shared;

    public static AtWorkNetworkFragment newInstance()
    {
        return new AtWorkNetworkFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.fragment_atworknetwork, container, false);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Must be set before lazyLoad runs, because lazyLoad reads the stored list from it.
        shared = this.getActivity().getSharedPreferences("OFM_LIKED_DISLIKED_SONGS",
                Context.MODE_PRIVATE);

        Bundle payload = new Bundle();
        payload.putString("fcm_fragment_id", "fragment_@worknetwork");
        payload.putString("fcm_fragment_title", "@Work Network");
        AppController.getInstance().getFirebaseAnalytics().logEvent("fragment_view", payload);

        // Both run once the view exists; the content request replies later on the main thread,
        // while lazyLoad wires the form immediately.
        loadImageAndText();
        lazyLoad();
    }

    private void loadImageAndText()
    {
        String url = "http://api.radiokestrel.example/api/Awnw/GetAwnwContent";
        JsonObjectRequest contentRequest = new JsonObjectRequest(Request.Method.GET, url, null,
                new Response.Listener<JSONObject>()
                {

                    @Override
                    public void onResponse(JSONObject response)
                    {
                        try
                        {
                            // getString throws JSONException when the key is absent, so a reply
                            // missing heading, content or image skips every view update below and
                            // is only printed.
                            response.getString("heading");
                            String content = response.getString("content");
                            String image = response.getString("image");
                            // For example, "<p>Send songs. Remember to</p>" becomes "\n\nSend
                            // songs. \n\nRemember to"; every occurrence is split, including ones
                            // in mid-sentence.
                            content = content
                                    .replace("<p>", "")
                                    .replace("</p>", "")
                                    .replace("Send", "\n\nSend")
                                    .replace("Remember", "\n\nRemember");

                            final ImageView nwivHeader = (ImageView)getView().findViewById(R.id.nwivHeader);
                            nwivHeader.setScaleType(ImageView.ScaleType.FIT_CENTER);
                            // The placeholder shows until the bitmap arrives, and FIT_CENTER keeps
                            // it from stretching.
                            nwivHeader.setImageDrawable(getContext().getResources().getDrawable(R.drawable.image_placeholder));

                            ImageLoader imageLoader = AppController.getInstance().getImageLoader();

                            // ImageLoader may call onResponse first with a null bitmap when the
                            // image is not cached, then again with the loaded one; only a non-null
                            // bitmap replaces the placeholder, stretched to the view with FIT_XY.
                            imageLoader.get(image, new ImageLoader.ImageListener()
                            {
                                @Override
                                public void onResponse(ImageLoader.ImageContainer response, boolean isImmediate)
                                {
                                    if (response.getBitmap() != null)
                                    {
                                        nwivHeader.setScaleType(ImageView.ScaleType.FIT_XY);
                                        nwivHeader.setImageBitmap(response.getBitmap());
                                    }
                                }

                                @Override
                                public void onErrorResponse(VolleyError error)
                                {
                                    // A failed image load shows the broken-image drawable instead
                                    // of the placeholder.
                                    nwivHeader.setImageDrawable(nwivHeader.getContext().getResources().getDrawable(R.drawable.image_broken));
                                }
                            });

                            TextView textViewContent = (TextView) getView().findViewById(R.id.textView4);
                            textViewContent.setText(content);
                            textViewContent.setVisibility(View.VISIBLE);
                        }
                        catch (JSONException e)
                        {
                            e.printStackTrace();
                        }
                        catch (Exception e)
                        {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {

            @Override
            public void onErrorResponse(VolleyError error) {
                // On a network or server failure the header image and text stay as the layout
                // defines them.
                VolleyLog.d("MUSIC AWN", "Error: " + error.getMessage());
            }
        });

        // 20-second initial timeout, with Volley's default retry count and backoff multiplier; the
        // request is queued under the tag l_json_awnwcontent, which onDestroyView cancels.
        contentRequest.setRetryPolicy(new DefaultRetryPolicy(20000,
                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

        // Adding request to request queue
        AppController.getInstance().addToRequestQueue(contentRequest,
                "l_json_awnwcontent");
    }

    @Override
    public void onDestroyView()
    {
        super.onDestroyView();
        // Replies after this would find no view or activity.
        AppController.getInstance().getRequestQueue().cancelAll("l_json_awnwcontent");
        // Also cancels a pending submission, so its listeners, which call getView and getActivity,
        // do not run after the view is torn down.
        AppController.getInstance().getRequestQueue().cancelAll("json_array_atworknetwork");
        Runtime.getRuntime().gc();
    }

    @Override
    public void setUserVisibleHint(boolean isVisibleToUser)
    {
        super.setUserVisibleHint(isVisibleToUser);
        // Each call rebuilds the form, so song fields added earlier are discarded when the
        // fragment becomes visible again.
        if (getUserVisibleHint() && shared != null) {
            lazyLoad();
        }
    }

    public void lazyLoad()
    {
        // Both this local view and the later getView() calls need the view to exist, so this must
        // run after onCreateView.
        final View view = getView();

        //read the saved liked/disliked songs list
        Gson gson = new Gson();
        ArrayList<SongLikeDislike> noLikesDislikes = new ArrayList<SongLikeDislike>();
        String jsonLikes = gson.toJson(noLikesDislikes);
        // With nothing stored, the default is the JSON of an empty list, "[]", so parsing gives an
        // empty list.
        String savedJSONLikes = shared.getString("OFMLDS", jsonLikes);
        Type type = new TypeToken<ArrayList<SongLikeDislike>>(){}.getType();
        ArrayList<SongLikeDislike> likesDislikes = gson.fromJson(savedJSONLikes, type);

        // Rebuilds from an empty state: the counter, both ID lists and songsLayout are reset
        // together so they stay in step.
        noOfSongFields=0;
        LinearLayout songsLayout= (LinearLayout)getView().findViewById(R.id.songsLayout);
        songsLayout.removeAllViews();
        floatLayoutIDs.clear();
        fieldIDs.clear();

        // Add Song Button Click event
        ((Button) view.findViewById(R.id.btnAddSong)).setOnClickListener(new View.OnClickListener()
        {
            @SuppressWarnings("deprecation")
            public void onClick(View v)
            {
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Caps the form at 24 song fields, the number of Song keys a submission sends;
                // each tap adds one field, so the counter climbs one at a time and stops at 24.
                if(noOfSongFields!=24)
                {
                    LinearLayout songsLayout= (LinearLayout)getView().findViewById(R.id.songsLayout);

                    View newItemView = View.inflate(getActivity(), R.layout.view_floatlabeledittext, null);
                    TextInputLayout newFloatItem = (TextInputLayout)newItemView;
                    // The label counts from 1: with 3 fields present, the new one reads "Song 4".
                    newFloatItem.setHint("Song "+(noOfSongFields+1));
                    EditText editTextItem = (EditText) newFloatItem.findViewById(R.id.edittext);

                    // The wrapper and its EditText each get an ID from Utility.generateViewId, and
                    // the ID is recorded so remove, submit and clearForm can find them again.
                    floatLayoutIDs.add(Utility.generateViewId());
                    newItemView.setId(floatLayoutIDs.get(floatLayoutIDs.size()-1));

                    fieldIDs.add(Utility.generateViewId());
                    editTextItem.setId(fieldIDs.get(fieldIDs.size()-1));

                    songsLayout.addView(newItemView);

                    // Read after addView: the LinearLayout supplies default
                    // LinearLayout.LayoutParams to a view added without any, which makes this cast
                    // valid.
                    LinearLayout.LayoutParams params = (LinearLayout.LayoutParams) newFloatItem.getLayoutParams();
                    params.setMargins(convertToPx(16), 0, convertToPx(16), 0);
                    newFloatItem.setLayoutParams(params);

                    // Incremented only after both IDs are stored, keeping the count equal to the
                    // list sizes.
                    noOfSongFields = noOfSongFields + 1;
                }//end:if(noOfSongFields!=24)
            }
        });//end:btnAddSong setOnClickListener

        // Remove Song Button Click event
        ((Button) view.findViewById(R.id.btnRemoveSong)).setOnClickListener(new View.OnClickListener()
        {
            @SuppressWarnings("deprecation")
            public void onClick(View v)
            {
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Does nothing when no fields exist, so the lists are never popped while empty.
                if(noOfSongFields!=0)
                {
                    LinearLayout songsLayout= (LinearLayout)getView().findViewById(R.id.songsLayout);

                    // Removes the most recently added field by its stored wrapper ID, then drops
                    // the last entry from both lists.
                    TextInputLayout delItem = (TextInputLayout) getView().findViewById(floatLayoutIDs.get(floatLayoutIDs.size()-1));
                    songsLayout.removeView(delItem);
                    floatLayoutIDs.remove(floatLayoutIDs.size()-1);
                    fieldIDs.remove(fieldIDs.size()-1);

                    noOfSongFields = noOfSongFields - 1;
                }//end:if(noOfSongFields!=0)
            }
        });//end:btnRemoveSong setOnClickListener

        //Add the submit button click event
        ((Button) view.findViewById(R.id.btnSubmit)).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View v)
            {
                v.playSoundEffect(SoundEffectConstants.CLICK);

                // Logged on every tap, before validation, so failed attempts are counted too.
                Bundle payload = new Bundle();
                payload.putString("action_id", "touch_submit_@worknetwork");
                payload.putString("action_title", "@Work Network Submission");
                AppController.getInstance().getFirebaseAnalytics().logEvent("action_touch", payload);

                // More than 15 means at least 16 fields; with fewer, a toast appears and no
                // validation runs.
                if(noOfSongFields>15)
                {
                    // Every check below runs even after one fails, so all invalid fields show
                    // their error at once; only this flag decides whether to submit.
                    boolean validate = true;

                    //check if song fields are filled in
                    for (int index = 0; index < fieldIDs.size(); index++)
                    {
                        EditText song = (EditText)getView().findViewById(fieldIDs.get(index));
                        // A field holding only spaces is not empty here and passes.
                        if(song.getText().toString().compareTo("")==0)
                        {
                            validate = false;
                            song.setError("Must contain a value.");
                        }
                    }

                    //check if name is filled in
                    EditText name = (EditText)getView().findViewById(R.id.name);
                    if (TextUtils.isEmpty(name.getText().toString()))
                    {
                        validate = false;
                        name.setError("Name must contain a valid name.");
                    }

                    //check if surname is filled in
                    EditText surname = (EditText)getView().findViewById(R.id.surname);
                    if (TextUtils.isEmpty(surname.getText().toString()))
                    {
                        validate = false;
                        surname.setError("Surname must contain a valid surname.");
                    }

                    //check if contact number is filled in
                    EditText contact = (EditText)getView().findViewById(R.id.contact);
                    // The old error is cleared first so it disappears once the input becomes
                    // valid.
                    contact.setError(null);
                    // Trimmed before testing, so surrounding spaces do not make Patterns.PHONE
                    // fail.
                    String input = contact.getText().toString().trim();
                    if (TextUtils.isEmpty(input))
                    {
                        validate = false;
                        contact.setError("Contact Number must contain a valid phone number.");
                    }
                    else if (!Patterns.PHONE.matcher(input).matches())
                    {
                        validate = false;
                        contact.setError("Contact Number must contain a valid phone number.");
                    }

                    //check if city is filled in
                    EditText city = (EditText)getView().findViewById(R.id.city);
                    if (TextUtils.isEmpty(city.getText().toString()))
                    {
                        validate = false;
                        city.setError("City/Town must contain a valid City/Town.");
                    }

                    if(validate)
                    {
                        // The form is hidden and the spinner shown before the request is queued;
                        // both reply listeners call hideProgressShowUI to undo this.
                        hideUIShowProgress();

                        //create a JSON object to hold all the song fields
                        final JSONObject jso =new JSONObject();
                        // jso is final so the request's getBody override can read it when Volley
                        // sends the body.
                        try
                        {
                            jso.put("Name", name.getText().toString());
                            jso.put("Surname", surname.getText().toString());
                            jso.put("Contact", contact.getText().toString());
                            // Email, Occupation and Company are not on this form and are sent as
                            // the literal text "empty".
                            jso.put("Email", "empty");
                            jso.put("Occupation", "empty");
                            jso.put("Company", "empty");
                            jso.put("City", city.getText().toString());

                            EditText dedicatedToName= (EditText)getView().findViewById(R.id.nameDED);
                            EditText dedicatedToSurname= (EditText)getView().findViewById(R.id.surnameDED);
                            EditText dedicatedToRelationship= (EditText)getView().findViewById(R.id.relationshipDED);
                            EditText dedicatedToContactNumber= (EditText)getView().findViewById(R.id.contactNumberDED);
                            EditText dedicatedToMessage= (EditText)getView().findViewById(R.id.messageNumberDED);

                            // The five DED fields are not validated and are sent exactly as typed,
                            // possibly blank.
                            jso.put("dedicatedToName", dedicatedToName.getText().toString());
                            jso.put("dedicatedToSurname", dedicatedToSurname.getText().toString());
                            jso.put("dedicatedToRelationship", dedicatedToRelationship.getText().toString());
                            jso.put("dedicatedToContactNumber", dedicatedToContactNumber.getText().toString());
                            jso.put("dedicatedToMessage", dedicatedToMessage.getText().toString());

                            // songCounter ends one past the last filled slot: with 16 fields it
                            // becomes 17.
                            int songCounter=1;
                            for (int index = 0; index < fieldIDs.size(); index++)
                            {
                                EditText song = (EditText)getView().findViewById(fieldIDs.get(index));
                                jso.put("Song" + (index + 1), song.getText().toString());
                                songCounter++;
                            }

                            //remaining song slots up to 24 are sent empty
                            for(int index=songCounter; index<=24; index++)
                            {
                                // With 16 fields this loop covers 17 through 24, eight keys; with
                                // 24 fields songCounter is 25 and it adds none.
                                jso.put("Song" + index, "");
                            }

                            Log.d("JSO",jso.toString());
                        }
                        catch (JSONException e)
                        {
                            // If a put fails, the request is still sent with the keys added before
                            // the failure.
                            e.printStackTrace();
                        }

                        // The anonymous subclass replaces the content type and body that
                        // StringRequest would otherwise send.
                        StringRequest currentRequest =
                                new StringRequest(Request.Method.POST,
                                        "https://api.radiokestrel.example/api/Awnw/PostAwnw",
                                        new Response.Listener<String>()
                                        {
                                            @Override
                                            public void onResponse(String response)
                                            {
                                                Log.d("SUBMIT", "Success "+response);

                                                // Success only when the body is exactly the JSON
                                                // string literal "true" with its quotes; any other
                                                // body, such as an unquoted true, counts as a
                                                // failure.
                                                if(response.compareTo("\"true\"")==0)
                                                {
                                                    //clear success content
                                                    clearForm();

                                                    //reset the saved liked/disliked songs list
                                                    Gson gson = new Gson();
                                                    SharedPreferences shared = getActivity().getSharedPreferences("OFM_LIKED_DISLIKED_SONGS", Context.MODE_PRIVATE);
                                                    String blankJson = gson.toJson(new ArrayList<SongLikeDislike>());
                                                    String savedJson = shared.getString("OFMLDS", blankJson);
                                                    Type type = new TypeToken<ArrayList<SongLikeDislike>>(){}.getType();
                                                    ArrayList<SongLikeDislike> likesDislikes = gson.fromJson(savedJson, type);

                                                    // The stored list is parsed and then emptied, so an
                                                    // empty JSON array "[]" is written back under
                                                    // OFMLDS.
                                                    likesDislikes.clear();
                                                    String clearedJson = gson.toJson(likesDislikes);

                                                    // commit writes synchronously, before the dialog
                                                    // opens.
                                                    getActivity().getSharedPreferences("OFM_LIKED_DISLIKED_SONGS", Context.MODE_PRIVATE).edit()
                                                            .putString("OFMLDS", clearedJson).commit();


                                                    // The positive button only dismisses the dialog,
                                                    // which AlertDialog does by default after a button
                                                    // click.
                                                    new AlertDialog.Builder(getContext())
                                                            .setTitle("Submission success")
                                                            .setMessage("Thank you for submitting your playlist for the @work network, featured on Radio Kestrel, weekdays at 10:00, 12:00 and 14:00.\n\nStay tuned to the sound of your life and keep your phone close, Radio Kestrel could be calling to give you the opportunity to send a shoutout along with your requests!.")
                                                            .setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
                                                                public void onClick(DialogInterface dialog, int which) {

                                                                }
                                                            })
                                                            .show();
                                                }
                                                else
                                                {
                                                    // A non-success reply keeps the form as it was,
                                                    // entered songs included, so the user can send it
                                                    // again.
                                                    Toast.makeText(getActivity(),
                                                            "Submission failed, please try again later.", Toast.LENGTH_LONG).show();
                                                }

                                                // Runs for both outcomes of a delivered reply and
                                                // restores the form that hideUIShowProgress hid.
                                                hideProgressShowUI();
                                            }
                                        },
                                        new Response.ErrorListener()
                                        {
                                            @Override
                                            public void onErrorResponse(VolleyError error)
                                            {
                                                // Timeouts, network errors and non-2xx statuses land
                                                // here, and the form comes back with its contents
                                                // intact.
                                                hideProgressShowUI();

                                                Toast.makeText(getActivity(),
                                                        "Submission failed, please try again later.", Toast.LENGTH_LONG).show();
                                                Log.d("SUBMIT", "Error: " + error.getMessage());
                                            }
                                        })
                                {
                                    @Override
                                    public String getBodyContentType()
                                    {
                                        // Replaces StringRequest's form-encoded default so the
                                        // server reads the body as JSON.
                                        return "application/json";
                                    }

                                    @Override
                                    public byte[] getBody() throws AuthFailureError
                                    {
                                        // Encoded with the platform default charset, as
                                        // String.getBytes() with no argument uses.
                                        return jso.toString().getBytes();
                                    }
                                };

                        // 60-second initial timeout, with Volley's default retry count and
                        // backoff; queued under json_array_atworknetwork, which onDestroyView also
                        // cancels.
                        currentRequest.setRetryPolicy(new DefaultRetryPolicy(60000,
                                DefaultRetryPolicy.DEFAULT_MAX_RETRIES, DefaultRetryPolicy.DEFAULT_BACKOFF_MULT));

                        // Adding request to request queue
                        AppController.getInstance().addToRequestQueue(currentRequest,
                                "json_array_atworknetwork");

                    }
                }//end:if(noOfSongFields>15)
                else
                {
                    // Shown when too few fields were added, for example 15.
                    getActivity().runOnUiThread(new Runnable() {
                        public void run() {
                            Toast.makeText(getActivity(),
                                    "Please provide at least 16 songs.", Toast.LENGTH_SHORT).show();
                        }
                    });
                }
            }

        });//end:btnSubmit setOnClickListener

        // holiday-period text shown from 19 December 2016 to 2 January 2017
        Calendar c = Calendar.getInstance();
        int year = c.get(Calendar.YEAR);
        // Calendar.MONTH counts from 0, so month 11 below is December and month 0 is January; the
        // two checks split the range across the year boundary.
        int month = c.get(Calendar.MONTH);
        int date = c.get(Calendar.DATE);

        if(year==2016 && month==11 && date>=19)
        {
            // The content reply writes to the same textView4, so whichever of the two writes last
            // is the text that shows.
            TextView textView1 = (TextView) view.findViewById(R.id.textView4);
            textView1.setText("It’s been a long year and you deserve to take a break…. But at Radio Kestrel we’re not taking a break from bringing you the best music - you say it and we’ll play it during the Holiday Network! From 19 December 2016 Radio Kestrel presents 30 minutes of your favourite tunes, weekdays at 10:00, 12:00 or 14:00. You might also receive a special CD hamper. Submit your playlist below:");
        }

        if(year==2017 && month==0 && date<=2)
        {
            TextView textView1 = (TextView) view.findViewById(R.id.textView4);
            textView1.setText("It’s been a long year and you deserve to take a break…. But at Radio Kestrel we’re not taking a break from bringing you the best music - you say it and we’ll play it during the Holiday Network! From 19 December 2016 Radio Kestrel presents 30 minutes of your favourite tunes, weekdays at 10:00, 12:00 or 14:00. You might also receive a special CD hamper. Submit your playlist below:");
        }
    }//end lazyLoad

    /**
     * Runs after a successful submission: it empties the contact fields and removes every song
     * field by its stored wrapper ID, then resets the count and both lists together so the add
     * button starts again at "Song 1". The DED fields keep their text.
     */
    private void clearForm()
    {
        EditText name = (EditText)getView().findViewById(R.id.name);
        name.setText("");
        EditText surname = (EditText)getView().findViewById(R.id.surname);
        surname.setText("");
        EditText contact = (EditText)getView().findViewById(R.id.contact);
        contact.setText("");
        EditText city = (EditText)getView().findViewById(R.id.city);
        city.setText("");

        LinearLayout songsLayout= (LinearLayout)getView().findViewById(R.id.songsLayout);
        for(Integer delID: floatLayoutIDs)
        {
            TextInputLayout delItem = (TextInputLayout) getView().findViewById(delID);
            songsLayout.removeView(delItem);
        }
        floatLayoutIDs.clear();
        fieldIDs.clear();

        noOfSongFields= 0;
    }//end:private void clearForm()

    /**
     * Hides the nine form sections and shows the spinner while a submission is pending;
     * hideProgressShowUI reverses exactly these views.
     */
    private void hideUIShowProgress()
    {
        getView().findViewById(R.id.atWorkNetworkTitle).setVisibility(View.GONE);
        getView().findViewById(R.id.songsLayout).setVisibility(View.GONE);
        getView().findViewById(R.id.songsButtons).setVisibility(View.GONE);
        getView().findViewById(R.id.atWorkNetworkDetails).setVisibility(View.GONE);
        getView().findViewById(R.id.nameFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.surnameFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.contactFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.cityFloat).setVisibility(View.GONE);
        getView().findViewById(R.id.btnSubmit).setVisibility(View.GONE);

        ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progressBarCircularIndeterminate);
        // MULTIPLY tints the indeterminate drawable with colorPrimary.
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * The spinner becomes INVISIBLE rather than GONE, so it keeps its layout space.
     */
    private void hideProgressShowUI()
    {
        getView().findViewById(R.id.atWorkNetworkTitle).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.songsLayout).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.songsButtons).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.atWorkNetworkDetails).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.nameFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.surnameFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.contactFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.cityFloat).setVisibility(View.VISIBLE);
        getView().findViewById(R.id.btnSubmit).setVisibility(View.VISIBLE);

        ProgressBar progressBar = (ProgressBar)getView().findViewById(R.id.progressBarCircularIndeterminate);
        progressBar.getIndeterminateDrawable().setColorFilter(ContextCompat.getColor(getContext(), R.color.colorPrimary), PorterDuff.Mode.MULTIPLY);
        progressBar.setVisibility(View.INVISIBLE);
    }

    /**
     * Rounds to the nearest pixel: at density 2.0, 16 dp gives 16 × 2 + 0.5 = 32.5, cast to 32; at
     * 1.5 it gives 24.5, cast to 24.
     */
    public int convertToPx(int dp)
    {
        // Get the screen's density scale
        final float scale = getResources().getDisplayMetrics().density;
        // Convert the dps to pixels, based on density scale
        return (int) (dp * scale + 0.5f);
    }
}
