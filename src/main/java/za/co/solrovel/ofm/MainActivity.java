/*
 * Hosts the app's screens in one content frame and switches them from the options menu. show swaps
 * in a fragment, showNewsTabs uses a separate tab and pager pair instead, and some menu items open
 * other activities. On a fresh start the activity shows the home screen and may fetch the current
 * competition to offer it in a new activity. The traffic and contact items open dialogs; traffic
 * fills its list from a Volley request after the dialog is already up. Network calls go through
 * the shared AppController queue, each under its own tag.
 */
package za.co.solrovel.ofm;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.widget.Toast;

import androidx.appcompat.app.AlertDialog;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.recyclerview.widget.LinearLayoutManager;
import androidx.recyclerview.widget.RecyclerView;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.VolleyError;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;


import okhttp3.OkHttpClient;
import za.co.solrovel.ofm.AtWorkNetwork.AtWorkNetworkFragment;
import za.co.solrovel.ofm.Competitions.CompetitionFragment;
import za.co.solrovel.ofm.Competitions.Field;
import za.co.solrovel.ofm.Competitions.PrivacyActivity;
import za.co.solrovel.ofm.Competitions.RulesActivity;
import za.co.solrovel.ofm.Competitions.WinFragment;
import za.co.solrovel.ofm.Events.EventsFragment;
import za.co.solrovel.ofm.Media.Agriculture.Agriculture2Fragment;
import za.co.solrovel.ofm.Media.MediaPagerAdapter;
import za.co.solrovel.ofm.Media.News.News2Fragment;
import za.co.solrovel.ofm.Media.Sport.Sport2Fragment;
import za.co.solrovel.ofm.MediaPlayer.AudioPlayerService;
import za.co.solrovel.ofm.OnAir.AWNTop40Fragment;
import za.co.solrovel.ofm.OnAir.FrequenciesActivity;
import za.co.solrovel.ofm.OnAir.GlobalTop30Fragment;
import za.co.solrovel.ofm.Traffic.TrafficRecyclerAdapter;
import za.co.solrovel.ofm.Traffic.TrafficUpdateItem;
import za.co.solrovel.ofm.today.fragment_Today;

public class MainActivity extends AppCompatActivity {

    /**
     * One client shared through the static field by any code that refers to MainActivity.client.
     */
    public static OkHttpClient client = new OkHttpClient();

