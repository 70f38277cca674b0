/*
 * Checks the stats screen against sessions measured through the fake band and the step minutes the
 * band reports. The first test walks the heart-rate stats through today, this month, the previous
 * month and back, and two custom ranges. It continues with a long-click delete and the steps and
 * calories charts. The second test exports two sessions from the last week as TCX and checks their
 * order and totals. The static helpers also build measured state for other tests:
 * measureAndOpenToday queues readings, records sessions with start and stop taps and opens the
 * today tab. openFromToday opens a card's full stats and returns its bar data.
 */
package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.DatePickerDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.TextView;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;
import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;

import database.HeartRateEntry;
import database.SessionEntry;

import helpers.TimeHelper;

import java.io.File;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import javax.xml.parsers.DocumentBuilderFactory;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowEnvironment;
import org.w3c.dom.Document;
import org.w3c.dom.Element;
import org.w3c.dom.NodeList;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class StatsTest {

    @Test
    public void statsShowTheMeasuredSessionAndSyncedStepsByRangeAndDeleteARow() {
        AppRun run = new AppRun();
        // The current time is truncated to a whole minute, e.g. 12:34:56.789 becomes 12:34:00.000,
        // so the activity keys fall on minute boundaries.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        int[] steps = {50, 30, 20};
        float[] hours = new float[24];
        for (int i = 0; i < steps.length; i++) {
            // Uses the three minutes before now, one to three minutes back, with 50, 30 and 20
            // steps.
            long time = minute - (i + 1) * 60000L;
            // The step count goes in as the third byte of each minute's activity record.
            run.band.activity.put(time, new byte[]{1, 20, (byte) steps[i], 70});
            Calendar at = Calendar.getInstance();
            at.setTimeInMillis(time);
            // Only minutes after the start of today add to the expected hourly totals; a run just
            // after midnight leaves the hours of yesterday's minutes at zero.
            hours[at.get(Calendar.HOUR_OF_DAY)] += time > TimeHelper.getBegginingOf(new Date()).getTime() ? steps[i] : 0;
        }
        MainActivity main = measureAndOpenHeartRateStats(run);
        SessionEntry session = SessionEntry.getAll().get(0);
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(session.start);
        RecyclerView list = main.findViewById(R.id.stats_list_view);
        assertEquals(1, list.getAdapter().getItemCount());
        // Today: a bar for each hour, the session's average in its hour.
        BarData chart = chart(main);
        assertEquals(24, chart.getXVals().size());
        // Today's bars are indexed by hour of day, so the session's start hour picks its bar,
        // which must equal the session average exactly.
        assertEquals(session.getAverageHeartRate(), value(chart, start.get(Calendar.HOUR_OF_DAY)), 0);

        shadowOf(main).clickMenuItem(R.id.action_settings);
        run.host.run(500);
        // The last-month option shows the current calendar month, with one bar per day.
        ShadowDialog.getLatestDialog().findViewById(R.id.data_range_last_month).performClick();
        run.host.run(2000);
        // This month: a bar for each day, the last one for its last day.
        chart = chart(main);
        // getActualMaximum gives the month's length, for example 30 for a 30-day month, and the
        // chart has that many labels.
        int days = start.getActualMaximum(Calendar.DAY_OF_MONTH);
        assertEquals(days, chart.getXVals().size());
        Calendar last = (Calendar) start.clone();
        last.set(Calendar.DAY_OF_MONTH, days);
        // Labels use the "E, MM-dd" pattern in the default locale, and the last one is the month's
        // last day.
        assertEquals(new SimpleDateFormat("E, MM-dd", Locale.getDefault()).format(last.getTime()), chart.getXVals().get(days - 1));
        // Day bars are zero-based, so the 1st of the month is index 0.
        assertEquals(session.getAverageHeartRate(), value(chart, start.get(Calendar.DAY_OF_MONTH) - 1), 0);

        // The month before, back to this one.
        main.findViewById(R.id.prev_data_range).performClick();
        run.host.run(2000);
        Calendar before = (Calendar) start.clone();
        before.set(Calendar.DAY_OF_MONTH, 1);
        // The day is set to the 1st before going back one month, so the length read afterwards is
        // that of the previous month.
        before.add(Calendar.MONTH, -1);
        chart = chart(main);
        assertEquals(before.getActualMaximum(Calendar.DAY_OF_MONTH), chart.getXVals().size());
        // No session falls in the previous month, so the no-data message is visible.
        assertEquals(View.VISIBLE, main.findViewById(R.id.no_data_msg).getVisibility());
        main.findViewById(R.id.next_data_range).performClick();
        run.host.run(2000);
        assertEquals(days, chart(main).getXVals().size());

        // Custom dates, yesterday to today: a bar for each day, today's the last.
        Calendar yesterday = (Calendar) start.clone();
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        showCustomRange(run, main, yesterday, start);
        chart = chart(main);
        assertEquals(2, chart.getXVals().size());
        // With two days, yesterday is index 0 and today's session lands in index 1.
        assertEquals(session.getAverageHeartRate(), value(chart, 1), 0);

        // Custom dates, today to today: the whole day, so today's session is listed.
        showCustomRange(run, main, start, start);
        assertEquals(1, list.getAdapter().getItemCount());

        // The month before is asked for and the row long-clicked before it loads empty; the
        // confirmed delete still takes the row long-clicked.
        main.findViewById(R.id.prev_data_range).performClick();
        list.findViewHolderForAdapterPosition(0).itemView.performLongClick();
        run.host.run(2000);
        // Confirms the delete started by the long click.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.host.run(2000);
        // Both the database and the list are empty afterwards.
        assertEquals(0, SessionEntry.getAll().size());
        assertEquals(0, list.getAdapter().getItemCount());

        // Steps and calories of today's synced minutes, by hour; calories are steps times 0.038828.
        BarData stepsChart = openFromToday(run, main, R.id.today_steps);
        BarData caloriesChart = openFromToday(run, main, R.id.today_calories);
        for (int hour = 0; hour < 24; hour++) {
            assertEquals(hours[hour], value(stepsChart, hour), 0);
            // Chart values are floats, so calories are compared within 0.001 of the steps times
            // the factor.
            assertEquals(hours[hour] * 0.038828, value(caloriesChart, hour), 0.001);
        }
        list = main.findViewById(R.id.stats_list_view);
        TextView newest = list.findViewHolderForAdapterPosition(0).itemView.findViewById(R.id.stats_value);
        // The newest calories row is the minute one back, which has 50 steps: 50 × 0.038828 =
        // 1.9414, shown as 1.9.
        assertEquals("1.9", newest.getText().toString());
    }

    @Test
    public void exportsTheReadingsOfTwoSessionsInAChosenRangeAsTcxInTimeOrder() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRun run = new AppRun();
        // Records two sessions, one after the other.
        MainActivity main = measureAndOpenToday(run, 2);
        openFromToday(run, main, R.id.today_heart_rate);
        shadowOf(main).clickMenuItem(R.id.export_to_tcx_i);
        run.host.run(500);
        // Picking last week in the sheet runs the export over that range.
        ShadowDialog.getLatestDialog().findViewById(R.id.data_range_last_week).performClick();
        run.host.run(2000);

        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        assertEquals(1, files.length);
        assertTrue(files[0].getName().endsWith(".tcx"));
        Document tcx = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(files[0]);
        List<HeartRateEntry> readings = new ArrayList<>();
        // Readings are gathered session by session in getAllReversed order, which is the order the
        // trackpoints are expected in.
        for (SessionEntry session : SessionEntry.getAllReversed()) {
            readings.addAll(session.items());
        }
        NodeList points = tcx.getElementsByTagName("Trackpoint");
        assertEquals(readings.size(), points.getLength());
        for (int i = 0; i < readings.size(); i++) {
            assertEquals(String.valueOf(readings.get(i).heartRate), text(points.item(i), "Value"));
        }
        String firstTime = text(points.item(0), "Time");
        // The activity Id and the lap's StartTime both equal the first trackpoint's time.
        assertEquals(firstTime, text(tcx, "Id"));
        assertEquals(firstTime, ((Element) tcx.getElementsByTagName("Lap").item(0)).getAttribute("StartTime"));
        long sum = 0;
        long max = 0;
        for (HeartRateEntry reading : readings) {
            sum += reading.heartRate;
            max = Math.max(max, reading.heartRate);
        }
        // The average uses integer division of the sum, so readings summing to 151 over 2 give 75.
        assertEquals(String.valueOf(sum / readings.size()), text(tcx.getElementsByTagName("AverageHeartRateBpm").item(0), "Value"));
        assertEquals(String.valueOf(max), text(tcx.getElementsByTagName("MaximumHeartRateBpm").item(0), "Value"));
        // Total time is the last timestamp minus the first in whole seconds, so it spans both
        // sessions and the gap between them.
        long seconds = (readings.get(readings.size() - 1).timestamp - readings.get(0).timestamp) / 1000;
        assertTrue(seconds > 0);
        assertEquals(String.valueOf(seconds), text(tcx, "TotalTimeSeconds"));
    }

    /** Starts the app, measures for a while on the heart-rate tab and opens its stats. */
    public static MainActivity measureAndOpenHeartRateStats(AppRun run) {
        MainActivity main = measureAndOpenToday(run);
        openFromToday(run, main, R.id.today_heart_rate);
        return main;
    }

    /** Starts the app, measures for a while on the heart-rate tab and opens the today tab. */
    static MainActivity measureAndOpenToday(AppRun run) {
        return measureAndOpenToday(run, 1);
    }

    /** The same with the given number of sessions, one after another. */
    static MainActivity measureAndOpenToday(AppRun run, int sessions) {
        // Before the app starts, queues 40 rising readings (60, 61, ...) for each requested
        // session.
        for (int i = 0; i < 40 * sessions; i++) {
            run.band.heartRates.add(60 + i);
        }
        MainActivity main = run.start();
        for (int i = 0; i < sessions; i++) {
            main.findViewById(R.id.start_stop_button).performClick();
            // Each session gets 30000 of host time between its start and stop taps.
            run.host.run(30000);
            main.findViewById(R.id.start_stop_button).performClick();
            run.host.run(1000);
        }
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getViewAtPosition(2).performClick();
        run.host.run(1000);
        return main;
    }

    private static BarData openFromToday(AppRun run, MainActivity main, int card) {
        // If the card is not in the view, another screen is on top, so back is pressed once to
        // return to the today tab.
        if (main.findViewById(card) == null) {
            main.onBackPressed();
            run.host.run(1000);
        }
        // The card's show-more control opens its full stats; the returned data is read from the
        // stats chart once the host has run.
        main.findViewById(card).findViewById(R.id.show_more).performClick();
        run.host.run(2000);
        return chart(main);
    }

    /** Picks the first and last day in the stats options and shows that range. */
    private static void showCustomRange(AppRun run, MainActivity main, Calendar from, Calendar to) {
        shadowOf(main).clickMenuItem(R.id.action_settings);
        run.host.run(500);
        Dialog sheet = ShadowDialog.getLatestDialog();
        pickDate(sheet.findViewById(R.id.date_from), from);
        pickDate(sheet.findViewById(R.id.date_to), to);
        sheet.findViewById(R.id.data_view_show).performClick();
        run.host.run(2000);
    }

    private static void pickDate(View field, Calendar day) {
        field.findViewById(R.id.editText).performClick();
        DatePickerDialog picker = (DatePickerDialog) ShadowDialog.getLatestDialog();
        picker.updateDate(day.get(Calendar.YEAR), day.get(Calendar.MONTH), day.get(Calendar.DAY_OF_MONTH));
        picker.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        // Idling the main looper lets the picker's callback update the field before the next pick.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private static String text(Object parent, String tag) {
        // Returns the text of the first element with the tag under a document or an element; it
        // throws if none is found.
        NodeList nodes = parent instanceof Document ? ((Document) parent).getElementsByTagName(tag)
                : ((Element) parent).getElementsByTagName(tag);
        return nodes.item(0).getTextContent();
    }

    private static BarData chart(MainActivity main) {
        return ((BarChart) main.findViewById(R.id.stats_chart)).getBarData();
    }

    private static float value(BarData chart, int index) {
        // Returns the value of the bar at the index in the first data set.
        List<BarEntry> bars = chart.getDataSets().get(0).getEntries();
        return bars.get(index).getVal();
    }
}
