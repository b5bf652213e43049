/*
 * Hands out view ids through the platform's View.generateViewId, unchanged.
 */
package za.co.solrovel.ofm;

import android.view.View;

public class Utility {

    public static int generateViewId() {
        return View.generateViewId();
    }
}
