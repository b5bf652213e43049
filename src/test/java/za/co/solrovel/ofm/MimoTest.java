/*
 * Runs the Mimo competition flow against StationServer: registering, scanning clue QR codes from a
 * camera picture chosen by a system property, and submitting an entry. MimoActivity starts a
 * register, scanner or submit activity; each test builds that child from the intent Host.started
 * caught, fills its fields, submits, waits for it to finish and hands its result back with
 * returnResult. State is checked through the app's shared preferences and the server's record of
 * posted bodies, counted before and after the click so earlier posts do not matter. back() undoes
 * any outage and the camera property after each test.
 */
package za.co.solrovel.ofm;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.TextView;

import com.google.zxing.BarcodeFormat;
import com.google.zxing.common.BitMatrix;
import com.google.zxing.qrcode.QRCodeWriter;

import org.json.JSONArray;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;

import javax.imageio.ImageIO;

import station.StationServer;
import za.co.solrovel.ofm.Barcodereader.BarcodeReaderActivity;

@RunWith(StationTestRunner.class)
public class MimoTest {

    private final StationServer server = StationServer.start();

    @After
    public void back() {
        // Runs after every test, pass or fail, so an outage set with setDown or a picture set by
        // scan does not carry into the next test.
        server.setDown("/api/Mimo/", false);
        System.clearProperty("camera.picture");
    }

    private static SharedPreferences prefs() {
        // The app's own preference file, written directly so a test can start with a registered
        // user or scanned clues without going through the screens.
        return RuntimeEnvironment.getApplication().getSharedPreferences("za.co.solrovel.ofm.prefs", Context.MODE_PRIVATE);
    }

