/*
 * Drives the events screen under Robolectric and checks what each card leads to. openEvents builds
 * MainActivity, picks the events menu item and waits for the list to show, and card scrolls that
 * list and hands back a row's view once it is bound. The tests click through those views: one
 * opens the first event and checks its heading, venue, picture and web content, one checks the
 * third event's entry transition has been released, and one checks that sharing first asks for
 * storage and then offers the event as plain text.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Looper;
import android.view.View;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.recyclerview.widget.RecyclerView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

import java.lang.reflect.Field;
import java.time.Duration;

@RunWith(StationTestRunner.class)
public class EventsTest {

    private static MainActivity openEvents() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_events);
        // Both checks are needed: the list's view can exist before it is made visible.
        Host.until("the events", () -> main.findViewById(R.id.rvEvents) != null
                && main.findViewById(R.id.rvEvents).getVisibility() == View.VISIBLE);
        return main;
    }

    private static View card(MainActivity main, int position) {
        RecyclerView rows = main.findViewById(R.id.rvEvents);
        // RecyclerView binds holders only for positions laid out on screen, so the row must be
        // scrolled in before findViewHolderForAdapterPosition can return anything but null.
        rows.scrollToPosition(position);
        Host.until("the card", () -> rows.findViewHolderForAdapterPosition(position) != null);
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    @Test
    public void eventsListOpensAnEventWithItsDetails() throws Exception {
        MainActivity main = openEvents();
        // The test data holds three events, and the last test below depends on card 2 existing.
        assertEquals(3, ((RecyclerView) main.findViewById(R.id.rvEvents)).getAdapter().getItemCount());
        card(main, 0).findViewById(R.id.card).performClick();
        EventActivity event = Host.startNext(main, EventActivity.class);
        TextView venue = event.findViewById(R.id.lblVenue);
        // Details arrive after the activity starts, so the venue text is the signal that the
        // screen has been filled.
        Host.until("the event's details", () -> "City Park".contentEquals(venue.getText()));
        // The picture is checked only after the entry transition ends and 100 ms of main-looper
        // time pass, giving its load time to reach the ImageView.
        Host.endEnterTransition(event);
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Drawable picture = ((ImageView) event.findViewById(R.id.imgImage)).getDrawable();
        assertEquals(64, ((BitmapDrawable) picture).getBitmap().getWidth());

        assertEquals("Summer market", ((TextView) event.findViewById(R.id.lblHeading)).getText().toString());
        assertEquals(View.VISIBLE, venue.getVisibility());
        WebView content = event.findViewById(R.id.wvContent);
        assertEquals(View.VISIBLE, content.getVisibility());
        // The shadow records the last loadDataWithBaseURL call, so the event's body text can be
        // read without rendering the WebView.
        assertTrue(shadowOf(content).getLastLoadDataWithBaseURL().data.contains("Local food, crafts and live music."));
    }

    @Test
    public void musicAwardsEventStartsItsPostponedTransition() throws Exception {
        MainActivity main = openEvents();
        card(main, 2).findViewById(R.id.card).performClick();
        EventActivity event = Host.startNext(main, EventActivity.class);
        assertEquals("OFM Music Awards", ((TextView) event.findViewById(R.id.lblHeading)).getText().toString());

        // Reads Activity's private transition state by reflection; false for mIsEnterPostponed
        // means the entry transition is no longer held back.
        Field state = Activity.class.getDeclaredField("mActivityTransitionState");
        state.setAccessible(true);
        Field postponed = state.getType().getDeclaredField("mIsEnterPostponed");
        postponed.setAccessible(true);
        assertFalse(postponed.getBoolean(state.get(event)));
    }

    @Test
    public void shareAsksForStorageThenOffersTheEvent() {
        MainActivity main = openEvents();
        // On card 1, btnAction1 shares; the first press only triggers the storage permission
        // request.
        card(main, 1).findViewById(R.id.btnAction1).performClick();
        Host.until("the permission prompt", () -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Once the picture has loaded it goes to the device's picture store, which takes none here.
        Host.until("the card's picture", () -> {
            Drawable picture = ((ImageView) card(main, 1).findViewById(R.id.imgImage)).getDrawable();
            return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap().getWidth() == 64;
        });
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        card(main, 1).findViewById(R.id.btnAction1).performClick();
        // No activity class is passed, since the started intent is a system chooser rather than
        // one of the app's screens.
        Intent chooser = Host.started(main, null);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the real share intent as its EXTRA_INTENT extra.
        Intent share = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertTrue(share.getStringExtra(Intent.EXTRA_TEXT).startsWith("New Year's Eve concert"));
        assertEquals("text/plain", share.getType());
    }
}
