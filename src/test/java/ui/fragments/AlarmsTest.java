/*
 * Edits the first alarm on the alarms tab of a fresh app as a free user and checks what reaches
 * the band. On the details screen it sets 06:45 and two weekdays, and the smart wake-up switch
 * refuses to stay on. Saving returns to the main screen, where the row shows the new time and the
 * band's alarms characteristic receives the alarm. Toggling the row's enabled switch sends the
 * alarm again. Tapping the grey overlay of a covered alarm opens an alert with the premium
 * description.
 */
package ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Checkable;
import android.widget.TextView;
import android.widget.TimePicker;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.util.List;

import miband.api.MiBandUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;
import ui.activities.AlarmDetailsActivity;

@RunWith(RobolectricTestRunner.class)
public class AlarmsTest {

    @Test
    public void anAlarmEditedOnTheAlarmsTabReachesTheBand() {
        AppRun run = new AppRun();
        MainActivity main = run.start();
        AHBottomNavigation tabs = main.findViewById(R.id.bottom_navigation);
        // Position 0 of the bottom navigation is the alarms tab here, and its container is
        // expected to hold three alarm rows.
        tabs.getViewAtPosition(0).performClick();
        run.host.run(1000);
        ViewGroup alarms = main.findViewById(R.id.alarms_container);
        assertEquals(3, alarms.getChildCount());
        // Alarms 2 and 3 are covered for a free user.
        assertEquals(View.GONE, alarms.getChildAt(0).findViewById(R.id.grayOverlay).getVisibility());
        assertEquals(View.VISIBLE, alarms.getChildAt(2).findViewById(R.id.grayOverlay).getVisibility());

        alarms.getChildAt(0).performClick();
        run.host.run(1000);
        Activity details = run.host.currentActivity();
        // Tapping a row must open the alarm details screen, which the host then reports as the
        // current activity.
        assertTrue(details instanceof AlarmDetailsActivity);
        TimePicker time = details.findViewById(R.id.timePicker);
        time.setCurrentHour(6);
        time.setCurrentMinute(45);
        details.findViewById(R.id.monday).performClick();
        details.findViewById(R.id.friday).performClick();
        // Smart wake-up is premium: the switch goes back off.
        details.findViewById(R.id.smartAlarmSwitch).performClick();
        assertFalse(((Checkable) details.findViewById(R.id.smartAlarmSwitch)).isChecked());
        shadowOf(details).clickMenuItem(R.id.save_alarm);
        run.host.run(2000);

        assertTrue(run.host.currentActivity() instanceof MainActivity);
        alarms = main.findViewById(R.id.alarms_container);
        assertEquals("06:45", ((TextView) alarms.getChildAt(0).findViewById(R.id.alarmTime)).getText().toString());
        // The payload is compared whole; the hour and minute set above appear as its third and
        // fourth bytes.
        assertArrayEquals(new byte[]{0x02, (byte) 0x81, 6, 45, 0x11}, lastAlarm(run));
        alarms.getChildAt(0).findViewById(R.id.enabledSwitch).performClick();
        run.host.run(1000);
        // After the enabled switch is tapped, the expected write differs from the saved one only
        // in its second byte, while the hour and minute stay the same.
        assertArrayEquals(new byte[]{0x02, 0x01, 6, 45, 0x11}, lastAlarm(run));

        // The second row's overlay is tapped, not the row, and the latest alert must carry the
        // premium description.
        alarms.getChildAt(1).findViewById(R.id.grayOverlay).performClick();
        assertEquals(main.getString(R.string.alarms_premium_desc),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getMessage().toString());
    }

    /**
     * Returns the third write from the end on the alarms characteristic, so the band's last two
     * writes there are skipped; it throws if fewer than three were sent.
     */
    private static byte[] lastAlarm(AppRun run) {
        List<byte[]> sent = run.band.written(MiBandUUID.CHARACTERISTICS_ALARMS_MIBAND2);
        return sent.get(sent.size() - 3);
    }
}
