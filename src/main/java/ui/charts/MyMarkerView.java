/*
 * Chart marker that shows the touched entry's value as a whole number, shifted left by half its
 * width and up by its full height so it sits centred above the point.
 */
package ui.charts;

import android.content.Context;
import android.widget.TextView;

import com.github.mikephil.charting.components.MarkerView;
import com.github.mikephil.charting.data.Entry;
import com.github.mikephil.charting.highlight.Highlight;
import com.elmebex.mimhr.R;

/**
 * Marker shown over a touched chart entry: its value, rounded, centred above the entry.
 */
public class MyMarkerView extends MarkerView {
    private TextView tvContent;

    public MyMarkerView(Context context, int layoutResource) {
        super(context, layoutResource);
        tvContent = (TextView) findViewById(R.id.tvContent);
    }

    @Override
    public void refreshContent(Entry e, Highlight highlight) {
        // Math.round on the float value gives an int, so 72.6 shows as 73.
        tvContent.setText(String.valueOf(Math.round(e.getVal())));
    }

    @Override
    public int getXOffset(float xpos) {
        return -(getWidth() / 2);
    }

    @Override
    public int getYOffset(float ypos) {
        return -getHeight();
    }
}
