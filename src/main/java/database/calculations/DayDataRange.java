/*
 * Range covering the current day, from its beginning to its end as TimeHelper computes them, with
 * entries grouped into 24 hourly points. getFormattedText names the day as today, yesterday, or a
 * weekday with its date.
 */
package database.calculations;

import android.annotation.SuppressLint;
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

public class DayDataRange extends DataRange {

    public DayDataRange(Context context) {
        super(context);
        range = getString(R.string.day);
        to = TimeHelper.getEndOf(new Date()).getTime();
        from = TimeHelper.getBegginingOf(new Date()).getTime();
    }

    @Override
    public int getSpan() {
        return 6;
    }

    @Override
    public String getFormattedText() {
        // Compares both day of year and year, so a range on the same day last year is not called
        // today.
        Calendar today = Calendar.getInstance();
        Calendar current = Calendar.getInstance();
        current.setTimeInMillis(from);
        Calendar yesterday = Calendar.getInstance();
        // Calendar.add crosses year ends: on Jan 1 it gives Dec 31 of the previous year, which
        // then matches both the day and year checks below.
        yesterday.add(Calendar.DAY_OF_YEAR, -1);
        yesterday.get(Calendar.DAY_OF_YEAR);
        if (current.get(Calendar.DAY_OF_YEAR) == today.get(Calendar.DAY_OF_YEAR)
                && current.get(Calendar.YEAR) == today.get(Calendar.YEAR)) {
            // Unlike getString, these lookups need a non-null context.
            return context.getString(R.string.today);
        } else if(current.get(Calendar.DAY_OF_YEAR) == yesterday.get(Calendar.DAY_OF_YEAR)
                && current.get(Calendar.YEAR) == yesterday.get(Calendar.YEAR)) {
            return context.getString(R.string.yesterday);
        } else {
            SimpleDateFormat format = new SimpleDateFormat("E, MM-dd", Locale.getDefault());
            Date endDate = new Date();
            endDate.setTime(to);
            return format.format(endDate);
        }
    }

    @SuppressLint("DefaultLocale")
    @Override
    public List<ChartEntry> groupResults(List<? extends GroupableChartEntry> sessions) {
        // Buckets are keyed by the hour as a string, "0" to "23", so every hour has a list before
        // any entry is sorted in.
        HashMap<String, List<GroupableChartEntry>> buckets = new HashMap<>();

        for (int i = 0; i < 24; i++) {
            buckets.put(String.valueOf(i), new ArrayList<GroupableChartEntry>());
        }
        for (GroupableChartEntry entry : sessions) {
            Calendar cal = Calendar.getInstance();
            cal.setTimeInMillis(entry.getGroupingTimestamp());
            // HOUR_OF_DAY is 0 to 23 in the default time zone, so every lookup finds a bucket;
            // entries are placed by hour alone, whatever their date.
            String hourOfDay = String.valueOf(cal.get(Calendar.HOUR_OF_DAY));
            buckets.get(hourOfDay).add(entry);
        }
        List<ChartEntry> grouped = new ArrayList<>();
            for (int i = 0; i < 24; i++) {
                // Labels are zero-padded hours, so hour 7 gives "07:00". The loop yields 24 points
                // in hour order, including empty hours.
                String label = String.format("%02d:00", i);
                List<GroupableChartEntry> entries = buckets.get(String.valueOf(i));
                addToResults(grouped, entries, label);
            }
        return grouped;
    }
}
