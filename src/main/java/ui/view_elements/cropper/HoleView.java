package ui.view_elements.cropper;

import android.content.Context;
import android.graphics.Canvas;
import android.util.AttributeSet;
import android.view.View;

/**
 * Overlay that lets its HoleDrawer paint over the whole view. It takes no touches, so they reach
 * the ImageCropper beneath it.
 */
public class HoleView extends View {

    private HoleDrawer drawer;

    public HoleView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setDrawer(HoleDrawer drawer) {
        this.drawer = drawer;
        invalidate();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        drawer.draw(canvas, 0, 0, getWidth(), getHeight());
    }
}
