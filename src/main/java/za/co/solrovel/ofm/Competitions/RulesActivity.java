/*
 * Shows the competition rules layout under a toolbar titled "Competition Rules", whose back arrow
 * closes the screen.
 */
package za.co.solrovel.ofm.Competitions;

import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import za.co.solrovel.ofm.R;

public class RulesActivity extends AppCompatActivity {

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_rules);

        setupToolbar();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id = item.getItemId();

        //noinspection SimplifiableIfStatement
        if (id == android.R.id.home) {
            // The home item is the up arrow enabled in setupToolbar, so finishing goes back to
            // whichever screen started this one.
            finish();
            return true;
        } else {
            return super.onOptionsItemSelected(item);
        }
    }

    /**
     * Draws and configures the custom toolbar container located by the Activity
     */
    private void setupToolbar() {
        // The layout must contain a Toolbar with id toolbar. Setting it as the support action bar
        // makes getSupportActionBar return it, so the bar below can be configured.
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        ActionBar actionBar = getSupportActionBar();
        actionBar.setTitle("Competition Rules");
        actionBar.setHomeAsUpIndicator(R.drawable.ic_left_arrow);
        actionBar.setDisplayHomeAsUpEnabled(true);
    }

    public int convertToPx(int dp){
        // Adding 0.5 before the int cast rounds to the nearest pixel; for example, 3 dp at density
        // 1.5 gives 4.5 + 0.5 = 5.0, so 5.
        return (int) (dp * getResources().getDisplayMetrics().density + 0.5f);
    }
}
