package ui.view_elements.cropper;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;

/**
 * Covers the area with the background color, leaving a clear hole in its middle that matches the
 * ImageCropper's crop window: mRectangleWidth is a quarter of the hole's width (CropActivity passes
 * a quarter of the crop width) and the hole is twice as high as wide. The cover is drawn once into
 * a bitmap and redrawn from it while the size stays the same.
 */
public class BitmapHoleDrawer extends HoleDrawer {

    private Bitmap cover;

    public BitmapHoleDrawer(int color, int width) {
        super(color, width);
    }

    @Override
    void draw(Canvas canvas, int x, int y, int width, int height) {
        if (cover == null || cover.getWidth() != width || cover.getHeight() != height) {
            cover = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
            Canvas coverCanvas = new Canvas(cover);
            coverCanvas.drawColor(mBackgroundColor);
            Paint clear = new Paint();
            clear.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.CLEAR));
            int holeWidth = 4 * mRectangleWidth;
            int left = (width - holeWidth) / 2;
            int top = (height - 2 * holeWidth) / 2;
            coverCanvas.drawRect(left, top, left + holeWidth, top + 2 * holeWidth, clear);
        }
        canvas.drawBitmap(cover, x, y, null);
    }
}
