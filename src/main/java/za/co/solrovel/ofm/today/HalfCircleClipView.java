package za.co.solrovel.ofm.today;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.util.AttributeSet;
import android.view.View;

/**
 * The header's half circle, rising from the bottom edge; {@link #per} is the share of it shown,
 * from 1 (the header open) to 0 (collapsed).
 */
public class HalfCircleClipView extends View {

    public float per = 1.0f;

    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

    public HalfCircleClipView(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setColor(Color.WHITE);
    }

    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        float radius = getWidth() / 2f;
        canvas.drawCircle(getWidth() / 2f, getHeight() + radius * (1 - per), radius, paint);
    }
}
