/*
 * Hosts the frequencies screen: onCreate sets the layout, gives the toolbar a back arrow, and adds
 * a FrequenciesFragment, while slide animations play on entry and when the activity finishes.
 */
package za.co.solrovel.ofm.OnAir;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import za.co.solrovel.ofm.R;

public class FrequenciesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_frequencies);

        setupToolbar();

        // Adds the fragment only on first creation; after a configuration change the fragment
        // manager restores the existing fragment, and adding it again would stack a duplicate.
        if (savedInstanceState == null) {
            getSupportFragmentManager().beginTransaction()
                    .add(R.id.content_frame, FrequenciesFragment.newInstance(), "frequencies_fragment")
                    .commit();
        }

        overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;
        }
        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // Plays the slide-out only when the activity is closing, not when another screen merely
        // covers it.
        if (isFinishing()) {
            overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
        }
    }

    private void setupToolbar() {

        Toolbar mToolbar = (Toolbar)findViewById(R.id.toolbar);
        mToolbar.setElevation(2.0f);
        setSupportActionBar(mToolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        actionBar.setTitle("Frequencies");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
