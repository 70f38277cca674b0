/*
 * Opens the heart-rate tab's options sheet from the settings menu and checks that each choice is
 * stored in the application and acted on. Turning cadence off hides the cadence counter. The
 * heart-rate alarm dialog stores the picked limit and vibration type and writes the limit back
 * into the sheet. The measurement frequency dialog schedules the repeating measurement alarm,
 * whose interval depends on the premium flag in the default shared preferences. Cancelling that
 * dialog stores zero and removes the alarm.
 */
package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.preference.PreferenceManager;
import android.view.View;
import android.widget.NumberPicker;
import android.widget.Spinner;
import android.widget.TextView;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import miband.api.Protocol;
import miband.receivers.RepeatedMeasureBroadcastReceiver;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;

import testsupport.AppRun;
import testsupport.AppAlarms;

@RunWith(RobolectricTestRunner.class)
public class HearRateOptionsFragmentTest {

    @Test
    public void theHeartRateTabMenuOpensTheSheetAndKeepsItsChoices() {
        AppRun run = new AppRun();
        MainActivity main = run.start();
        MIMHRApplication app = MIMHRApplication.getInstance();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        run.host.run(500);
        Dialog sheet = ShadowDialog.getLatestDialog();

        sheet.findViewById(R.id.show_cadence).performClick();
        run.host.run(250);
        // The show-cadence row starts on, so a single tap turns it off and hides the counter on
        // the main screen.
        assertFalse(app.isCadenceEnabled());
        assertEquals(View.GONE, main.findViewById(R.id.cadence_cnt).getVisibility());

        sheet.findViewById(R.id.heart_rate_alarm_container).performClick();
        AlertDialog alarm = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) alarm.findViewById(R.id.heart_rate_alarm_picker)).setValue(150);
        ((Spinner) alarm.findViewById(R.id.vibration_type_spinner)).setSelection(1);
        // Spinner index 1 is expected to map to the ten-times-with-LED vibration string checked
        // after saving.
        run.host.run(250);
        alarm.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.host.run(250);
        assertEquals(150, app.getHeartRateAlarmValue());
        assertEquals(Protocol.VIBRATION_10_TIMES_WITH_LED_STRING, app.getAlarmVibrationType());
        // The sheet's value label is rebuilt from the saved limit plus the bpm string, for example
        // "150 " followed by that string.
        assertEquals("150 " + main.getString(R.string.bpm),
                ((TextView) sheet.findViewById(R.id.heart_rate_alarm_value)).getText().toString());

        // A free user picking 5 minutes is measured every 30; a premium user every 5.
        assertEquals(View.VISIBLE, pickFrequency(run, sheet, 5).findViewById(R.id.measurement_frequency_free_warning)
                .getVisibility());
        // The interval is in milliseconds, so 30 minutes is 30 × 60,000 = 1,800,000.
        assertEquals(30 * 60_000, AppAlarms.scheduled(RepeatedMeasureBroadcastReceiver.class, null).interval);
        // commit writes synchronously, so the next pick already sees the premium flag.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(AppConfig.IS_PREMIUM, true).commit();
        pickFrequency(run, sheet, 5);
        // With the flag set, the same pick of 5 now schedules 300,000 ms.
        assertEquals(5 * 60_000, AppAlarms.scheduled(RepeatedMeasureBroadcastReceiver.class, null).interval);

        sheet.findViewById(R.id.measure_frequency_container).performClick();
        // The negative button of the frequency dialog turns repeated measurement off rather than
        // only closing the dialog.
        ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        run.host.run(250);
        assertEquals(0, app.getMeasurementFrequencyInMinutes());
        assertNull(AppAlarms.scheduled(RepeatedMeasureBroadcastReceiver.class, null));
    }

    /**
     * Opens the frequency dialog from the sheet, sets its minute picker, confirms and lets the app
     * run; it returns the dialog so a caller can inspect its free-user warning.
     */
    private static AlertDialog pickFrequency(AppRun run, Dialog sheet, int minutes) {
        sheet.findViewById(R.id.measure_frequency_container).performClick();
        AlertDialog frequency = ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) frequency.findViewById(R.id.measure_frequency_minute)).setValue(minutes);
        frequency.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.host.run(250);
        return frequency;
    }
}
