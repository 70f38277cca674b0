/*
 * Bar chart drawer for calories that draws bars in orange_cadence, keeps the 0 minimum and drops
 * the fixed maximum.
 */
package ui.charts;

import android.content.Context;

import com.github.mikephil.charting.components.YAxis;
import com.elmebex.mimhr.R;

public class CaloriesChartDrawer extends BarChartDrawer {
    public CaloriesChartDrawer(Context context) {
        super(context);
    }

    @Override
    protected int getBarColor() {
        return context.getResources().getColor(R.color.orange_cadence);
    }

    /**
     * Empty so the left axis scales to the data instead of clipping at 220.
     */
    @Override
    protected void setMax(YAxis yAxis) {
    }
}
