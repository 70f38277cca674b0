/*
 * Checks how day and month ranges group stored data into chart bars. Every day of a month with a
 * clock change must get its own bar, and an hour's bar must average heart rate across sessions and
 * sum steps. minute builds a step record stamped in seconds, and session saves a one-minute
 * session with its heart-rate entries.
 */
package database.calculations;

import static org.junit.Assert.assertEquals;

import database.HeartRateEntry;
import database.MiBandActivityData;
import database.SessionEntry;

import helpers.TimeHelper;

import java.util.Arrays;
import java.util.Calendar;
import java.util.List;
import java.util.TimeZone;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import ui.charts.ChartEntry;

@RunWith(RobolectricTestRunner.class)
public class DataRangeTest {

    @Test
    public void aMonthWithAClockChangeHasABarForEachOfItsDays() {
        TimeZone zone = TimeZone.getDefault();
        // The default time zone is JVM-wide, so it is switched to a zone with clock changes in
        // March and October and restored in finally.
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        try {
            for (int month : new int[]{Calendar.MARCH, Calendar.OCTOBER}) {
                Calendar first = Calendar.getInstance();
                first.clear();
                first.set(2026, month, 1);
                MonthDataRange range = new MonthDataRange(RuntimeEnvironment.getApplication());
                range.from = first.getTimeInMillis();
                range.to = TimeHelper.getEndOfMonth(range.from).getTime();
                // One hour before the month's end falls on its last day, bar index 30. The second
                // record, at to + 1, lies just past the month and must not add to that bar, which
                // stays at 40.
                long lastEvening = range.to - 3600000;
                List<ChartEntry> bars = range.groupResults(Arrays.asList(minute(lastEvening, 40), minute(range.to + 1, 7)));
                assertEquals(31, bars.size());
                assertEquals(month == Calendar.MARCH ? "Tue, 03-31" : "Sat, 10-31", bars.get(30).getLabel());
                assertEquals(40, bars.get(30).getValue());
            }
        } finally {
            TimeZone.setDefault(zone);
        }
    }

    @Test
    public void sessionsInAnHourAreAveragedAndMinutesAdded() {
        DayDataRange day = new DayDataRange(RuntimeEnvironment.getApplication());
        long ten = day.from + 10 * 3600000L;
        List<ChartEntry> heartRate = day.groupResults(Arrays.asList(session(ten, 60, 62), session(ten + 60000, 80)));
        assertEquals("10:00", heartRate.get(10).getLabel());
        // 70 is not the plain mean of the three readings, which would be (60 + 62 + 80) / 3 ≈ 67.
        assertEquals(70, heartRate.get(10).getValue());
        List<ChartEntry> steps = day.groupResults(Arrays.asList(minute(ten, 10), minute(ten + 60000, 25)));
        assertEquals(35, steps.get(10).getValue());
        // Both step records fall in hour 10, so the bar for hour 11 stays at 0.
        assertEquals(0, steps.get(11).getValue());
    }

    private static MiBandActivityData minute(long time, int steps) {
        MiBandActivityData data = new MiBandActivityData();
        data.setTimestamp((int) (time / 1000));
        data.setSteps(steps);
        return data;
    }

    private static SessionEntry session(long start, int... heartRates) {
        SessionEntry session = new SessionEntry(start, start + 60000);
        session.save();
        for (int heartRate : heartRates) {
            new HeartRateEntry(heartRate, start, session).save();
        }
        return session;
    }
}
