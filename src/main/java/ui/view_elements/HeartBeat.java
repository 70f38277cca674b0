/*
 * Draws a scrolling heartbeat line from a fixed window of values, dropping the oldest value and
 * adding a new one on every draw. generateNextValue yields a small repeating ripple around the
 * midline or, at intervals set through setHeartRateSpeed, a four-step spike. scale maps values in
 * 0..RANGE onto the view's height. setPaintColor recolors the line and the end dot; onSizeChanged
 * reuses the dot's color to rebuild the width-dependent gradient.
 */
package ui.view_elements;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.LinearGradient;
import android.graphics.Paint;
import android.graphics.Path;
import android.graphics.Shader;
import android.util.AttributeSet;
import android.util.Log;
import android.view.View;

import com.elmebex.mimhr.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Random;

public class HeartBeat extends View {
    private static final String TAG = HeartBeat.class.getSimpleName();
    Paint paint;
    Paint pointPaint;
    Path path;
    int currentStep = 0;
    int counter = 0;

    int RANGE = 200;
    int step;
    Random random;
    long heartRateSpikeValue;
    int lineWidth = 20;
    int heartRateSpeed = Integer.MAX_VALUE;
    int SEGMENTS = 40;
    private int initialColor;
    int alpha = 120;

    List<Long> values = new ArrayList<>();
    /**
     * Ripple pattern added to RANGE / 2, giving baseline values from 100 to 105 with the default
     * RANGE of 200.
     */
    long[] points = new long[]{0, 1, 2, 3, 4, 5, 4, 3, 2, 1};

    public HeartBeat(Context context) {
        super(context);
        init(context);
    }

    public HeartBeat(Context context, AttributeSet attrs) {
        super(context, attrs);
        init(context);
    }

    public HeartBeat(Context context, AttributeSet attrs, int defStyleAttr) {
        super(context, attrs, defStyleAttr);
        init(context);
    }

    private void init(Context context) {
        random = new Random();
        random.setSeed(System.currentTimeMillis());
        for (int i = 0; i < SEGMENTS; i++) {
            // The window starts flat at the midline, RANGE / 2 = 100, with SEGMENTS (40) entries.
            values.add((RANGE / 2L));
        }
        Log.d(TAG, values.toString());
        initialColor = context.getResources().getColor(R.color.heart_rate_not_active);
        paint = new Paint();
        paint.setStyle(Paint.Style.STROKE);
        paint.setAntiAlias(true);
        paint.setStrokeWidth(lineWidth);
        paint.setColor(initialColor);
        paint.setStrokeCap(Paint.Cap.ROUND);
        paint.setStrokeJoin(Paint.Join.ROUND);
        paint.setShadowLayer(7, 0, 0, initialColor);
        paint.setAlpha(alpha);
        setGradient(paint, initialColor);

        pointPaint = new Paint();
        pointPaint.setStyle(Paint.Style.FILL);
        pointPaint.setAntiAlias(true);
        pointPaint.setStrokeWidth(lineWidth * 2);
        pointPaint.setColor(initialColor);
        pointPaint.setStrokeCap(Paint.Cap.ROUND);
        pointPaint.setStrokeJoin(Paint.Join.ROUND);
        pointPaint.setShadowLayer(7, 0, 0, initialColor);
        pointPaint.setAlpha(255);

        path = new Path();
    }

    private void setGradient(Paint paint, int initialColor) {
        // The gradient runs from fully transparent (color 0) at the left edge to the given color
        // at the right, so the oldest part of the line fades out. Before layout getWidth is 0,
        // which is why onSizeChanged rebuilds it.
        Shader shader = new LinearGradient(0, 0, getWidth(), 0,
                0, initialColor, Shader.TileMode.MIRROR);
        paint.setShader(shader);
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        super.onSizeChanged(w, h, oldw, oldh);
        // The gradient spans the width, known only now; pointPaint holds the current opaque color.
        setGradient(paint, pointPaint.getColor());
    }

