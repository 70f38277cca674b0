/*
 * Holds one detected sleep: the fall-asleep and wake-up records that bound it and its light or
 * deep periods. It renders them as readable text using the default date format.
 */
package telbetor;

import database.MiBandActivityData;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.List;

public class SleepAnalysis {
    MiBandActivityData sleepStart;
    MiBandActivityData sleepEnd;
    List<SleepPeriod> sleepPeriods = new ArrayList<>();

    @Override
    public String toString() {
        // A null sleepStart or sleepEnd makes this throw; SleepAnalysisFactory sets both before it
        // returns an analysis.
        SimpleDateFormat format = new SimpleDateFormat();
        String desc = "Sleep started at: " + format.format(sleepStart.getDate()) + " and finished at: "
                + format.format(sleepEnd.getDate()) + "\n\n";
        for (SleepPeriod period : sleepPeriods) {
            desc += period.getSleepType().toString() + " sleep from " + format.format(period.getStartDate())
                + " to " + format.format(period.getEndDate()) + "\n";
        }
        return desc;
    }
}
