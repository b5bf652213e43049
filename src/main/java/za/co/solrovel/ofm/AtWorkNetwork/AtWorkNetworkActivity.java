/*
 * Hosts one full-screen fragment under a toolbar whose up button is a close icon. The launching
 * intent's "anim" extra picks the slide-in animation in onCreate and the matching slide-out in
 * onPause once the activity is finishing. The fragment is the one returned by
 * NaughtyNetworkFragment.newInstance().
 */
package za.co.solrovel.ofm.AtWorkNetwork;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import za.co.solrovel.ofm.R;

public class AtWorkNetworkActivity extends AppCompatActivity
{
    /**
     * 1 slides horizontally from the right and 2 slides vertically; any other value, including 0,
     * keeps the default system transition.
     */
    private int anim=0;

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_atworknetwork);
        // The launching intent must carry an extras bundle; getInt returns 0 when the "anim" key
        // is missing.
        anim = getIntent().getExtras().getInt("anim");
        setupToolbar();

        // On recreation the fragment manager restores the existing fragment, so adding it again
        // would stack a second copy.
        if (savedInstanceState == null) {
            getSupportFragmentManager()
                    .beginTransaction()
                    .add(R.id.content_frame, NaughtyNetworkFragment.newInstance(), "atworknetwork_fragment")
                    .commit();
        }

        if(anim==1)
        {
            overridePendingTransition(R.anim.slide_in_right, R.anim.stay);
        }
        else if(anim==2)
        {
            overridePendingTransition(R.anim.slide_in_up, R.anim.stay);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        switch (item.getItemId()) {
            case android.R.id.home:
                // The up button finishes this activity instead of navigating to a parent.
                finish();
                return true;
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    public void onPause() {
        super.onPause();

        // The exit animation is set only when the activity is actually closing, not when another
        // screen merely covers it.
        if (isFinishing()) {
            if(anim==1)
            {
                overridePendingTransition(R.anim.stay, R.anim.slide_out_right);
            }
            else if(anim==2)
            {
                overridePendingTransition(R.anim.stay, R.anim.slide_out_down);
            }
        }
    }

    private void setupToolbar()
    {
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        toolbar.setElevation(2);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setHomeAsUpIndicator(R.drawable.ic_close);
        actionBar.setTitle("Radio Kestrel Noughty Network");
        actionBar.setDisplayHomeAsUpEnabled(true);
    }
}