    @Override
    public void
    onDraw(Canvas canvas) {
        // Each call shifts the window by one: the removed oldest value starts the path at x 0, a
        // new value is appended, and the 40 values follow at x = step up to 40 * step. The wave
        // advances only as often as the view is redrawn.
        currentStep = 0;
        int width = getWidth();
        // Integer division: for width 1010, step is 25 and the line ends at x 1000, 10 pixels
        // short of the edge.
        step = width / SEGMENTS;
        path.reset();
        path.moveTo(0, scale(values.remove(0)));
        generateNextValue();

        for (int i = 0; i < values.size(); i++) {
            long nextVal = values.get(i);
            path.lineTo(endStep(), scale(nextVal));
        }

        canvas.drawPath(path, paint);
        // currentStep now holds the x of the last vertex, so the dot marks the newest value.
        canvas.drawCircle(startStep(), scale(values.get(values.size() - 1)), lineWidth, pointPaint);
    }

    private void generateNextValue() {
        long val;
        counter++;
        // For speed S the branches fire at counter S, S + 1, S + 2 and S + 3. They give a low
        // target from 0 to 49 averaged with the last value, then that target, then a high target
        // from 120 to 169 averaged, then that target, after which counter restarts at 0.
        if (counter % getHeartRateSpeed() == 0) {
            heartRateSpikeValue = random.nextInt(RANGE - 150);
            val = (values.get(values.size() - 1) + heartRateSpikeValue) / 2L;
        } else if (counter % (getHeartRateSpeed() + 1) == 0) {
            val = heartRateSpikeValue;
        } else if (counter % (getHeartRateSpeed() + 2) == 0) {
            heartRateSpikeValue = random.nextInt(RANGE - 150) + 120L;
            val = (values.get(values.size() - 1) + heartRateSpikeValue) / 2L;
        } else if (counter % (getHeartRateSpeed() + 3) == 0) {
            val = heartRateSpikeValue;
            counter = 0;
        } else {
            val = getLinePoint() + RANGE / 2;
        }
        values.add(val);
    }

    private long getLinePoint() {
        return points[counter % (points.length)];
    }

    private float scale(long val) {
        // Maps 0..RANGE linearly onto 0..height; because y grows downward, larger values are drawn
        // lower, and 100 sits at mid-height.
        return (float) ((double) val / RANGE) * getHeight();
    }

    private float endStep() {
        currentStep += step;
        return currentStep;
    }

    private float startStep() {
        return currentStep;
    }

    public int getHeartRateSpeed() {
        // A zero speed would make the modulo in generateNextValue throw ArithmeticException, so it
        // is treated like having no heart rate.
        if (heartRateSpeed == 0) {
            return Integer.MAX_VALUE;
        } else {
            return heartRateSpeed;
        }
    }

    public void setHeartRateSpeed(int heartRate) {
        if (heartRate > 0) {
            // Speed is the number of draws between spikes: 60 bpm gives 1 beat per second and 33,
            // while 120 bpm gives 16. Above 1980 bpm the result truncates to 0, which
            // getHeartRateSpeed turns into Integer.MAX_VALUE.
            float beatsPerSecond = (float) heartRate / 60;
            heartRateSpeed =  (int) (33.0f / beatsPerSecond);
        } else {
            this.heartRateSpeed = Integer.MAX_VALUE;
        }
    }

    public void setPaintColor(int color) {
        paint.setColor(color);
        // The shadow radius becomes lineWidth, wider than the 7 set in init. The line keeps alpha
        // 120 while the dot stays opaque. setGradient replaces the shader so the line takes the
        // new color.
        paint.setShadowLayer(lineWidth, 0, 0, color);
        paint.setAlpha(alpha);
        setGradient(paint, color);

        pointPaint.setColor(color);
        pointPaint.setShadowLayer(lineWidth, 0, 0, color);
        pointPaint.setAlpha(255);
        invalidate();
    }
}
