package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import androidx.appcompat.widget.Toolbar;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import za.co.solrovel.ofm.OnAir.FrequenciesActivity;

@RunWith(StationTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainActivityWithItsMenu() {
        Context app = RuntimeEnvironment.getApplication();
        assertSame(app, AppController.getInstance());
        assertNotNull(AppController.getInstance().getFirebaseAnalytics());

        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("OFM", toolbar.getTitle().toString());
        assertNotNull(activity.itemTraffic);
        assertNotNull(activity.itemContact);

        shadowOf(activity).clickMenuItem(R.id.action_frequencies);
        Host.started(activity, FrequenciesActivity.class);
    }
}