    private static MimoActivity open() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MimoActivity.class).putExtra("anim", 0);
        return Robolectric.buildActivity(MimoActivity.class, intent).setup().get();
    }

    private static void type(Activity activity, int field, String text) {
        ((EditText) activity.findViewById(field)).setText(text);
    }

    /** Hands the result the finished activity set back to the one that started it. */
    private static void returnResult(Activity from, Activity to, Intent started) {
        // The child finishes only after its network reply, so the looper is turned until
        // isFinishing; receiveResult then gives the child's result code and data to the parent as
        // its activity result.
        Host.until(from.getClass().getSimpleName() + " to finish", from::isFinishing);
        shadowOf(to).receiveResult(started, shadowOf(from).getResultCode(), shadowOf(from).getResultIntent());
    }

    @Test
    public void registerPostsTheFormAndShowsTheCluesWithTheName() {
        MimoActivity mimo = open();
        assertEquals(View.VISIBLE, mimo.findViewById(R.id.svRegister).getVisibility());
        mimo.findViewById(R.id.btnRegister).performClick();
        Intent started = Host.started(mimo, MimoRegisterActivity.class);
        MimoRegisterActivity register = Robolectric.buildActivity(MimoRegisterActivity.class, started).setup().get();
        // The name is typed with spaces around it and in lower case; the welcome line checked
        // below expects it trimmed and in capitals.
        type(register, R.id.etName, " thandi ");
        type(register, R.id.etSurname, "Mokoena");
        type(register, R.id.etIDNo, "9001015800085");
        type(register, R.id.etContactNo, "0821234567");
        type(register, R.id.etEmail, "thandi@example.com");
        // Counted before the click, so the checks after it count only this registration.
        int before = server.posted("register").size();
        register.findViewById(R.id.btnSubmit).performClick();

        returnResult(register, mimo, started);
        assertEquals(before + 1, server.posted("register").size());
        assertTrue(server.posted("register").get(before).contains("\"IdentityNumber\":\"9001015800085\""));
        // The stored user id is expected to equal the number of registrations the server holds:
        // with one earlier post, before is 1 and the id must be "2"; the -1 default makes a
        // missing id fail.
        assertEquals(String.valueOf(before + 1), prefs().getString("MIMOUSERID", "-1"));
        assertEquals(View.VISIBLE, mimo.findViewById(R.id.svClues).getVisibility());
        assertEquals("WELCOME THANDI", ((TextView) mimo.findViewById(R.id.lblWelcome)).getText().toString());
    }

    @Test
    public void registerRefusesAnEmptyFieldAndLetsTheUserTryAgainAfterAFailedPost() {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), MimoRegisterActivity.class);
        MimoRegisterActivity register = Robolectric.buildActivity(MimoRegisterActivity.class, intent).setup().get();
        type(register, R.id.etName, "Thandi");
        type(register, R.id.etSurname, "Mokoena");
        type(register, R.id.etIDNo, "9001015800085");
        type(register, R.id.etContactNo, "0821234567");
        int before = server.posted("register").size();
        register.findViewById(R.id.btnSubmit).performClick();
        // The email field was left empty, so the submit is refused with this toast.
        assertEquals("Please complete all fields.", ShadowToast.getTextOfLatestToast());

        type(register, R.id.etEmail, "thandi@example.com");
        // With the Mimo API down the post fails: the failure toast shows, the activity stays open,
        // and the test waits for the progress bar to go back to GONE before clicking again.
        server.setDown("/api/Mimo/", true);
        register.findViewById(R.id.btnSubmit).performClick();
        Host.until("the failure", () -> "Submission unsuccessfull. Please try again later.".equals(ShadowToast.getTextOfLatestToast()));
        assertFalse(register.isFinishing());

        server.setDown("/api/Mimo/", false);
        Host.until("the button back", () -> register.findViewById(R.id.progressBar).getVisibility() == View.GONE);
        register.findViewById(R.id.btnSubmit).performClick();
        Host.until("the registration", register::isFinishing);
        // A single recorded post is expected, so neither the refused submit nor the one made while
        // the API was down may add to the register record.
        assertEquals(before + 1, server.posted("register").size());
    }

    /** A QR code picture, as a poster at the mall shows it. */
    private static File qrPicture(String text) throws Exception {
        // The code is drawn 240 by 240, black for a set cell and white otherwise, and written as a
        // PNG to a temporary file deleted when the JVM exits.
        BitMatrix matrix = new QRCodeWriter().encode(text, BarcodeFormat.QR_CODE, 240, 240);
        BufferedImage image = new BufferedImage(matrix.getWidth(), matrix.getHeight(), BufferedImage.TYPE_INT_RGB);
        for (int y = 0; y < matrix.getHeight(); y++) {
            for (int x = 0; x < matrix.getWidth(); x++) {
                image.setRGB(x, y, matrix.get(x, y) ? 0x000000 : 0xFFFFFF);
            }
        }
        File file = File.createTempFile("poster", ".png");
        file.deleteOnExit();
        ImageIO.write(image, "png", file);
        return file;
    }

    /** Registers, then points the camera at a poster with this code and scans it. */
    private static MimoActivity scan(String code) throws Exception {
        // A stored user id and name make MimoActivity treat the user as registered, so its button
        // reads QR SCANNER.
        prefs().edit().putString("MIMOUSERID", "7").putString("MIMOUSERNAME", "THANDI").commit();
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.CAMERA);
        // The reader is pointed at the poster through the camera.picture system property, which
        // back() clears.
        System.setProperty("camera.picture", qrPicture(code).getPath());
        MimoActivity mimo = open();
        TextView scanButton = mimo.findViewById(R.id.btnScan);
        assertEquals("QR SCANNER", scanButton.getText().toString());
        scanButton.performClick();
        Intent started = Host.started(mimo, BarcodeReaderActivity.class);
        // The reader is set up from the caught intent; returnResult then waits until it finishes
        // on its own after reading the picture.
        BarcodeReaderActivity reader = Robolectric.buildActivity(BarcodeReaderActivity.class, started).setup().get();
        returnResult(reader, mimo, started);
        return mimo;
    }

    @Test
    public void scannedClueIsRecognisedAndRemembered() throws Exception {
        // This code is expected to be the first clue, so its flag is stored true and the dialog
        // names it as the first found.
        scan("fr2izzjd4MrRvWxEWvrE2SWK");
        assertTrue(prefs().getBoolean("MIMOCLUE1SCANNED", false));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("Well done! First QR code found.", message.getText().toString());
    }

    @Test
    public void unknownCodeIsRefused() throws Exception {
        scan("not-a-clue");
        // The false default means this passes only if the flag was never written true.
        assertFalse(prefs().getBoolean("MIMOCLUE1SCANNED", false));
        TextView message = ShadowDialog.getLatestDialog().findViewById(android.R.id.message);
        assertEquals("This is an unknown or invalid QR code. Please try another.", message.getText().toString());
    }

    @Test
    public void submitPostsTheEntriesAndShowsTheSubmittedPane() throws Exception {
        // With a user id and all four clue flags set, the same button reads SUBMIT ENTRY and opens
        // MimoSubmitActivity instead of the scanner.
        prefs().edit().putString("MIMOUSERID", "7").putString("MIMOUSERNAME", "THANDI")
                .putBoolean("MIMOCLUE1SCANNED", true).putBoolean("MIMOCLUE2SCANNED", true)
                .putBoolean("MIMOCLUE3SCANNED", true).putBoolean("MIMOCLUE4SCANNED", true).commit();
        MimoActivity mimo = open();
        TextView submitButton = mimo.findViewById(R.id.btnScan);
        assertEquals("SUBMIT ENTRY", submitButton.getText().toString());
        submitButton.performClick();
        Intent started = Host.started(mimo, MimoSubmitActivity.class);
        MimoSubmitActivity submit = Robolectric.buildActivity(MimoSubmitActivity.class, started).setup().get();
        type(submit, R.id.etName, "Thandi");
        type(submit, R.id.etSurname, "Mokoena");
        type(submit, R.id.etName2, "Sipho");
        type(submit, R.id.etSurname2, "Mokoena");
        int before = server.posted("CreateEntry").size();
        submit.findViewById(R.id.btnSubmit).performClick();

        returnResult(submit, mimo, started);
        // The entry post is a JSON array with one object per person on the form, two here: the
        // first carries the stored registration id 7, the second the name typed in etName2.
        JSONArray entries = new JSONArray(server.posted("CreateEntry").get(before));
        assertEquals(2, entries.length());
        assertEquals("7", entries.getJSONObject(0).getString("RegistrationId"));
        assertEquals("Sipho", entries.getJSONObject(1).getString("Name"));
        assertTrue(prefs().getBoolean("MIMOUSERSUB", false));
        assertEquals(View.VISIBLE, mimo.findViewById(R.id.svSubmit).getVisibility());
        // The check expects no request in plain form for the CreateEntry path.
        assertFalse(server.requestedInPlain("api.station.example/api/Mimo/CreateEntry"));
    }

    /** A finger's tap, which a disabled button ignores. */
    private static void tap(View view) {
        // Real touch events go through the view's enabled check, which performClick skips, so a
        // disabled button ignores the second tap; idling the looper runs the click that ACTION_UP
        // posts.
        long now = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, 1, 1, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, 1, 1, 0));
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Test
    public void secondTapWhileSendingSendsNothingMore() {
        MimoRegisterActivity register = Robolectric.buildActivity(MimoRegisterActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MimoRegisterActivity.class)).setup().get();
        type(register, R.id.etName, "Thandi");
        type(register, R.id.etSurname, "Mokoena");
        type(register, R.id.etIDNo, "9001015800085");
        type(register, R.id.etContactNo, "0821234567");
        type(register, R.id.etEmail, "thandi@example.com");
        int registrations = server.posted("register").size();
        // Two taps in a row on each form; each count may rise by one only, so the second tap must
        // send nothing.
        tap(register.findViewById(R.id.btnSubmit));
        tap(register.findViewById(R.id.btnSubmit));
        Host.until("the registration", register::isFinishing);

        // The submit form is opened with a stored user id, as it would be after registering.
        prefs().edit().putString("MIMOUSERID", "7").commit();
        MimoSubmitActivity submit = Robolectric.buildActivity(MimoSubmitActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), MimoSubmitActivity.class)).setup().get();
        type(submit, R.id.etName, "Thandi");
        type(submit, R.id.etSurname, "Mokoena");
        int entries = server.posted("CreateEntry").size();
        tap(submit.findViewById(R.id.btnSubmit));
        tap(submit.findViewById(R.id.btnSubmit));
        Host.until("the entry", submit::isFinishing);
        // One more second of looper time gives a second post the chance to arrive before the
        // counts are checked.
        Host.runFor(1000);
        assertEquals(registrations + 1, server.posted("register").size());
        assertEquals(entries + 1, server.posted("CreateEntry").size());
    }
}
