/*
 * Camera permission is asked for in onCreate. The camera is opened in onResume or, on the first
 * grant, from the permission result; startCamera ignores a second call while a camera is open. The
 * preview is drawn on the layout's SurfaceView, and each frame goes to onPreviewFrame, where one
 * shared ZXing reader tries to decode it. onPause releases the camera, so leaving and returning to
 * the screen opens it afresh. A refused permission or a camera that fails to open ends the
 * activity with a toast and no result.
 */
package za.co.solrovel.ofm.Barcodereader;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.hardware.Camera;
import android.os.Bundle;
import android.view.SurfaceView;
import android.widget.Toast;

import androidx.appcompat.app.AppCompatActivity;
import androidx.core.content.ContextCompat;

import com.google.android.gms.vision.barcode.Barcode;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.PlanarYUVLuminanceSource;
import com.google.zxing.ReaderException;
import com.google.zxing.Result;
import com.google.zxing.common.HybridBinarizer;
import com.google.zxing.qrcode.QRCodeReader;

import java.io.IOException;
import java.util.List;

import za.co.solrovel.ofm.R;

/**
 * Reads a QR code from the camera's preview and finishes with RESULT_OK and the code, as a
 * {@link Barcode}, under {@link #KEY_CAPTURED_BARCODE}.
 */
public class BarcodeReaderActivity extends AppCompatActivity implements Camera.PreviewCallback {

    public static String KEY_CAPTURED_BARCODE = "key_captured_barcode";

    private static final String KEY_AUTO_FOCUS = "key_auto_focus";
    private static final String KEY_USE_FLASH = "key_use_flash";
    private static final int REQUEST_CAMERA = 1003;

    /**
     * Reused for every frame and reset after each attempt, so no state from one frame carries into
     * the next.
     */
    private final QRCodeReader reader = new QRCodeReader();
    private Camera camera;

    /**
     * Both flags default to false when absent, and each is applied only if the camera lists the
     * matching mode.
     */
    public static Intent getLaunchIntent(Context context, boolean autoFocus, boolean useFlash) {
        Intent intent = new Intent(context, BarcodeReaderActivity.class);
        intent.putExtra(KEY_AUTO_FOCUS, autoFocus);
        intent.putExtra(KEY_USE_FLASH, useFlash);
        return intent;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_barcodereader);
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) != PackageManager.PERMISSION_GRANTED) {
            requestPermissions(new String[]{Manifest.permission.CAMERA}, REQUEST_CAMERA);
        }
    }

    @Override
    protected void onResume() {
        super.onResume();
        if (ContextCompat.checkSelfPermission(this, Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED) {
            startCamera();
        }
    }

    @Override
    protected void onPause() {
        super.onPause();
        if (camera != null) {
            // The callback is cleared before the preview stops and the camera is released, so no
            // frame is delivered for a released camera; setting camera to null lets onResume open
            // it again.
            camera.setPreviewCallback(null);
            camera.stopPreview();
            camera.release();
            camera = null;
        }
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
        if (requestCode == REQUEST_CAMERA) {
            // An empty result array, as when the request is interrupted, counts as a refusal.
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                startCamera();
            } else {
                Toast.makeText(this, "The scanner needs the camera.", Toast.LENGTH_LONG).show();
                finish();
            }
        }
    }

    private void startCamera() {
        if (camera != null) {
            return;
        }
        // Camera.open takes the first back-facing camera and returns null when there is none; the
        // following getParameters then throws a NullPointerException, which the RuntimeException
        // branch catches like any other open or configuration failure.
        try {
            camera = Camera.open();
            Camera.Parameters parameters = camera.getParameters();
            List<String> focusModes = parameters.getSupportedFocusModes();
            if (getIntent().getBooleanExtra(KEY_AUTO_FOCUS, false) && focusModes != null
                    && focusModes.contains(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE)) {
                parameters.setFocusMode(Camera.Parameters.FOCUS_MODE_CONTINUOUS_PICTURE);
            }
            List<String> flashModes = parameters.getSupportedFlashModes();
            if (getIntent().getBooleanExtra(KEY_USE_FLASH, false) && flashModes != null
                    && flashModes.contains(Camera.Parameters.FLASH_MODE_TORCH)) {
                parameters.setFlashMode(Camera.Parameters.FLASH_MODE_TORCH);
            }
            camera.setParameters(parameters);
            camera.setPreviewDisplay(((SurfaceView) findViewById(R.id.preview)).getHolder());
            camera.setPreviewCallback(this);
            camera.startPreview();
        } catch (IOException | RuntimeException e) {
            Toast.makeText(this, "The camera could not be opened.", Toast.LENGTH_LONG).show();
            finish();
        }
    }

    /** Each preview frame is searched for a QR code; the first one found ends the scan. */
    @Override
    public void onPreviewFrame(byte[] data, Camera camera) {
        // Camera preview frames default to NV21, whose first width times height bytes are the
        // luminance plane that PlanarYUVLuminanceSource reads; the crop covers the whole frame, so
        // a 640x480 preview gives 307,200 luminance bytes.
        Camera.Size size = camera.getParameters().getPreviewSize();
        PlanarYUVLuminanceSource source = new PlanarYUVLuminanceSource(data, size.width, size.height,
                0, 0, size.width, size.height, false);
        Result result;
        try {
            result = reader.decode(new BinaryBitmap(new HybridBinarizer(source)));
        } catch (ReaderException e) {
            // A ReaderException means no QR code was found or decoded in this frame, so the method
            // returns and waits for the next frame.
            return;
        } finally {
            reader.reset();
        }
        Barcode barcode = new Barcode();
        barcode.format = Barcode.QR_CODE;
        barcode.rawValue = result.getText();
        barcode.displayValue = result.getText();
        setResult(RESULT_OK, new Intent().putExtra(KEY_CAPTURED_BARCODE, barcode));
        finish();
    }
}
