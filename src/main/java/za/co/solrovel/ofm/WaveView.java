/*
 * Draws two filled sine waves, each one full period across the view's width, the behind wave a
 * quarter period ahead of the front one. The setters store a shape, colours or shift and
 * invalidate, so onDraw repaints from the stored fields. A circle shape clips both waves to the
 * largest centred circle; a square draws them unclipped.
 */
package za.co.solrovel.ofm;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Path;
import android.util.AttributeSet;
import android.view.View;

/**
 * Two waves, one behind the other, filling the view from their crests down. WaveHelper moves
 * them.
 */
public class WaveView extends View {

    public enum ShapeType {
        CIRCLE,
        SQUARE
    }

    private final Paint behindPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Paint frontPaint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final Path wave = new Path();
    private ShapeType shapeType = ShapeType.CIRCLE;
    /** How far the waves have moved along, as a share of the view's width. */
    private float waveShiftRatio;

    public WaveView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setShapeType(ShapeType shapeType) {
        this.shapeType = shapeType;
        invalidate();
    }

    public void setWaveColor(int behindWaveColor, int frontWaveColor) {
        behindPaint.setColor(behindWaveColor);
        frontPaint.setColor(frontWaveColor);
        invalidate();
    }

    public void setWaveShiftRatio(float waveShiftRatio) {
        this.waveShiftRatio = waveShiftRatio;
        invalidate();
    }

    /**
     * Both waves share one clip, set between save and restore so it does not stay on the canvas
     * afterwards; the behind wave is drawn first so the front one covers it.
     */
    @Override
    protected void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        int width = getWidth();
        int height = getHeight();
        // An empty view is skipped, which also keeps x / width in drawWave from dividing by zero.
        if (width == 0 || height == 0) {
            return;
        }
        canvas.save();
        if (shapeType == ShapeType.CIRCLE) {
            Path circle = new Path();
            circle.addCircle(width / 2f, height / 2f, Math.min(width, height) / 2f, Path.Direction.CW);
            canvas.clipPath(circle);
        }
        drawWave(canvas, behindPaint, waveShiftRatio + 0.25f, width, height);
        drawWave(canvas, frontPaint, waveShiftRatio, width, height);
        canvas.restore();
    }

    private void drawWave(Canvas canvas, Paint paint, float shift, int width, int height) {
        // Crests swing 15% of the height either side of a line at 40% of the height: for a height
        // of 200 the line is at 80 and the wave runs between y 50 and y 110, then the shape fills
        // down to the bottom edge.
        float amplitude = height * 0.15f;
        float level = height * 0.4f;
        wave.reset();
        wave.moveTo(0, height);
        for (int x = 0; x <= width; x += 4) {
            double angle = 2 * Math.PI * ((double) x / width + shift);
            wave.lineTo(x, level + (float) (amplitude * Math.sin(angle)));
        }
        wave.lineTo(width, height);
        wave.close();
        canvas.drawPath(wave, paint);
    }
}
