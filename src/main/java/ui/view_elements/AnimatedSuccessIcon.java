/*
 * Draws a white checkmark stroke that grows from nothing to complete over one second. init builds
 * the path from the view's current size and starts an ObjectAnimator on the "phase" property. The
 * animator calls setPhase with each frame's value to shift a dash effect. onDraw draws nothing
 * until init has created the path and paint.
 */
package ui.view_elements;

import android.animation.ObjectAnimator;
import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.DashPathEffect;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.PathEffect;
import android.graphics.PathMeasure;
import android.util.AttributeSet;
import android.view.View;

public class AnimatedSuccessIcon extends View {
    float length;
    Paint paint;
    Path path;

    public AnimatedSuccessIcon(Context context) {
        super(context);
    }

    public AnimatedSuccessIcon(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public AnimatedSuccessIcon(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
    }

    /**
     * Must run after layout, because the path is built from getWidth and getHeight, which are zero
     * before the view is measured and laid out.
     */
    public void init() {
        paint = new Paint();
        paint.setColor(Color.WHITE);
        paint.setStrokeWidth(15);
        paint.setStyle(Paint.Style.STROKE);

        int width = getWidth();
        int height = getHeight();
        path = new Path();
        path.moveTo(5, height / 2);
        path.lineTo(width / 3, height- 5);
        path.lineTo(width - 5, 5);
        PathMeasure pm = new PathMeasure(path, false);
        length = pm.getLength();
        // The phase will be animated from 1.0 to 0.0.
        ObjectAnimator animator = ObjectAnimator.ofFloat(this, "phase", 1.0f, 0.0f);
        animator.setDuration(1000);
        animator.start();
    }

    @SuppressWarnings("unused")
    public void setPhase(float phase) {
        paint.setPathEffect(createPathEffect(length, phase, 0));
        invalidate();
    }

    private static PathEffect createPathEffect(float length, float phase, float offset) {
        // Dash and gap both equal the path length. At phase 1 the offset is one full length, so
        // only gap covers the path; at 0.5 the first half is drawn; at 0 the whole path shows.
        return new DashPathEffect(new float[] { length, length},
                Math.max(phase * length, offset));
    }

    @Override
    public void onDraw(Canvas canvas) {
        super.onDraw(canvas);
        if (path != null && paint != null) {
            canvas.drawPath(path, paint);
        }
    }
}
