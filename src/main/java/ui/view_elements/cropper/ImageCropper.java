package ui.view_elements.cropper;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Canvas;
import android.net.Uri;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.ScaleGestureDetector;
import android.view.View;

import java.io.IOException;
import java.io.InputStream;

/**
 * Shows a picture that can be dragged and pinch-zoomed under a fixed crop window in the middle of
 * the view. The window is half the screen width wide and twice as high as wide (the band's 1:2
 * screen); a HoleView over this view shows it with a BitmapHoleDrawer.
 */
public class ImageCropper extends View {

    private Bitmap picture;
    private int cropWidth;
    // Picture scale and the offset of its centre from the view's centre.
    private float scale;
    private float offsetX;
    private float offsetY;
    private float lastX;
    private float lastY;
    private ScaleGestureDetector scaleDetector;

    public ImageCropper(Context context, AttributeSet attrs) {
        super(context, attrs);
        // Taken from the screen, so it is known before layout.
        cropWidth = getResources().getDisplayMetrics().widthPixels / 2;
        scaleDetector = new ScaleGestureDetector(context, new ScaleGestureDetector.SimpleOnScaleGestureListener() {
            @Override
            public boolean onScale(ScaleGestureDetector detector) {
                scale *= detector.getScaleFactor();
                invalidate();
                return true;
            }
        });
    }

    /**
     * Loads the picture and scales it so that it just covers the crop window, centred on it.
     */
    public void setPicture(Uri uri) {
        try (InputStream inputStream = getContext().getContentResolver().openInputStream(uri)) {
            picture = BitmapFactory.decodeStream(inputStream);
        } catch (IOException e) {
            e.printStackTrace();
            return;
        }
        scale = Math.max((float) cropWidth / picture.getWidth(), 2f * cropWidth / picture.getHeight());
        offsetX = 0;
        offsetY = 0;
        invalidate();
    }

    public int getCropWidth() {
        return cropWidth;
    }

    /**
     * The part of the picture inside the crop window, at screen resolution.
     */
    public Bitmap getCroppedPicture() {
        Bitmap cropped = Bitmap.createBitmap(cropWidth, 2 * cropWidth, Bitmap.Config.ARGB_8888);
        drawPicture(new Canvas(cropped), cropWidth / 2f, cropWidth);
        return cropped;
    }

    @Override
    protected void onDraw(Canvas canvas) {
        if (picture != null) {
            drawPicture(canvas, getWidth() / 2f, getHeight() / 2f);
        }
    }

    private void drawPicture(Canvas canvas, float centreX, float centreY) {
        canvas.save();
        canvas.translate(centreX + offsetX, centreY + offsetY);
        canvas.scale(scale, scale);
        canvas.drawBitmap(picture, -picture.getWidth() / 2f, -picture.getHeight() / 2f, null);
        canvas.restore();
    }

    @Override
    public boolean onTouchEvent(MotionEvent event) {
        scaleDetector.onTouchEvent(event);
        if (event.getActionMasked() == MotionEvent.ACTION_MOVE && !scaleDetector.isInProgress()) {
            offsetX += event.getX() - lastX;
            offsetY += event.getY() - lastY;
            invalidate();
        }
        lastX = event.getX();
        lastY = event.getY();
        return true;
    }
}
