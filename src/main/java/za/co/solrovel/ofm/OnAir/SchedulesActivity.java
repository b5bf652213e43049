/*
 * Hosts the schedules screen: it reads an "anim" extra, installs the toolbar, and on first
 * creation adds SchedulesFragment to content_frame. The anim value picks both the animation pair
 * and the up icon. A value of 1 slides in from the right with a back arrow, 2 slides up with a
 * close icon, and any other value keeps the defaults. anim must be read before setupToolbar runs,
 * because setupToolbar depends on it.
 */
package za.co.solrovel.ofm.OnAir;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentTransaction;

import com.google.android.material.appbar.CollapsingToolbarLayout;

import za.co.solrovel.ofm.R;

public class SchedulesActivity extends AppCompatActivity {

    private int anim;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The launching intent must carry extras, because getExtras() returns null otherwise. A
        // missing "anim" key reads as 0.
        anim = getIntent().getExtras().getInt("anim");
        setContentView(R.layout.activity_schedules);
        setupToolbar();
        // After recreation the fragment manager restores the fragment itself, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            FragmentManager fragmentManager = getSupportFragmentManager();
            FragmentTransaction transaction = fragmentManager.beginTransaction();
            transaction.add(R.id.content_frame, SchedulesFragment.newInstance(), SCHEDULES_FRAGMENT_TAG).commit();
        }
        if (anim == 1) {
            overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
        } else if (anim == 2) {
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // The exit animation is set only when the activity is really closing, not when another
        // screen covers it, and it mirrors the entry animation.
        if (isFinishing()) {
            if (anim == 1) {
                overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
            } else if (anim == 2) {
                overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
            }
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                // Finishing here leads to onPause with isFinishing() true, which plays the
                // matching exit animation.
                finish();
                return true;
            default:
                // If we got here, the user's action was not recognized.
                // Invoke the superclass to handle it.
                return super.onOptionsItemSelected(item);
        }
    }

    private void setupToolbar() {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        CollapsingToolbarLayout ctl = findViewById(R.id.collapse_toolbar);
        // With the collapsing layout's own title turned off, the ActionBar title set below is the
        // one shown.
        ctl.setTitleEnabled(false);
        // Get the ActionBar here to configure the way it behaves.
        final ActionBar ab = getSupportActionBar();
        if (anim == 1) {
            ab.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        } else {
            if (anim == 2) {
                ab.setHomeAsUpIndicator(R.drawable.ic_close);
            }
        }
        ab.setTitle("Schedules");
        ab.setDisplayHomeAsUpEnabled(true);
    }

    private final String SCHEDULES_FRAGMENT_TAG = "Schedules_fragment";

}
