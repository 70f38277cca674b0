/*
 * Abstract base for painters that draw onto a Canvas within a given rectangle, using a background
 * color and rectangle width shared with subclasses.
 */
package ui.view_elements.cropper;

import android.graphics.Canvas;

public abstract class HoleDrawer {

    public HoleDrawer (int backgroundColor, int rectangleWidth) {
        mBackgroundColor = backgroundColor;
        mRectangleWidth = rectangleWidth;
    }

    abstract void draw(Canvas canvas, int x, int y, int width, int height);

    protected int mBackgroundColor;

    protected int mRectangleWidth;

}
