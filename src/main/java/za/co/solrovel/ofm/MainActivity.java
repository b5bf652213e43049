package za.co.solrovel.ofm;

import android.content.Intent;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.android.volley.Response;
import com.android.volley.toolbox.JsonArrayRequest;
import com.google.android.material.tabs.TabLayout;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.util.ArrayList;


import okhttp3.OkHttpClient;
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
import za.co.solrovel.ofm.OnAir.FrequenciesActivity;

public class MainActivity extends AppCompatActivity {

    public static OkHttpClient client = new OkHttpClient();

    public boolean firstRun = true;
    public MenuItem itemTraffic;
    public MenuItem itemContact;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_main);
        setSupportActionBar((Toolbar) findViewById(R.id.toolbar));
        if (savedInstanceState == null) {
            show(News2Fragment.newInstance(), "news_fragment");
            if (PreferenceManager.getDefaultSharedPreferences(this).getBoolean("za.co.solrovel.ofm.SHOWCOMPLS", true)) {
                showCompetitionPopUp();
            }
        }
    }

    /** Offers the current competition, until the user has entered it from the pop-up. */
    private void showCompetitionPopUp() {
        AppController.getInstance().addToRequestQueue(new JsonArrayRequest(getString(R.string.api_competitions) + "1",
                new Response.Listener<JSONArray>() {
                    @Override
                    public void onResponse(JSONArray response) {
                        try {
                            JSONObject competition = response.getJSONObject(0);
                            JSONObject names = competition.getJSONObject("Fields");
                            ArrayList<Field> fields = new ArrayList<>();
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
        if (id == R.id.action_news) {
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

    /** Shows a screen in the content frame, in place of the one there or the news tabs. */
    private void show(Fragment fragment, String tag) {
        findViewById(R.id.tabs).setVisibility(View.GONE);
        findViewById(R.id.pager).setVisibility(View.GONE);
        getSupportFragmentManager().beginTransaction().replace(R.id.content_frame, fragment, tag).commit();
    }

    private void showNewsTabs() {
        Fragment current = getSupportFragmentManager().findFragmentById(R.id.content_frame);
        if (current != null) {
            getSupportFragmentManager().beginTransaction().remove(current).commit();
        }
        ViewPager pager = findViewById(R.id.pager);
        if (pager.getAdapter() == null) {
            pager.setAdapter(new MediaPagerAdapter(getSupportFragmentManager()));
            ((TabLayout) findViewById(R.id.tabs)).setupWithViewPager(pager);
        }
        pager.setVisibility(View.VISIBLE);
        findViewById(R.id.tabs).setVisibility(View.VISIBLE);
    }

    public void stopPlaying() {
    }
}
