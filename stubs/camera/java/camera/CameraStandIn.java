/*
 * Stand-in for the device's camera under Robolectric, which has none: when the app starts the
 * camera's preview, the picture in the image file that the setting camera.picture names (a
 * system property) is handed to the preview callback as the camera's frame, in its preview size
 * and NV21 form. src/test/resources/robolectric.properties puts it in place of Robolectric's
 * own camera shadow.
 */
package camera;

import android.hardware.Camera;
import android.os.Handler;
import android.os.Looper;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowCamera;

import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.util.Arrays;

import javax.imageio.ImageIO;

@Implements(Camera.class)
public class CameraStandIn extends ShadowCamera {

    @Override
    @Implementation
    protected void startPreview() {
        super.startPreview();
        String picture = System.getProperty("camera.picture");
        if (picture == null) {
            return;
        }
        Camera.Size size = getParameters().getPreviewSize();
        final byte[] frame;
        try {
            frame = frame(new File(picture), size.width, size.height);
        } catch (IOException e) {
            throw new IllegalStateException("camera.picture " + picture + " can't be read", e);
        }
        new Handler(Looper.getMainLooper()).post(() -> {
            if (isPreviewing()) {
                invokePreviewCallback(frame);
            }
        });
    }

    /** The picture scaled to the preview size: its brightness, then neutral colour, as NV21. */
    static byte[] frame(File picture, int width, int height) throws IOException {
        BufferedImage image = ImageIO.read(picture);
        if (image == null) {
            throw new IOException("not an image");
        }
        BufferedImage scaled = new BufferedImage(width, height, BufferedImage.TYPE_INT_RGB);
        Graphics2D graphics = scaled.createGraphics();
        graphics.drawImage(image, 0, 0, width, height, null);
        graphics.dispose();
        byte[] frame = new byte[width * height * 3 / 2];
        for (int y = 0; y < height; y++) {
            for (int x = 0; x < width; x++) {
                int rgb = scaled.getRGB(x, y);
                int luma = (299 * ((rgb >> 16) & 0xff) + 587 * ((rgb >> 8) & 0xff) + 114 * (rgb & 0xff)) / 1000;
                frame[y * width + x] = (byte) luma;
            }
        }
        Arrays.fill(frame, width * height, frame.length, (byte) 128);
        return frame;
    }
}
