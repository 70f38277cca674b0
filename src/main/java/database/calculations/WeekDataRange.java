/*
 * Range covering the week given by TimeHelper's start and end of week, grouped into seven daily
 * points. Points are labelled by weekday and month-day in the default locale, using the same
 * key-based bucketing as the month range.
 */
package database.calculations;

import android.content.Context;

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

public class WeekDataRange extends DataRange {

    public WeekDataRange(Context context) {
        super(context);
        range = getString(R.string.last_week);
        to = TimeHelper.getEndOfWeek().getTime();
        from = TimeHelper.getStartOfWeek().getTime();
    }

    @Override
    public int getSpan() {
        return 3;
    }
    @Override
    public List<ChartEntry> groupResults(List<? extends GroupableChartEntry> sessions) {
        HashMap<String, List<GroupableChartEntry>> buckets = new HashMap<>();

        SimpleDateFormat sdf = new SimpleDateFormat("E, MM-dd", Locale.getDefault());
        Calendar start = Calendar.getInstance();
        start.setTimeInMillis(from);

        // Exactly seven buckets are made starting from from. The value of to is not consulted
        // here, so the grouping always spans seven days.
        for(int i = 0 ; i < 7 ; i++) {
            Date date = start.getTime();
            String key = sdf.format(date);
            buckets.put(key, new ArrayList<GroupableChartEntry>());
            start.add(Calendar.DAY_OF_YEAR, 1);
        }

        for (GroupableChartEntry entry : sessions) {
            Date date = new Date();
            date.setTime(entry.getGroupingTimestamp());
            String key = sdf.format(date);

            // Entries dated outside those seven days have no matching key and are skipped.
            if (buckets.keySet().contains(key)) {
                buckets.get(key).add(entry);
            }
        }
        List<ChartEntry> grouped = new ArrayList<>();

        // Rewinding to from and walking the same seven days again gives the points in date order,
        // since the map keeps none.
        start.setTimeInMillis(from);
        for(int i = 0; i < 7; i++) {
            Date date = start.getTime();
            String key = sdf.format(date);
            List<GroupableChartEntry> entries = buckets.get(key);
            addToResults(grouped, entries, key);
            start.add(Calendar.DAY_OF_YEAR, 1);
        }

        return grouped;
    }
}
