package helpers;

import android.content.Context;
import android.util.DisplayMetrics;

public class GraphicsHelper {
    /**
     * Scales by the screen density, e.g. 8 dp is 16 px on a 320 dpi screen.
     */
    public static float convertDpToPixel(float dp, Context context) {
        DisplayMetrics metrics = context.getResources().getDisplayMetrics();
        return dp * metrics.densityDpi / DisplayMetrics.DENSITY_DEFAULT;
    }
}
