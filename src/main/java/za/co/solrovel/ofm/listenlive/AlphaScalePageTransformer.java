/*
 * Fades and shrinks ViewPager pages as they move away from the centre slot. A page at position 0
 * is drawn at full size and opacity. Pages further than one width away stay at 0.8 scale and 0.5
 * alpha.
 */
package za.co.solrovel.ofm.listenlive;

import android.view.View;

import androidx.viewpager.widget.ViewPager;

public class AlphaScalePageTransformer implements ViewPager.PageTransformer {
    private static final float INACTIVE_ALPHA = 0.5f;
    private static final float INACTIVE_SCALE = 0.8f;

    @Override
    public void transformPage(View page, float position) {
        if (position < -1) { // [-Infinity,-1)
            // This page is way off-screen to the left.
            page.setAlpha(INACTIVE_ALPHA);
            page.setScaleX(INACTIVE_SCALE);
            page.setScaleY(INACTIVE_SCALE);
        } else if (position <= 1) { // [-1,1]
            // Interpolates linearly between the inactive and full values by distance from centre;
            // at position 0.5, scale is 0.8 + 0.2 * 0.5 = 0.9 and alpha is 0.5 + 0.5 * 0.5 = 0.75.
            final float scale = INACTIVE_SCALE + (1 - INACTIVE_SCALE) * (1 - Math.abs(position));
            final float alpha = INACTIVE_ALPHA + (1 - INACTIVE_ALPHA) * (1 - Math.abs(position));
            page.setScaleX(scale);
            page.setScaleY(scale);
            page.setAlpha(alpha);
        } else { // (1,+Infinity]
            // This page is way off-screen to the right.
            page.setAlpha(INACTIVE_ALPHA);
            page.setScaleX(INACTIVE_SCALE);
            page.setScaleY(INACTIVE_SCALE);
        }
    }
}
