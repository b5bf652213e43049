/*
 * Drives the main screen through Robolectric: the app is launched by its launcher intent, then
 * menu items are pressed and the toolbar, the dialogs and the intents they fire are read back.
 * Each test builds its own MainActivity, and content that comes over the network is waited for
 * with Host.until.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;

import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.Toolbar;
import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import za.co.solrovel.ofm.OnAir.FrequenciesActivity;

@RunWith(StationTestRunner.class)
public class MainActivityTest {

    @Test
    public void launcherOpensMainActivityWithItsMenu() {
        Context app = RuntimeEnvironment.getApplication();
        // The application Robolectric creates must be the AppController singleton, because shared
        // state such as the request queue that Host clears after each test is reached through
        // AppController.getInstance().
        assertSame(app, AppController.getInstance());
        assertNotNull(AppController.getInstance().getFirebaseAnalytics());

        // The intent comes from the package manager, so this checks that the manifest makes
        // MainActivity the launcher, not only that the class can be built.
        Intent launch = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        assertEquals(MainActivity.class.getName(), launch.getComponent().getClassName());
        MainActivity activity = Robolectric.buildActivity(MainActivity.class, launch).setup().get();

        Toolbar toolbar = activity.findViewById(R.id.toolbar);
        assertEquals("OFM", toolbar.getTitle().toString());
        assertNotNull(activity.itemTraffic);
        assertNotNull(activity.itemContact);

        shadowOf(activity).clickMenuItem(R.id.action_frequencies);
        // Host.started consumes started intents until one names FrequenciesActivity and throws if
        // none does, so this call is the assertion.
        Host.started(activity, FrequenciesActivity.class);
    }

    @Test
    public void trafficItemListsTheUpdates() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_traffic);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        RecyclerView updates = (RecyclerView) ((ViewGroup) dialog.findViewById(R.id.custom)).getChildAt(0);
        // The list is filled from a network reply, so the test first waits for its four items and
        // then for row 1 to be bound, since a row holder is null until the RecyclerView has laid
        // it out.
        Host.until("the updates", () -> updates.getAdapter().getItemCount() == 4);
        Host.until("the rows", () -> updates.findViewHolderForAdapterPosition(1) != null);
        View first = updates.findViewHolderForAdapterPosition(1).itemView;
        assertEquals("Road works between exits 12 and 14: expect delays.", ((TextView) first.findViewById(R.id.lblSong)).getText().toString());
        assertEquals("N1 North", ((TextView) first.findViewById(R.id.lblArtist)).getText().toString());
    }

    @Test
    public void contactItemOffersTheWaysToReachTheStudio() {
        MainActivity activity = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(activity).clickMenuItem(R.id.action_contact);
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        // Clicking position 0 of the three choices should start a dial intent that names no
        // component, which is why Host.started is given a null type.
        assertEquals(3, dialog.getListView().getAdapter().getCount());
        dialog.getListView().performItemClick(null, 0, 0);
        Intent call = Host.started(activity, null);
        assertEquals(Intent.ACTION_DIAL, call.getAction());
        assertEquals("tel:+27000000000", call.getDataString());
    }
}
