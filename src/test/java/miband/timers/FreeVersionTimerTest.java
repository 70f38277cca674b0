/*
 * Checks that a heart-rate measurement started from the main screen stops on its own at the
 * ten-minute mark. The test drives the app and band set up by AppRun and advances the simulated
 * phone clock in steps. Just before the mark it checks the status label, and just after it checks
 * the label, the last command written to the heart-rate characteristic, and the single
 * notification posted.
 */
package miband.timers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.os.SystemClock;
import android.widget.TextView;

import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.util.List;

import miband.api.MiBandUUID;
import miband.api.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class FreeVersionTimerTest {

    @Test
    public void aFreeUsersMeasurementStopsAfterTenMinutesWithANotification() {
        AppRun run = new AppRun();
        MainActivity main = run.start();
        // Queues 620 readings of 80 bpm so the band has heart rates to report for the whole run.
        for (int i = 0; i < 620; i++) {
            run.band.heartRates.add(80);
        }
        main.findViewById(R.id.start_stop_button).performClick();
        TextView status = main.findViewById(R.id.status_label);
        long started = SystemClock.elapsedRealtime();
        // The loop ends only because host.run advances SystemClock.elapsedRealtime. With 10 s
        // steps it exits at 590 s, ten seconds before the limit, while the measurement should
        // still be running.
        while (SystemClock.elapsedRealtime() - started < 590_000) {
            run.host.run(10_000);
        }
        assertEquals(main.getString(R.string.touch_to_stop_measuring), status.getText().toString());

        // Twenty more seconds move the clock to about 610 s, past the 600 s limit.
        run.host.run(20_000);
        assertEquals(main.getString(R.string.touch_to_measure), status.getText().toString());
        List<byte[]> commands = run.band.written(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID);
        // The measurement must end with the stop command, so it has to be the last write on the
        // heart-rate characteristic.
        assertArrayEquals(Protocol.CONTINOUS_HEART_RATE_SCAN_STOP, commands.get(commands.size() - 1));
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        // Exactly one notification, so the stop posts it once and no earlier notification was
        // shown.
        assertEquals(1, shown.size());
        assertEquals("Free measure finished", shadowOf(shown.get(0)).getContentTitle());
    }
}
