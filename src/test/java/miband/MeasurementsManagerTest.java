/*
 * Checks the heart-rate alarm and the zone alerts raised while a measurement runs. AppRun starts
 * the app against a simulated band, and each test turns a measurement on with the start/stop
 * button. Each measure call queues eight equal readings and runs the host for ten seconds. The
 * alarm test seeds an earlier session of four 100 bpm entries, so the average of the last five
 * counts readings from before this measurement. The averages written beside each step count every
 * batch as one entry. Results are read from vibration writes on the band, the shadow notification
 * manager and the latest alert dialog.
 */
package miband;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import database.HeartRateEntry;
import database.SessionEntry;

import helpers.PreferencesHelper;

import java.util.List;

import miband.api.MiBandUUID;
import miband.api.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowNotificationManager;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class MeasurementsManagerTest {

    @Test
    public void anAverageOfTheLastFiveEntriesAboveTheThresholdVibratesNotifiesAndWarns() {
        AppRun run = new AppRun("MI Band 2");
        MainActivity main = run.start();
        MIMHRApplication.getInstance().setHeartRateAlarmValue(100);
        MIMHRApplication.getInstance().setAlarmVibrationType(Protocol.VIBRATION_10_TIMES_WITH_LED_STRING);
        // The earlier session spans two hours to one hour ago, so its four entries, one second
        // apart, are older than anything this measurement stores.
        SessionEntry earlier = new SessionEntry(System.currentTimeMillis() - 7_200_000, System.currentTimeMillis() - 3_600_000);
        earlier.save();
        for (int i = 0; i < 4; i++) {
            new HeartRateEntry(100, earlier.start + i * 1000, earlier).save();
        }
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        main.findViewById(R.id.start_stop_button).performClick();

        // Equal to the threshold of 100 gives no alarm: the average must be strictly above it.
        measure(run, 100); // the average of the last five is 100: not above
        assertEquals(0, alarmVibrations(run));
        assertEquals(0, notifications.size());
        assertNull(ShadowAlertDialog.getLatestAlertDialog());

        measure(run, 110); // (110 + 4 * 100) / 5 = 102
        assertEquals(1, alarmVibrations(run));
        Notification alert = notifications.getAllNotifications().get(0);
        assertEquals(main.getString(R.string.warning), shadowOf(alert).getContentTitle());
        assertEquals(main.getString(R.string.heart_rate_exceeds_alarm), shadowOf(alert).getContentText());
        AlertDialog warning = ShadowAlertDialog.getLatestAlertDialog();
        assertTrue(warning.isShowing());
        assertEquals(main.getString(R.string.heart_rate_exceeds_alarm), shadowOf(warning).getMessage().toString());

        // Falling to 90 removes the notification but writes no further alarm vibration, so the
        // count stays 1.
        measure(run, 40); // (40 + 110 + 3 * 100) / 5 = 90: the alert is taken back
        assertEquals(1, alarmVibrations(run));
        assertEquals(0, notifications.size());

        // Cancelling closes the dialog without its button; the next time the threshold is passed,
        // a new dialog must be shown rather than the old one reused.
        warning.cancel(); // Back instead of the alert's button
        measure(run, 200); // (200 + 40 + 110 + 2 * 100) / 5 = 110
        assertEquals(2, alarmVibrations(run));
        AlertDialog again = ShadowAlertDialog.getLatestAlertDialog();
        assertNotSame(warning, again);
        assertTrue(again.isShowing());
    }

    @Test
    public void zoneAlertsFollowTheAgeBasedZoneAndItsSwitches() {
        // Gives every media source an info entry so that sounds played for zone alerts can be
        // prepared under Robolectric.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        AppRun run = new AppRun();
        MainActivity main = run.start();
        PreferencesHelper preferences = MIMHRApplication.getInstance().getPreferences();
        preferences.put("heart_rate_zones_enabled", true);
        preferences.put("heart_rate_zones_age", 30);
        preferences.put("heart_rate_zones_selected_zone", 2); // 60-70% of 220 - 30: 114-133
        preferences.put("heart_rate_zones_upper_limit", false);
        ShadowNotificationManager notifications = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE));
        // Vibration writes made during startup are counted first, so the checks below only see
        // writes caused by the readings.
        int vibrations = run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size();
        main.findViewById(R.id.start_stop_button).performClick();

        measure(run, 114); // the lower limit itself is inside
        measure(run, 150); // above, but the upper limit is off
        assertEquals(0, notifications.size());
        assertEquals(vibrations, run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size());

        // 113 is one below the lower limit of 114, so it gives the increase-intensity notification
        // and exactly one extra vibration.
        measure(run, 113);
        assertEquals(main.getString(R.string.increase_training_intesity),
                shadowOf(notifications.getAllNotifications().get(0)).getContentText());
        assertEquals(vibrations + 1, run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size());
    }

    /** One batch of eight equal readings from the band. */
    private static void measure(AppRun run, int heartRate) {
        for (int i = 0; i < 8; i++) {
            run.band.heartRates.add(heartRate);
        }
        // 10,000 ms lets all eight readings arrive before the next batch is queued.
        run.host.run(10_000);
    }

    /**
     * Counts only one-byte writes equal to the first character of the alarm pattern, so vibration
     * writes with other patterns are not counted.
     */
    private static int alarmVibrations(AppRun run) {
        int count = 0;
        for (byte[] vibration : run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION)) {
            if (vibration.length == 1 && vibration[0] == Protocol.VIBRATION_10_TIMES_WITH_LED_STRING.charAt(0)) {
                count++;
            }
        }
        return count;
    }
}
