package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import database.SessionEntry;

import java.text.SimpleDateFormat;
import helpers.TimeHelper;

import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Test
    public void statsShowTheMeasuredSessionAndSyncedStepsByRangeAndDeleteARow() {
        AppRun run = new AppRun();
        for (int i = 0; i < 40; i++) {
            run.band.heartRates.add(60 + i);
        }
        long minute = System.currentTimeMillis() / 60000 * 60000;
        int[] steps = {50, 30, 20};
        float[] hours = new float[24];
        for (int i = 0; i < steps.length; i++) {
            long time = minute - (i + 1) * 60000L;
            run.band.activity.put(time, new byte[]{1, 20, (byte) steps[i], 70});
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(time);
            hours[at.get(Calendar.HOUR_OF_DAY)] += time > TimeHelper.getBegginingOf(new Date()).getTime() ? steps[i] : 0;
        }
        MainActivity main = run.start();
        main.findViewById(R.id.start_stop_button).performClick();
        run.host.run(30000);
        main.findViewById(R.id.start_stop_button).performClick();
        run.host.run(1000);
        SessionEntry session = SessionEntry.getAll().get(0);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(session.start);

        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getViewAtPosition(2).performClick();
        run.host.run(1000);
        main.findViewById(R.id.today_heart_rate).findViewById(R.id.show_more).performClick();
        run.host.run(2000);
        RecyclerView list = main.findViewById(R.id.stats_list_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // Today: a bar for each hour, the session's average in its hour.
        BarData chart = ((BarChart) main.findViewById(R.id.stats_chart)).getBarData();
        assertEquals(24, chart.getXVals().size());
        assertEquals(session.getAverageHeartRate(), value(chart, start.get(Calendar.HOUR_OF_DAY)), 0);

        shadowOf(main).clickMenuItem(R.id.action_settings);
        run.host.run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.data_range_last_month).performClick();
        run.host.run(2000);
        // This month: a bar for each day, the last one for its last day.
        chart = ((BarChart) main.findViewById(R.id.stats_chart)).getBarData();
        int days = start.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(days, chart.getXVals().size());
        Calendar last = (Calendar) start.clone();
        last.set(Calendar.DAY_OF_MONTH, days);
        assertEquals(new SimpleDateFormat("E, MM-dd", Locale.getDefault()).format(last.getTime()), chart.getXVals().get(days - 1));
        assertEquals(session.getAverageHeartRate(), value(chart, start.get(Calendar.DAY_OF_MONTH) - 1), 0);

        // The month before, back to this one.
        main.findViewById(R.id.prev_data_range).performClick();
        run.host.run(2000);
        Calendar before = (Calendar) start.clone();
        before.set(Calendar.DAY_OF_MONTH, 1);
        before.add(Calendar.MONTH, -1);
        chart = ((BarChart) main.findViewById(R.id.stats_chart)).getBarData();
        assertEquals(before.getActualMaximum(Calendar.DAY_OF_MONTH), chart.getXVals().size());
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data_msg).getVisibility());
        main.findViewById(R.id.next_data_range).performClick();
        run.host.run(2000);
        assertEquals(days, ((BarChart) main.findViewById(R.id.stats_chart)).getBarData().getXVals().size());

        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.host.run(2000);
        assertEquals(0, SessionEntry.getAll().size());
        assertEquals(0, list.getAdapter().getItemCount());

        // Steps and calories of today's synced minutes, by hour; calories are steps times 0.038828.
        main.onBackPressed();
        run.host.run(1000);
        main.findViewById(R.id.today_steps).findViewById(R.id.show_more).performClick();
        run.host.run(2000);
        chart = ((BarChart) main.findViewById(R.id.stats_chart)).getBarData();
        for (int hour = 0; hour < 24; hour++) {
            assertEquals(hours[hour], value(chart, hour), 0);
        }
        main.onBackPressed();
        run.host.run(1000);
        main.findViewById(R.id.today_calories).findViewById(R.id.show_more).performClick();
        run.host.run(2000);
        chart = ((BarChart) main.findViewById(R.id.stats_chart)).getBarData();
        for (int hour = 0; hour < 24; hour++) {
            assertEquals(hours[hour] * 0.038828, value(chart, hour), 0.001);
        }
        list = main.findViewById(R.id.stats_list_view);
        TextView newest = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.stats_value);
        assertEquals("1.9", newest.getText().toString());
    }

    private static float value(BarData chart, int index) {
        List<BarEntry> bars = chart.getDataSets().get(0).getEntries();
        return bars.get(index).getVal();
    }
}
