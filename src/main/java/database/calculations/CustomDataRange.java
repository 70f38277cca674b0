/*
 * Describes a caller-chosen date range. The month constructor runs first, then its label, from and
 * to are replaced, so the inherited daily grouping and span apply to the given span.
 */
package database.calculations;

import android.content.Context;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Locale;

public class CustomDataRange extends MonthDataRange {

    public CustomDataRange(long from, long to, Context context) {
        super(context);
        Calendar fromC = Calendar.getInstance();
        fromC.setTimeInMillis(from);
        Calendar toC = Calendar.getInstance();
        toC.setTimeInMillis(to);

        // Labels use month-day only, in US digits: Mar 5 to Apr 2 gives "03-05 to 04-02", with the
        // year dropped.
        SimpleDateFormat sdf = new SimpleDateFormat("MM-dd", Locale.US);
        String startDate = sdf.format(fromC.getTime());
        String endDate = sdf.format(toC.getTime());
        this.range = "" + startDate + " to " + endDate;
        this.from = from;
        this.to = to;
    }
}
