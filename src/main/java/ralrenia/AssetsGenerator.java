package ralrenia;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.Typeface;

public class AssetsGenerator {
    /**
     * Renders text into a bitmap using a predefined font
     *
     * @param text  The text that will be converted
     * @param width The bitmap width
     * @param height The bitmap height
     * @param color  The font colour
     * @return The bitmap containing the text
     */
    public static Bitmap textToBitmap(String text, int width, int height, int color) {
        return textToBitmap(text, width, height, color, Typeface.SERIF);
    }

    /**
     * Renders text into a bitmap
     *
     * @param text     The text that will be converted
     * @param width    The bitmap width
     * @param height The bitmap height
     * @param color    The font colour
     * @param fontType The font type
     * @return The bitmap containing the text
     */
    public static Bitmap textToBitmap(String text, int width, int height, int color, Typeface fontType) {
        Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);

        // Font size is chosen by target width; the text is drawn at its natural size and then
        // scaled to width x height.
        if(width < 8)
            paint.setTextSize(24f);
        else if(width < 10)
            paint.setTextSize(48f);
        else
            paint.setTextSize(72f);

        paint.setColor(color);
        paint.setTextAlign(Paint.Align.LEFT);
        // The typeface is set before ascent is read, so the baseline, descent and width all come
        // from the chosen typeface's metrics.
        paint.setTypeface(fontType);
        // ascent() is negative, so its negation puts the baseline at the top edge plus the text
        // height above it.
        float baseline = -paint.ascent(); // ascent() is negative
        int textWidth = (int) (paint.measureText(text) + 0.5f); // round
        int textHeight = (int) (baseline + paint.descent() + 0.5f);
        Bitmap image = Bitmap.createBitmap(textWidth, textHeight, Bitmap.Config.ARGB_4444);
        Canvas canvas = new Canvas(image);

        canvas.drawText(text, 0, baseline, paint);

        image = Bitmap.createScaledBitmap(image, width, height, true);

        return image;
    }
}
