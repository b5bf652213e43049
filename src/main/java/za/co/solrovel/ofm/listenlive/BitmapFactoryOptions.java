/*
 * Bitmap decode options that skip density scaling, since inScaled is false.
 */
package za.co.solrovel.ofm.listenlive;

import android.graphics.BitmapFactory;

public class BitmapFactoryOptions extends BitmapFactory.Options {
    public BitmapFactoryOptions() {
        inScaled = false;
    }
}
