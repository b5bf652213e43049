/* Stand-in for com.daasuu:EasingInterpolator (not served by any registry here): the curve of an Ease. */
package com.daasuu.ei;

import android.view.animation.Interpolator;

public class EasingInterpolator implements Interpolator {

    private final Ease ease;

    public EasingInterpolator(Ease ease) {
        this.ease = ease;
    }

    @Override
    public float getInterpolation(float t) {
        switch (ease) {
            case CIRC_IN_OUT:
            default:
                return t < 0.5f
                        ? (float) (1 - Math.sqrt(1 - 4 * t * t)) / 2
                        : (float) (Math.sqrt(1 - (2 * t - 2) * (2 * t - 2)) + 1) / 2;
        }
    }
}
