/*
 * Checks the band's smart wake-up alarm, with the clock fixed by the AppAlarms rule at ten in the
 * morning, so an alarm at 10:10 lies within half an hour. The first test goes through the UI. It
 * seeds thirty minutes of band activity, saves alarm 1 at 10:10 with smart wake-up on, and follows
 * the alarms-characteristic writes as the alarm is moved earlier and later put back by the cleanup
 * alarm. The other two tests drive SmartAlarmReceiver directly. movedAfter replaces the stored
 * activity, broadcasts the analyze request and reports whether alarm 1 became a shadow.
 */
package miband.smart_alarm;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import activeandroid.query.Delete;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.preference.PreferenceManager;
import android.view.ViewGroup;
import android.widget.TimePicker;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import database.MiBandActivityData;
import database.MiBandAlarm;
import database.MiBandAlarmsManager;

import java.util.List;

import miband.api.MiBandUUID;

import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TestRule;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppAlarms;
import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class SmartAlarmTest {

    @Rule
    public final TestRule tenInTheMorning = AppAlarms.atTenInTheMorning();

    @Test
    public void aSmartAlarmRingsEarlierInLightSleepAndIsRestoredAfterwards() {
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppConfig.IS_PREMIUM, true).apply();
        AppRun run = new AppRun();
        // The last half hour on the band: the wearer moved, then lay still for the last minutes.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        for (int i = 1; i <= 30; i++) {
            // The second byte is 30 for minutes more than five back and 0 for the last five.
            run.band.activity.put(minute - i * 60000L, new byte[]{9, (byte) (i > 5 ? 30 : 0), 0, 60});
        }
        MainActivity main = run.start();
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).getViewAtPosition(0).performClick();
        run.host.run(1000);
        ((ViewGroup) main.findViewById(R.id.alarms_container)).getChildAt(0).performClick();
        run.host.run(1000);
        Activity details = run.host.currentActivity();
        ((TimePicker) details.findViewById(R.id.timePicker)).setCurrentHour(10);
        ((TimePicker) details.findViewById(R.id.timePicker)).setCurrentMinute(10);
        details.findViewById(R.id.smartAlarmSwitch).performClick();
        // Writes made so far are counted, so get(writes) below is the write caused by saving.
        int writes = run.band.written(MiBandUUID.CHARACTERISTICS_ALARMS_MIBAND2).size();
        shadowOf(details).clickMenuItem(R.id.save_alarm);
        run.host.run(1000);
        assertArrayEquals(new byte[]{2, (byte) 0x81, 10, 10, (byte) 0x80}, run.band.written(MiBandUUID.CHARACTERISTICS_ALARMS_MIBAND2).get(writes));

        // Within half an hour of the alarm the check comes at once: it syncs the band's activity
        // and moves the alarm to the next minute.
        run.host.run(15000);
        byte[] moved = lastAlarm(run);
        assertEquals((byte) 0x81, moved[1]);
        // Bytes 2 and 3 are compared as hour * 60 + minute, so the moved alarm must fall before
        // 10:10.
        assertTrue(moved[2] * 60 + moved[3] < 10 * 60 + 10);

        // Two minutes after the alarm's own time it is back on the band as set.
        writes = run.band.written(MiBandUUID.CHARACTERISTICS_ALARMS_MIBAND2).size();
        // Firing the cleanup request must write the alarm back with the same bytes it was saved
        // with.
        AppAlarms.fire(SmartAlarmReceiver.class, SmartAlarmReceiver.CLEANUP_REQUEST);
        run.host.run(500);
        assertArrayEquals(new byte[]{2, (byte) 0x81, 10, 10, (byte) 0x80},
                run.band.written(MiBandUUID.CHARACTERISTICS_ALARMS_MIBAND2).get(writes));
    }

    @Test
    public void theAlarmMovesOnlyAfterMovementAndThenTwoStillMinutes() {
        Context app = RuntimeEnvironment.getApplication();
        MiBandAlarm alarm = new MiBandAlarm("1,true,false,0,10,20");
        MiBandAlarmsManager.saveAlarm(app, alarm);
        // With smart wake-up off, even the pattern that moves it later leaves the alarm alone.
        assertFalse(movedAfter(app, 30, 30, 30, 0, 0));
        alarm.setSmartWakeup(true);
        MiBandAlarmsManager.saveAlarm(app, alarm);
        // With it on, two moving minutes, no movement at all, or movement among the still minutes
        // move nothing; three moving minutes and then two still ones do.
        assertFalse(movedAfter(app, 30, 30, 0, 0));
        assertFalse(movedAfter(app, 0, 0, 0, 0, 0, 0));
        assertFalse(movedAfter(app, 30, 30, 0, 30, 0));
        assertTrue(movedAfter(app, 30, 30, 30, 0, 0));
    }

    @Test
    public void twoAlarmsMovedTogetherAreEachRestoredByTheirOwnCleanup() {
        Context app = RuntimeEnvironment.getApplication();
        MiBandAlarmsManager.saveAlarm(app, new MiBandAlarm("1,true,true,0,10,20"));
        MiBandAlarmsManager.saveAlarm(app, new MiBandAlarm("2,true,true,0,10,25"));
        assertTrue(movedAfter(app, 30, 30, 30, 0, 0));
        // The same analysis moves alarm 2 as well.
        assertTrue(MiBandAlarmsManager.getAlarm(2).isShadow());
        // Fires the cleanup and idles the main looper after each firing so the receiver runs,
        // repeating until none is scheduled; each alarm must be restored by its own cleanup.
        while (AppAlarms.scheduled(SmartAlarmReceiver.class, SmartAlarmReceiver.CLEANUP_REQUEST) != null) {
            AppAlarms.fire(SmartAlarmReceiver.class, SmartAlarmReceiver.CLEANUP_REQUEST);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertFalse(MiBandAlarmsManager.getAlarm(1).isShadow());
        assertFalse(MiBandAlarmsManager.getAlarm(2).isShadow());
    }

    /** The activity of the last minutes, oldest first, is analysed as after a sync. */
    private static boolean movedAfter(Context app, int... intensities) {
        new Delete().from(MiBandActivityData.class).execute();
        // Here the minute is in seconds, because the stored timestamps are int seconds; entry i is
        // (length - i) minutes back, so the first intensity is the oldest.
        long minute = System.currentTimeMillis() / 60000 * 60;
        for (int i = 0; i < intensities.length; i++) {
            MiBandActivityData data = new MiBandActivityData();
            data.setRawIntensity(intensities[i]);
            data.setTimestamp((int) (minute - (intensities.length - i) * 60));
            data.save();
        }
        app.sendBroadcast(new Intent(app, SmartAlarmReceiver.class).setAction(SmartAlarmReceiver.ANALYZE_REQUEST));
        // Idling the main looper delivers the broadcast, so the receiver has run before alarm 1 is
        // read.
        shadowOf(Looper.getMainLooper()).idle();
        return MiBandAlarmsManager.getAlarm(1).isShadow();
    }

    private static byte[] lastAlarm(AppRun run) {
        List<byte[]> alarms = run.band.written(MiBandUUID.CHARACTERISTICS_ALARMS_MIBAND2);
        // Searches backwards for the latest write whose second byte, with its top bit masked off,
        // is 1. Without such a write, get throws once the index falls below zero.
        for (int i = alarms.size() - 1; ; i--) {
            if ((alarms.get(i)[1] & 0x7f) == 1) {
                return alarms.get(i);
            }
        }
    }
}