    public boolean firstRun = true;
    /**
     * Both are null until onCreateOptionsMenu has run.
     */
    public MenuItem itemTraffic;
    public MenuItem itemContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        // Only on a fresh start: after recreation the fragment manager restores the screen that
        // was showing, and adding home again would stack a second fragment. The pop-up is also not
        // repeated after recreation.
        if (savedInstanceState == null) {
            show(fragment_Today.newInstance(), "today_fragment");
            // The preference defaults to true, so the pop-up is fetched on every fresh start until
            // something writes false under this key.
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("za.co.solrovel.ofm.SHOWCOMPLS", true)) {
                showCompetitionPopUp();
            }
        }
    }

    /** Offers the current competition, until the user has entered it from the pop-up. */
    private void showCompetitionPopUp() {
        // The URL is the competitions endpoint with "1" appended. The error listener is null, so a
        // failed request shows nothing to the user.
        AppController.getInstance().addToRequestQueue(new JsonArrayRequest(getString(R.string.api_competitions) + "1",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            // Only the first competition is used; an empty array or any missing
                            // key throws JSONException, which is caught, and then no pop-up opens.
                            JSONObject competition = response.getJSONObject(0);
                            JSONObject names = competition.getJSONObject("Fields");
                            ArrayList<Field> fields = new ArrayList<>();
                            // Exactly twenty labels are read, "field1" to "field20", and each is
                            // wrapped in a Field with an empty string and 0 as its other two
                            // values.
                            for (int i = 1; i <= 20; i++) {
                                fields.add(new Field(names.getString("field" + i), "", 0));
                            }
                            Intent intent = new Intent(MainActivity.this, LaunchCompetitionActivity.class);
                            intent.putExtra("TID", competition.getInt("TID"));
                            intent.putExtra("image", competition.getString("Image"));
                            intent.putExtra("heading", competition.getString("heading"));
                            intent.putExtra("content", competition.getString("content"));
                            intent.putExtra("fields", fields);
                            startActivity(intent);
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, null), "json_array_popup");
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.main, menu);
        itemTraffic = menu.findItem(R.id.action_traffic);
        itemContact = menu.findItem(R.id.action_contact);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();
        // Screen items replace the content-frame fragment through show. Frequencies, rules and
        // privacy start activities and leave the current screen in place. Any unknown id goes to
        // the superclass, and its answer is returned.
        if (id == R.id.action_home) {
            show(fragment_Today.newInstance(), "today_fragment");
        } else if (id == R.id.action_traffic) {
            showTraffic();
        } else if (id == R.id.action_contact) {
            showContact();
        } else if (id == R.id.action_news) {
            show(News2Fragment.newInstance(), "news_fragment");
        } else if (id == R.id.action_sport) {
            show(Sport2Fragment.newInstance(), "sport_fragment");
        } else if (id == R.id.action_agriculture) {
            show(Agriculture2Fragment.newInstance(), "agriculture_fragment");
        } else if (id == R.id.action_news_tabs) {
            showNewsTabs();
        } else if (id == R.id.action_events) {
            show(EventsFragment.newInstance(), "events_fragment");
        } else if (id == R.id.action_competitions) {
            show(CompetitionFragment.newInstance(), "competition_fragment");
        } else if (id == R.id.action_win) {
            show(WinFragment.newInstance(), "win_fragment");
        } else if (id == R.id.action_top30) {
            show(GlobalTop30Fragment.newInstance(), "globaltop30_fragment");
        } else if (id == R.id.action_top40) {
            show(AWNTop40Fragment.newInstance(), "top40_fragment");
        } else if (id == R.id.action_playlist) {
            show(AtWorkNetworkFragment.newInstance(), "atworknetwork_fragment");
        } else if (id == R.id.action_frequencies) {
            startActivity(new Intent(this, FrequenciesActivity.class));
        } else if (id == R.id.action_rules) {
            startActivity(new Intent(this, RulesActivity.class));
        } else if (id == R.id.action_privacy) {
            startActivity(new Intent(this, PrivacyActivity.class));
        } else {
            return super.onOptionsItemSelected(item);
        }
        return true;
    }

    /**
     * Shows a screen in the content frame, in place of the one there or the news tabs. The one there
     * goes first, so that the requests it cancels as its view goes are never the new screen's.
     */
    private void show(Fragment fragment, String tag) {
        // The news tabs live in their own views outside the content frame, so they are hidden
        // here; otherwise they would stay visible alongside the new screen.
        findViewById(R.id.tabs).setVisibility(View.GONE);
        findViewById(R.id.pager).setVisibility(View.GONE);
        removeScreen();
        // commitNow runs the transaction at once, so the fragment is in the frame on return and
        // the next show or removeScreen finds it by id.
        getSupportFragmentManager().beginTransaction().add(R.id.content_frame, fragment, tag).commitNow();
    }

    /** Lets the screen in the content frame go at once, with its view. */
    private void removeScreen() {
        // findFragmentById returns the fragment most recently added to the frame, which is the
        // only one there because show removes the old screen before adding.
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commitNow();
        }
    }

    private void showNewsTabs() {
        // The content-frame screen is removed, but the pager keeps its own page fragments. The
        // adapter is created only on the first visit; later visits just show the pager and tabs
        // again.
        removeScreen();
        ViewPager pager = findViewById(R.id.pager);
        if (pager.getAdapter() == null) {
            pager.setAdapter(new MediaPagerAdapter(getSupportFragmentManager()));
            ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        }
        pager.setVisibility(View.VISIBLE);
        findViewById(R.id.tabs).setVisibility(View.VISIBLE);
    }

    /** The latest traffic updates, in a dialog over the screen. */
    private void showTraffic() {
        // The list is shared by reference with the adapter: the dialog opens empty, and the
        // response appends to the same list and then notifies the adapter. Each menu selection
        // builds a new list, dialog and request.
        final ArrayList<TrafficUpdateItem> updates = new ArrayList<>();
        final RecyclerView list = new RecyclerView(this);
        list.setLayoutManager(new LinearLayoutManager(this));
        list.setAdapter(new TrafficRecyclerAdapter(updates));
        final AlertDialog dialog = new AlertDialog.Builder(this)
                .setTitle(R.string.menu_traffic)
                .setView(list)
                .setPositiveButton(android.R.string.ok, null)
                .show();
        AppController.getInstance().addToRequestQueue(new JsonArrayRequest(getString(R.string.api_traffic),
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            for (int i = 0; i < response.length(); i++) {
                                JSONObject update = response.getJSONObject(i);
                                updates.add(new TrafficUpdateItem(update.getString("content"), update.getString("area")));
                            }
                            list.getAdapter().notifyDataSetChanged();
                        } catch (JSONException e) {
                            e.printStackTrace();
                        }
                    }
                }, new Response.ErrorListener() {
                    @Override
                    public void onErrorResponse(VolleyError error) {
                        // On a network error the dialog is closed before the toast is shown, so
                        // the user is not left looking at an empty list.
                        dialog.dismiss();
                        Toast.makeText(MainActivity.this, R.string.traffic_error, Toast.LENGTH_LONG).show();
                    }
                }), "json_array_traffic");
    }

    /** The ways to reach the studio: call, SMS or email. */
    private void showContact() {
        // The three arrays are parallel: the dialog's index "which" picks the intent at the same
        // position, so call, SMS and email must stay in the same order in all three.
        String[] ways = {getString(R.string.contact_call), getString(R.string.contact_sms), getString(R.string.contact_email)};
        Integer[] icons = {R.drawable.ic_call, R.drawable.ic_sms, R.drawable.ic_email};
        // ACTION_DIAL opens the dialer with the studio number filled in but does not place the
        // call; the SENDTO intents open a messaging or email app addressed to the studio.
        final Intent[] intents = {
                new Intent(Intent.ACTION_DIAL, Uri.parse("tel:" + getString(R.string.studio_phone))),
                new Intent(Intent.ACTION_SENDTO, Uri.parse("smsto:" + getString(R.string.studio_phone))),
                new Intent(Intent.ACTION_SENDTO, Uri.parse("mailto:" + getString(R.string.studio_email)))};
        new AlertDialog.Builder(this)
                .setTitle(R.string.menu_contact)
                .setAdapter(new ContactUsListAdapter(this, ways, icons), new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        startActivity(intents[which]);
                    }
                })
                .show();
    }

    /** The player's notification was dismissed: the home screen stops the stream, or this does. */
    public void stopPlaying() {
        // The lookup finds the home screen only while it is in the frame, since show removes the
        // previous screen. Otherwise the service is stopped here and the flag is written with
        // commit, which writes synchronously before returning.
        Fragment home = getSupportFragmentManager().findFragmentByTag("today_fragment");
        if (home instanceof fragment_Today) {
            ((fragment_Today) home).stopPlaying();
        } else {
            stopService(new Intent(this, AudioPlayerService.class));
            PreferenceManager.getDefaultSharedPreferences(this).edit().putBoolean("za.co.solrovel.ofm.STREAMING_ON", false).commit();
        }
    }
}
