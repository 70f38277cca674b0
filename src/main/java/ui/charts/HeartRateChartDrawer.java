/*
 * Bar chart drawer that colours bars with heart_rate_active and keeps the default 0–220 left axis;
 * SessionDetailsChartDrawer reuses it for its bar series.
 */
package ui.charts;

import android.content.Context;

import com.elmebex.mimhr.R;

public class HeartRateChartDrawer extends BarChartDrawer {
    public HeartRateChartDrawer(Context context) {
        super(context);
    }

    @Override
    protected int getBarColor() {
        return context.getResources().getColor(R.color.heart_rate_active);
    }
}
