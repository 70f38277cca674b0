/*
 * Range covering the month given by TimeHelper's start and end of month, with entries grouped into
 * one point per calendar day. Each day is identified by a weekday and month-day key in the default
 * locale, and that key is also the point's label.
 */
package database.calculations;

import android.content.Context;
import android.util.Log;

import com.elmebex.mimhr.R;

import helpers.TimeHelper;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;

import ui.charts.ChartEntry;
import ui.charts.GroupableChartEntry;

public class MonthDataRange extends DataRange {

    public MonthDataRange(Context context) {
        super(context);
        range = getString(R.string.last_month);
        to = TimeHelper.getEndOfMonth().getTime();
        from = TimeHelper.getStartOfMonth().getTime();
        Log.d("LAST MONTH", to + " " + from);
    }

    @Override
    public int getSpan() {
        return 2;
    }

    @Override
    public List<ChartEntry> groupResults(List<? extends GroupableChartEntry> sessions) {
        HashMap<String, List<GroupableChartEntry>> buckets = new HashMap<>();

        // Keys carry weekday, month and day but no year, for example "Tue, 03-05".
        SimpleDateFormat sdf = new SimpleDateFormat("E, MM-dd", Locale.getDefault());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(from);

        // A bucket for each day from the day of from to the day of to, the range's last moment.
        while (start.getTimeInMillis() <= to) {
            Date date = start.getTime();
            String key = sdf.format(date);
            buckets.put(key, new ArrayList<GroupableChartEntry>());
            // Calendar.add moves across month and year ends, so the day-by-day walk stays correct
            // at boundaries.
            start.add(Calendar.DAY_OF_YEAR, 1);
        }

        for (GroupableChartEntry entry : sessions) {
            Date date = new Date();
            date.setTime(entry.getGroupingTimestamp());
            String key = sdf.format(date);

            // Entries whose day has no bucket, meaning outside from to to, are dropped.
            if (buckets.keySet().contains(key)) {
                buckets.get(key).add(entry);
            }
        }
        List<ChartEntry> grouped = new ArrayList<>();

        // The walk is repeated because HashMap keeps no order. Repeating it gives the points in
        // date order, one per bucket.
        start.setTimeInMillis(from);
        while (start.getTimeInMillis() <= to) {
            Date date = start.getTime();
            String key = sdf.format(date);
            List<GroupableChartEntry> entries = buckets.get(key);
            addToResults(grouped, entries, key);
            start.add(Calendar.DAY_OF_YEAR, 1);
        }

        return grouped;
    }
}
