/*
 * Checks MiBandAlarm while the AppAlarms rule puts the clock at ten in the morning. It covers the
 * byte layouts sent to different band models, the time shifted by the smart alarm surviving a
 * round trip through toPreferences, the next ring time over chosen weekdays, and the repetition
 * text. Alarms are built from a comma-separated string, and the expected bytes show its fields as
 * index, enabled, smart wake-up, repetition, hour and minute in that order.
 */
package database;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import android.content.Context;

import com.elmebex.mimhr.R;

import helpers.TimeHelper;

import java.util.Arrays;
import java.util.Calendar;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppAlarms;

@RunWith(RobolectricTestRunner.class)
public class MiBandAlarmTest {

    @Rule
    public final TestRule tenInTheMorning = AppAlarms.atTenInTheMorning();

    @Test
    public void eachBandModelGetsTheAlarmInItsOwnBytes() {
        MiBandAlarm alarm = new MiBandAlarm("2,true,true,0,6,45");
        // Mi Band 2 and 4: the index with the enabled bit, hour, minute, 0x80 for a single alarm.
        assertArrayEquals(new byte[]{2, (byte) 0x82, 6, 45, (byte) 0x80}, alarm.getDataForMiBand2());
        // Mi Band 1: index, enabled, the date and time it rings (6:45 has passed: tomorrow), smart
        // wake-up window and days.
        Calendar tomorrow = Calendar.getInstance();
        tomorrow.add(Calendar.DATE, 1);
        byte[] band1 = alarm.getDataForMiBand1();
        assertArrayEquals(new byte[]{4, 2, 1, (byte) (tomorrow.get(Calendar.YEAR) - 2000),
                (byte) tomorrow.get(Calendar.MONTH), (byte) tomorrow.get(Calendar.DAY_OF_MONTH), 6, 45},
                Arrays.copyOf(band1, 8));
        assertArrayEquals(new byte[]{30, 0}, Arrays.copyOfRange(band1, 9, 11));

        alarm.setEnabled(false);
        alarm.setSmartWakeup(false);
        // Days Monday to Sunday map to bits 0 to 6, so Monday, Friday and Sunday give 1 + 16 + 64
        // = 81 = 0x51.
        alarm.setRepetition(true, false, false, false, true, false, true);
        // With the 0x80 enabled bit dropped, the first byte is the bare index 2, and the
        // repetition byte replaces the single-alarm 0x80.
        assertArrayEquals(new byte[]{2, 2, 6, 45, 0x51}, alarm.getDataForMiBand2());
        band1 = alarm.getDataForMiBand1();
        assertArrayEquals(new byte[]{0, 0, 0x51}, new byte[]{band1[2], band1[9], band1[10]});

        // Moved by the smart alarm, the band gets the new time; kept through storage.
        Calendar earlier = Calendar.getInstance();
        earlier.set(Calendar.HOUR_OF_DAY, 6);
        earlier.set(Calendar.MINUTE, 20);
        alarm.setShadowTime(earlier);
        alarm.setShadow(true);
        assertArrayEquals(new byte[]{2, 2, 6, 20, 0x51}, new MiBandAlarm(alarm.toPreferences()).getDataForMiBand2());
    }

    @Test
    public void anAlarmRingsOnItsNextChosenDay() {
        Context context = RuntimeEnvironment.getApplication();
        // today is a day number from 1 to 7, and bit today - 1 marks that day in the repetition
        // mask.
        int today = TimeHelper.translateDayOfWeek(Calendar.getInstance().get(Calendar.DAY_OF_WEEK));
        MiBandAlarm alarm = new MiBandAlarm("1,true,false,0,9,0");
        // Today (passed at 9:00) and the day after tomorrow.
        alarm.setRepetition(1 << (today - 1) | 1 << ((today + 1) % 7));
        // min and max give the ascending order the list must have when the pair wraps the week:
        // today = 7 yields days 7 and 2, expected as [2, 7].
        assertEquals(Arrays.asList(Math.min(today, (today + 1) % 7 + 1), Math.max(today, (today + 1) % 7 + 1)),
                alarm.getRepeatingDays());
        assertRings(2, 9, alarm);
        alarm.setHour(11);
        assertRings(0, 11, alarm);
        // Only yesterday's weekday: in six days.
        alarm.setRepetition(1 << ((today + 5) % 7));
        // Bit (today + 5) % 7 is day today + 6 wrapped, which is the weekday before today; with
        // today = 3 it is day 2, six days ahead.
        assertRings(6, 11, alarm);

        alarm.setRepetition(true, false, false, false, true, false, true);
        assertEquals(context.getString(R.string.monday) + ", " + context.getString(R.string.friday) + ", "
                + context.getString(R.string.sunday), alarm.getRepetitionDesc(context));
        alarm.setRepetition(MiBandAlarm.ALARM_ONCE);
        assertEquals(context.getString(R.string.once), alarm.getRepetitionDesc(context));
    }

    private static void assertRings(int inDays, int hour, MiBandAlarm alarm) {
        Calendar expected = Calendar.getInstance();
        expected.add(Calendar.DATE, inDays);
        Calendar next = alarm.getNextAlarmTime();
        assertEquals(expected.get(Calendar.DAY_OF_YEAR), next.get(Calendar.DAY_OF_YEAR));
        assertEquals(hour, next.get(Calendar.HOUR_OF_DAY));
    }
}
