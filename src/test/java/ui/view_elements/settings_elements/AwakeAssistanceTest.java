/*
 * Sets the awake-assistance vibration for a MI Band 2 fake and checks the displayed minutes, the
 * scheduled alarm and the vibration written to the band. chooseMinutes opens the minute dialog and
 * confirms a value. For a free user, 20 minutes shows as disabled and no alarm is scheduled. As
 * premium, the alarm repeats every 20 minutes, and firing it writes one vibration of the type
 * picked in the spinner.
 */
package ui.view_elements.settings_elements;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.util.List;

import miband.api.MiBandUUID;
import miband.api.Protocol;
import miband.receivers.VibrationBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppAlarms;
import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class AwakeAssistanceTest {

    @Test
    public void theBandVibratesEveryChosenMinutesWithTheChosenType() {
        AppRun run = new AppRun("MI Band 2");
        MainActivity main = run.start();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu()
                .performIdentifierAction(R.id.awake_assistance, 0);
        run.host.run(500);
        ((Spinner) main.findViewById(R.id.vibration_type_spinner)).setSelection(1);
        run.host.run(500);

        // A free user may have one minute at most: 20 minutes is stored as off.
        chooseMinutes(main, 20);
        run.host.run(500);
        TextView value = main.findViewById(R.id.vibration_value);
        assertEquals(main.getString(R.string.disabled), value.getText().toString());
        assertNull(AppAlarms.scheduled(VibrationBroadcastReceiver.class, null));

        // apply updates the in-memory preferences at once, so the next dialog already sees
        // premium.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(AppConfig.IS_PREMIUM, true).apply();
        chooseMinutes(main, 20);
        run.host.run(500);
        assertEquals("20 min", value.getText().toString());
        int before = run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size();
        // 20 minutes is 1,200,000 ms; firing the alarm is what produces the write counted below.
        assertEquals(20 * 60000L, AppAlarms.fire(VibrationBroadcastReceiver.class, null).interval);
        run.host.run(1000);
        List<byte[]> vibrations = run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION);
        // Counting from the earlier size isolates the write this firing caused from any made
        // before it.
        assertEquals(before + 1, vibrations.size());
        assertArrayEquals(Protocol.VIBRATION_10_TIMES_WITH_LED_STRING.getBytes(), vibrations.get(before));
    }

    private static void chooseMinutes(MainActivity main, int minutes) {
        main.findViewById(R.id.awake_assistance_container).performClick();
        // The latest dialog is taken, so nothing may open another dialog between the click and
        // this lookup.
        AlertDialog dialog = (AlertDialog) ShadowDialog.getLatestDialog();
        ((NumberPicker) dialog.findViewById(R.id.awake_assistance_minute)).setValue(minutes);
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
    }
}
