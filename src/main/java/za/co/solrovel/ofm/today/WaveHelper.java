/*
 * Animates WaveView's shift from 0 to 1 over and over, linearly; since a shift of 1 draws the same
 * waves as 0, each repeat carries on without a jump.
 */
package za.co.solrovel.ofm.today;

import android.animation.ObjectAnimator;
import android.animation.ValueAnimator;
import android.view.animation.LinearInterpolator;

import za.co.solrovel.ofm.WaveView;

/**
 * Keeps a WaveView's waves moving, one wave length every second, until cancelled.
 */
public class WaveHelper {

    private final ObjectAnimator shift;

    public WaveHelper(WaveView waveView) {
        // The animator finds setWaveShiftRatio by this property name, so the two must match.
        shift = ObjectAnimator.ofFloat(waveView, "waveShiftRatio", 0f, 1f);
        shift.setRepeatCount(ValueAnimator.INFINITE);
        shift.setDuration(1000);
        shift.setInterpolator(new LinearInterpolator());
    }

    public void start() {
        shift.start();
    }

    public void cancel() {
        shift.cancel();
    }
}
