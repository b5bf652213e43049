package za.co.solrovel.ofm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;

import okhttp3.OkHttpClient;
import za.co.solrovel.ofm.Competitions.PrivacyActivity;
import za.co.solrovel.ofm.Competitions.RulesActivity;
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
        }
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
