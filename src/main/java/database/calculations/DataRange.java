/*
 * Base for time ranges used to group chart entries. Each subclass sets a label and the from/to
 * millisecond bounds in its constructor. Its groupResults splits entries into labelled buckets and
 * passes each bucket to addToResults, which turns it into one chart point. toString gives the
 * label, and getFormattedText gives the bounds as month-day text.
 */
package database.calculations;

import android.content.Context;

import database.SessionEntry;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.List;
import java.util.Locale;

import ui.charts.ChartEntry;
import ui.charts.GroupableChartEntry;

public abstract class DataRange {
    protected String range;
    public long from;
    public long to;
    protected Context context;

    public DataRange(Context context) {
        this.context = context;
    }

    /**
     * Falls back to an empty label when no context was given, so a range can be built without one.
     */
    protected String getString(int id) {
        return (context == null) ? "" : context.getString(id);
    }

    @Override
    public String toString() {
        return range;
    }

    public abstract int getSpan();

    public String getFormattedText() {
        SimpleDateFormat format = new SimpleDateFormat("MM-dd", Locale.getDefault());
        Date startDate = new Date();
        Date endDate = new Date();
        startDate.setTime(from);
        endDate.setTime(to);
        return format.format(startDate) + " - " + format.format(endDate);
    }


    public abstract List<ChartEntry> groupResults(List<? extends GroupableChartEntry> sessions);

    /**
     * Appends exactly one point per call, so the output keeps the order and count of buckets even
     * when a bucket is empty. An empty bucket gives the value 0.
     */
    protected void addToResults(List<ChartEntry> grouped, List<GroupableChartEntry> entries, final String label) {
        int sum = 0;
        int value = 0;
        if (entries.size() == 0) {
            final int finalValue = value;
            grouped.add(new ChartEntry() {
                @Override
                public int getValue() {
                    return finalValue;
                }

                @Override
                public String getLabel() {
                    return label;
                }
            });
        } else {
            for (GroupableChartEntry entry : entries) {
                sum += entry.getValue();
            }
            // SessionEntry buckets are averaged and all others are summed; the first entry decides
            // for the whole bucket. Integer division truncates: values 5 and 4 give 9 / 2 = 4.
            if (showAverage(entries.get(0))) {
                value = sum / entries.size();
            } else {
                value = sum;
            }
            final int finalValue = value;

            grouped.add(new ChartEntry() {
                @Override
                public int getValue() {
                    return finalValue;
                }

                @Override
                public String getLabel() {
                    return label;
                }
            });
        }
    }

    private boolean showAverage(GroupableChartEntry entry) {
        return entry instanceof  SessionEntry;
    }
}
