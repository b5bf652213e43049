/*
 * Shows the terms layout under a toolbar that becomes the action bar, with a title and a custom
 * back arrow. Pressing that arrow, which arrives as android.R.id.home, finishes the activity and
 * returns to whatever screen started it; other menu items go to the superclass.
 */
package za.co.solrovel.ofm;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

/**
 * The terms and conditions of the Mimo QR game, with a toolbar that has a back arrow.
 */
public class MimoDetails extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_mimodetails);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // Not null here, since the toolbar was just set as the action bar.
        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Terms and Conditions");
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
            return true;
        }
        return super.onOptionsItemSelected(item);
    }
}
