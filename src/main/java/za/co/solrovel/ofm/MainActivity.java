package za.co.solrovel.ofm;

import android.content.Intent;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import okhttp3.OkHttpClient;
import za.co.solrovel.ofm.Competitions.PrivacyActivity;
import za.co.solrovel.ofm.Competitions.RulesActivity;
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
        if (id == R.id.action_frequencies) {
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

    public void stopPlaying() {
    }
}
