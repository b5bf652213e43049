/*
 * Drives the competition screens end to end: MainActivity's menu opens the competitions list or
 * the older feed, a card opens WinActivity or the pop-up LaunchCompetitionActivity, the form is
 * filled and submitted, and StationServer's record of posts, uploads and plain requests shows what
 * was sent. Camera and gallery results are delivered through Robolectric shadows. Paths set down
 * or given a reply are restored in serverBack or in a finally block.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.provider.MediaStore;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.core.content.FileProvider;
import androidx.recyclerview.widget.RecyclerView;

import com.google.android.material.textfield.TextInputLayout;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;

import java.io.File;
import java.io.FileOutputStream;
import java.lang.reflect.Field;
import java.util.Map;
import java.nio.file.Files;
import java.util.List;

import station.StationServer;
import za.co.solrovel.ofm.Competitions.WinActivity;

@RunWith(StationTestRunner.class)
public class CompetitionsTest {

    /**
     * Kept in a field so the tests can read what the app sent and change its replies.
     */
    private final StationServer server = StationServer.start();

    @After
    public void serverBack() {
        // Only the list path is restored here; tests that change other paths restore them
        // themselves.
        server.setDown("/api/Competitions/", false);
    }

    private static MainActivity open(int menuItem, int list) {
        // Waits until the list exists, is visible and has at least one row, since rows arrive
        // after the feed loads.
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(menuItem);
        Host.until("the list", () -> main.findViewById(list) != null && main.findViewById(list).getVisibility() == View.VISIBLE
                && ((RecyclerView) main.findViewById(list)).getAdapter().getItemCount() > 0);
        return main;
    }

    private static View card(MainActivity main, int list, int position) {
        RecyclerView rows = main.findViewById(list);
        // Scrolling and then idling the main looper lets the row be laid out and bound; a row not
        // laid out has no view holder and the lookup would give null.
        rows.scrollToPosition(position);
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return rows.findViewHolderForAdapterPosition(position).itemView;
    }

    private static WinActivity enter(int position) {
        // Position 0 is competition 3201, position 1 the photo competition 3191 and position 2 one
        // with its own page, as the tests using them show.
        MainActivity main = open(R.id.action_competitions, R.id.rvEvents);
        card(main, R.id.rvEvents, position).findViewById(R.id.card).performClick();
        WinActivity form = Host.startNext(main, WinActivity.class);
        LinearLayout fields = form.findViewById(R.id.fieldsLayout);
        // The fields are added after the activity starts, so the form is returned only once it has
        // children.
        Host.until("the form", () -> fields.getChildCount() > 0);
        return form;
    }

    /** Types into every field the form shows. */
    private static void fill(Activity form) {
        LinearLayout fields = form.findViewById(R.id.fieldsLayout);
        for (int i = 0; i < fields.getChildCount(); i++) {
            // Index i gets answer i+1, so the first child holds answer 1; hidden children are
            // skipped yet still count toward the index. Every visible child must be a
            // TextInputLayout.
            if (fields.getChildAt(i).getVisibility() == View.VISIBLE) {
                ((TextInputLayout) fields.getChildAt(i)).getEditText().setText("answer " + (i + 1));
            }
        }
    }

    private JSONObject waitForEntry(int before) throws Exception {
        // before is the post count taken just before submitting; the newest post is parsed once
        // the count grows.
        Host.until("the entry", () -> server.posted("PostCompetition").size() > before);
        List<String> entries = server.posted("PostCompetition");
        return new JSONObject(entries.get(entries.size() - 1));
    }

    @Test
    public void filledFormPostsTheEntry() throws Exception {
        WinActivity form = enter(0);
        assertEquals("Win a weekend away", ((TextView) form.findViewById(R.id.lblHeading)).getText().toString());
        // The form for competition 3201 builds twenty children in the fields layout.
        assertEquals(20, ((LinearLayout) form.findViewById(R.id.fieldsLayout)).getChildCount());
        fill(form);
        int before = server.posted("PostCompetition").size();
        form.findViewById(R.id.btnSubmit).performClick();

        JSONObject entry = waitForEntry(before);
        assertEquals(3201, entry.getInt("compid"));
        assertEquals("answer 1", entry.getString("field1"));
        assertEquals("No", entry.getString("field9"));
        // The entry must not reach the API host over plain HTTP, as requestedInPlain reports.
        assertFalse(server.requestedInPlain("api.station.example/api/Competitions/PostCompetition"));
    }

    @Test
    public void requiredFieldLeftEmptyIsRefused() {
        WinActivity form = enter(0);
        fill(form);
        // A single space must count as empty: the submit is refused with a toast, nothing is
        // posted and the submit button stays.
        LinearLayout fields = form.findViewById(R.id.fieldsLayout);
        ((TextInputLayout) fields.getChildAt(3)).getEditText().setText(" ");
        int before = server.posted("PostCompetition").size();
        form.findViewById(R.id.btnSubmit).performClick();
        Host.until("the refusal", () -> "Please complete all fields.".equals(org.robolectric.shadows.ShadowToast.getTextOfLatestToast()));
        assertEquals(before, server.posted("PostCompetition").size());
        assertEquals(View.VISIBLE, form.findViewById(R.id.btnSubmit).getVisibility());
    }

    /** Competition 3191: a photo from the camera, which the test stands in for. */
    private static File takePhoto(WinActivity form) throws Exception {
        // Each test is a new run of the app, whose FileProvider reads its paths anew.
        Field paths = FileProvider.class.getDeclaredField("sCache");
        paths.setAccessible(true);
        ((Map<?, ?>) paths.get(null)).clear();
        // Storage is granted, the camera feature switched on and a camera activity registered so
        // the image capture intent has an activity to resolve to.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        PackageManager packages = form.getPackageManager();
        shadowOf(packages).setSystemFeature(PackageManager.FEATURE_CAMERA, true);
        ResolveInfo camera = new ResolveInfo();
        camera.activityInfo = new ActivityInfo();
        camera.activityInfo.packageName = "com.example.camera";
        camera.activityInfo.name = "Camera";
        shadowOf(packages).addResolveInfoForIntent(new Intent(MediaStore.ACTION_IMAGE_CAPTURE), camera);

        form.findViewById(R.id.btnSelectImage).performClick();
        AlertDialog choice = (AlertDialog) ShadowDialog.getLatestDialog();
        // Item 0 of the choice dialog is the camera; the gallery test clicks item 1.
        choice.getListView().performItemClick(null, 0, 0);
        Intent capture = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(MediaStore.ACTION_IMAGE_CAPTURE, capture.getAction());
        assertNotNull(capture.getParcelableExtra(MediaStore.EXTRA_OUTPUT));

        // The form must have made exactly one file in its external pictures directory for the
        // camera to write to; the drawable's bytes are written into it as the photo.
        File[] files = form.getExternalFilesDir(Environment.DIRECTORY_PICTURES).listFiles();
        assertEquals(1, files.length);
        try (FileOutputStream out = new FileOutputStream(files[0])) {
            out.write(Files.readAllBytes(new File("src/main/res/drawable/oma.png").toPath()));
        }
        // The result carries no intent, so the form must find the photo through the file it named
        // in EXTRA_OUTPUT.
        shadowOf(form).receiveResult(capture, Activity.RESULT_OK, null);
        return files[0];
    }

    @Test
    public void photoCompetitionUploadsThePhotoFirstAndPostsItsMessage() throws Exception {
        WinActivity form = enter(1);
        // Competition 3191, at position 1, shows the image upload section.
        assertEquals(View.VISIBLE, form.findViewById(R.id.uploadImageLayout).getVisibility());
        File photo = takePhoto(form);
        ((EditText) form.findViewById(R.id.motivation)).setText("My best picture");
        fill(form);
        int before = server.posted("PostCompetition").size();
        form.findViewById(R.id.btnSubmit).performClick();

        JSONObject entry = waitForEntry(before);
        assertEquals(3191, entry.getInt("compid"));
        // The motivation text goes into field1 and the upload's message into field8; that message
        // ends with the photo's file name and names an upload the server holds with the photo's
        // byte count.
        assertEquals("My best picture", entry.getString("field1"));
        String message = entry.getString("field8");
        assertTrue(message, message.endsWith(photo.getName()));
        assertEquals(photo.length(), server.upload(message).length);
        // The upload must not have gone over plain HTTP either.
        assertFalse(server.requestedInPlain("api.station.example/api/Competitions/UploadImage"));
    }

    @Test
    public void photoTakenBeforeThePreviewIsLaidOutShows() throws Exception {
        WinActivity form = enter(1);
        // The preview is laid out at zero size before the photo arrives; the photo must still give
        // it a drawable.
        form.findViewById(R.id.imgImage_comp).layout(0, 0, 0, 0);
        takePhoto(form);
        assertNotNull(((android.widget.ImageView) form.findViewById(R.id.imgImage_comp)).getDrawable());
    }

    @Test
    public void galleryPictureWithoutAFilePathIsNotTakenAsChosen() throws Exception {
        WinActivity form = enter(1);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        form.findViewById(R.id.btnSelectImage).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getListView().performItemClick(null, 1, 1);
        Intent pick = shadowOf(form).getNextStartedActivityForResult().intent;
        assertEquals(Intent.ACTION_PICK, pick.getAction());
        // A content address with no file path behind it; its stream holds the drawable's bytes.
        android.net.Uri picture = android.net.Uri.parse("content://media/external/images/media/7");
        shadowOf(form.getContentResolver()).registerInputStream(picture,
                new java.io.ByteArrayInputStream(Files.readAllBytes(new File("src/main/res/drawable/oma.png").toPath())));
        shadowOf(form).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(picture));

        ((EditText) form.findViewById(R.id.motivation)).setText("My best picture");
        fill(form);
        form.findViewById(R.id.btnSubmit).performClick();
        // Even with the text and fields filled, a picture without a file path counts as none.
        assertEquals("Please add an image.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
    }

    @Test
    public void failedUploadGivesTheFormBack() throws Exception {
        WinActivity form = enter(1);
        takePhoto(form);
        ((EditText) form.findViewById(R.id.motivation)).setText("My best picture");
        fill(form);
        // When the upload fails, the form must be usable again: submit shown, loader hidden and
        // the upload section still there.
        server.setDown("/api/Competitions/UploadImage", true);
        try {
            form.findViewById(R.id.btnSubmit).performClick();
            Host.until("the form back", () -> form.findViewById(R.id.btnSubmit).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, form.findViewById(R.id.pbLoading).getVisibility());
            assertEquals(View.VISIBLE, form.findViewById(R.id.uploadImageLayout).getVisibility());

            // An upload answered without its message gives the form back too.
            server.setDown("/api/Competitions/UploadImage", false);
            server.setReply("/api/Competitions/UploadImage", "{}");
            form.findViewById(R.id.btnSubmit).performClick();
            Host.until("the form back", () -> form.findViewById(R.id.btnSubmit).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, form.findViewById(R.id.pbLoading).getVisibility());
        } finally {
            // Both the down state and the reply are cleared whatever the outcome, since serverBack
            // does not cover this path.
            server.setDown("/api/Competitions/UploadImage", false);
            server.setReply("/api/Competitions/UploadImage", null);
        }
    }

    @Test
    public void customCompetitionOpensItsPage() {
        // Position 2 is a competition with its own page: its button reads Enter and opens that
        // page through a view intent instead of posting.
        WinActivity form = enter(2);
        TextView enter = form.findViewById(R.id.btnSubmit);
        assertEquals("Enter", enter.getText().toString());
        enter.performClick();
        Intent page = shadowOf(form).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, page.getAction());
        assertEquals("http://www.station.example/Content/3180/festival-tickets", page.getDataString());
    }

    @Test
    public void popUpShowsAtStartUntilTheUserHasEntered() throws Exception {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // At start MainActivity launches the pop-up by itself; the wait ends once an activity
        // start is queued.
        Host.until("the pop-up", () -> shadowOf(main).peekNextStartedActivity() != null);
        LaunchCompetitionActivity popUp = Host.startNext(main, LaunchCompetitionActivity.class);
        Host.until("the pop-up's form", () -> popUp.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        fill(popUp);
        int before = server.posted("PostCompetition").size();
        popUp.findViewById(R.id.btnSubmit).performClick();
        assertEquals(3201, waitForEntry(before).getInt("compid"));
        // Entering stores false under the SHOWCOMPLS key, which reads true by default.
        Host.until("the entry to be remembered", () -> !PreferenceManager.getDefaultSharedPreferences(popUp)
                .getBoolean("za.co.solrovel.ofm.SHOWCOMPLS", true));

        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        Host.until("the home screen", () -> again.findViewById(R.id.llNews).getVisibility() == View.VISIBLE);
        // Every activity the second start queued is drained, and none may be the pop-up.
        for (Intent started; (started = shadowOf(again).getNextStartedActivity()) != null; ) {
            assertFalse(LaunchCompetitionActivity.class.getName().equals(started.getComponent().getClassName()));
        }
    }

    @Test
    public void popUpForThePhotoCompetitionSendsTheUserToItsPage() {
        // The pop-up is opened directly with the photo competition's TID and a one-field list.
        java.util.ArrayList<za.co.solrovel.ofm.Competitions.Field> fields = new java.util.ArrayList<>();
        fields.add(new za.co.solrovel.ofm.Competitions.Field("Name", "", 0));
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), LaunchCompetitionActivity.class)
                .putExtra("TID", 3191).putExtra("image", "http://images.example/img/comp/photo.png")
                .putExtra("heading", "Photo of the week").putExtra("content", "Send your best photo.")
                .putExtra("fields", fields);
        LaunchCompetitionActivity popUp = Robolectric.buildActivity(LaunchCompetitionActivity.class, intent).setup().get();
        Host.until("the pop-up's form", () -> popUp.findViewById(R.id.scrollView).getVisibility() == View.VISIBLE);
        fill(popUp);
        popUp.findViewById(R.id.btnSubmit).performClick();
        assertEquals("Please enter this competition from the Competitions page.", org.robolectric.shadows.ShadowToast.getTextOfLatestToast());
        assertEquals(View.VISIBLE, popUp.findViewById(R.id.btnSubmit).getVisibility());
    }

    /**
     * Share asks for storage first; once it is given, the loaded picture goes to the device's
     * picture store, which takes none here, so the text alone is shared.
     */
    private static void shareAsksForStorageThenShares(MainActivity main, int list, String permission) {
        card(main, list, 0).findViewById(R.id.btnAction1).performClick();
        // The first tap only asks for a permission; the wait ends when a request is recorded.
        Host.until("the permission prompt", () -> shadowOf(main).getLastRequestedPermission() != null);
        assertEquals(permission, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);

        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // The wait ends once the card shows a bitmap of the expected width, then 500 ms more run
        // time passes before the second tap.
        Host.until("the card's picture", () -> {
            Drawable picture = ((ImageView) card(main, list, 0).findViewById(R.id.imgImage)).getDrawable();
            return picture instanceof BitmapDrawable && ((BitmapDrawable) picture).getBitmap().getWidth() == 64;
        });
        Host.runFor(500);
        card(main, list, 0).findViewById(R.id.btnAction1).performClick();
        // The share comes wrapped in another intent; the shared one is read from its EXTRA_INTENT,
        // and text/plain shows the picture was left out.
        Intent share = Host.started(main, null).getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("text/plain", share.getType());
    }

    @Test
    public void sharesFromBothListsAskForStorageThenShare() {
        shareAsksForStorageThenShares(open(R.id.action_competitions, R.id.rvEvents), R.id.rvEvents,
                Manifest.permission.WRITE_EXTERNAL_STORAGE);
        // Denying both permissions between the lists makes the older feed ask again; it asks for
        // read storage where the first list asked for write.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(
                Manifest.permission.READ_EXTERNAL_STORAGE, Manifest.permission.WRITE_EXTERNAL_STORAGE);
        shareAsksForStorageThenShares(open(R.id.action_win, R.id.rvWin), R.id.rvWin,
                Manifest.permission.READ_EXTERNAL_STORAGE);
    }

    @Test
    public void olderFeedListsCompetitionsAndItsEnterButtonGivesTheCompetition() {
        MainActivity main = open(R.id.action_win, R.id.rvWin);
        assertEquals(4, ((RecyclerView) main.findViewById(R.id.rvWin)).getAdapter().getItemCount());
        card(main, R.id.rvWin, 0).findViewById(R.id.btnAction2).performClick();
        Intent form = Host.started(main, WinActivity.class);
        assertEquals(3201, form.getIntExtra("TID", -999));
        assertEquals(9, ((List<?>) form.getSerializableExtra("fields")).size());
    }

    /**
     * Row 1 of the older feed is competition 3191; its form includes a hidden newsletter field,
     * which fill skips, and the entry must still post.
     */
    @Test
    public void olderFeedEntryWithAHiddenNewsletterFieldPosts() throws Exception {
        MainActivity main = open(R.id.action_win, R.id.rvWin);
        card(main, R.id.rvWin, 1).findViewById(R.id.btnAction2).performClick();
        WinActivity form = Host.startNext(main, WinActivity.class);
        Host.until("the form", () -> ((LinearLayout) form.findViewById(R.id.fieldsLayout)).getChildCount() > 0);
        takePhoto(form);
        ((EditText) form.findViewById(R.id.motivation)).setText("My best picture");
        fill(form);
        int before = server.posted("PostCompetition").size();
        form.findViewById(R.id.btnSubmit).performClick();
        assertEquals(3191, waitForEntry(before).getInt("compid"));
    }

    @Test
    public void feedErrorShowsRetryAndRetryReloads() {
        // The list path is down before MainActivity starts, so the first load fails and shows the
        // retry button.
        server.setDown("/api/Competitions/", true);
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        shadowOf(main).clickMenuItem(R.id.action_competitions);
        Host.until("the error", () -> main.findViewById(R.id.btnRetry) != null
                && main.findViewById(R.id.btnRetry).getVisibility() == View.VISIBLE);
        server.setDown("/api/Competitions/", false);
        // Once the path is back, retry alone must load and show the list.
        main.findViewById(R.id.btnRetry).performClick();
        Host.until("the competitions", () -> main.findViewById(R.id.rvEvents).getVisibility() == View.VISIBLE);
    }

    @Test
    public void feedsWithAnEntryMissingAKeyShowTheError() {
        // Both list addresses answer with an entry holding only TID, so each feed must treat the
        // missing keys as an error, with the loader hidden.
        server.setReply("/api/Competitions/List/10", "[{\"TID\": 3201}]");
        server.setReply("/api/Competitions/List/", "[{\"TID\": 3201}]");
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            shadowOf(main).clickMenuItem(R.id.action_competitions);
            Host.until("the error", () -> main.findViewById(R.id.lblError) != null
                    && main.findViewById(R.id.lblError).getVisibility() == View.VISIBLE);
            assertEquals(View.GONE, main.findViewById(R.id.pbLoading).getVisibility());

            shadowOf(main).clickMenuItem(R.id.action_win);
            Host.until("the older feed's error", () -> main.findViewById(R.id.rvWin) != null
                    && main.findViewById(R.id.lblError).getVisibility() == View.VISIBLE);
        } finally {
            // Both replies are set back to null whatever the outcome.
            server.setReply("/api/Competitions/List/10", null);
            server.setReply("/api/Competitions/List/", null);
        }
    }
}
