/*
 * Bar chart drawer for steps that uses the accent colour, keeps a fixed 0 minimum and has no fixed
 * maximum, so the axis grows with the counts.
 */
package ui.charts;

import android.content.Context;

import com.github.mikephil.charting.components.YAxis;
import com.elmebex.mimhr.R;

public class StepsChartDrawer extends BarChartDrawer {
    public StepsChartDrawer(Context context) {
        super(context);
    }

    @Override
    protected int getBarColor() {
        return context.getResources().getColor(R.color.colorAccent);
    }

    @Override
    protected void setMin(YAxis yAxis) {
        yAxis.setAxisMinValue(0);
    }

    /**
     * Left empty, because the inherited 220 maximum would clip step counts above 220.
     */
    @Override
    protected void setMax(YAxis yAxis) {

    }
}
