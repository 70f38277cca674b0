/*
 * Follows a user from the settings dialog to the heart-rate zones screen, where they add a custom
 * 90–110 bpm zone in its own screen. On the way the test checks the dialog's validation and that a
 * long press only offers removal. It then enables zones, picks the custom one and measures at 130
 * bpm. At the end it checks that leaving the zone posts one notification, plays the matching sound
 * to completion and writes two vibration commands to the band. MediaPlayer is shadowed so each
 * player the app creates is recorded.
 */
package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.app.AlertDialog;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.util.ArrayList;
import java.util.List;

import miband.api.MiBandUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class HeartRateZonesActivityTest {

    @Test
    public void leavingTheChosenOwnZoneNotifiesPlaysASoundAndVibratesTheBand() {
        final List<ShadowMediaPlayer> sounds = new ArrayList<>();
        // Gives every data source empty media info so Robolectric's shadow player accepts it
        // instead of failing on an unknown source.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo());
        // Records each player as it is created, so the test can later check how many sounds played
        // and which ones.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> sounds.add(shadow));
        AppRun run = new AppRun();
        MainActivity main = run.start();
        shadowOf(main).clickMenuItem(R.id.action_settings);
        run.host.run(500);
        ShadowDialog.getLatestDialog().findViewById(R.id.heart_rate_zones_container).performClick();
        run.host.run(500);
        Activity zones = run.host.currentActivity();

        // The custom zones option opens another activity, which is why the current activity is
        // read again below.
        zones.findViewById(R.id.use_custom_zones).performClick();
        run.host.run(500);
        Activity own = run.host.currentActivity();
        shadowOf(own).clickMenuItem(R.id.add_new);
        AlertDialog zone = (AlertDialog) ShadowDialog.getLatestDialog();
        ((EditText) zone.findViewById(R.id.lower_range)).setText("90");
        // Without the upper limit the dialog stays, showing the field's error.
        zone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.host.run(250);
        // The dialog is still showing because the positive button did not dismiss it while the
        // upper limit was empty.
        assertTrue(zone.isShowing());
        assertNotNull(((EditText) zone.findViewById(R.id.upper_range)).getError());
        ((EditText) zone.findViewById(R.id.upper_range)).setText("110");
        zone.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.host.run(250);
        // A long press on the row asks only whether to remove it.
        View row = ((LinearLayout) own.findViewById(R.id.zones_list)).getChildAt(0);
        // Down at 0 ms and up at 1000 ms, with a second of run time between them, makes the touch
        // a long press rather than a click.
        row.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
        run.host.run(1000);
        row.dispatchTouchEvent(MotionEvent.obtain(0, 1000, MotionEvent.ACTION_UP, 5, 5, 0));
        run.host.run(250);
        AlertDialog remove = (AlertDialog) ShadowDialog.getLatestDialog();
        // No lower-range field means this is the removal question, not the edit dialog.
        assertNull(remove.findViewById(R.id.lower_range));
        // Declining the removal keeps the row, which is why the saved list still holds the 90–110
        // zone later.
        remove.getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        own.findViewById(R.id.save).performClick();
        run.host.run(500);

        ((EditText) zones.findViewById(R.id.age_edit_text)).setText("30");
        // Enabling zones and tapping the first row selects the custom zone, which the main screen
        // then shows as "Zone: 90-110 bpm".
        zones.findViewById(R.id.hrz_enable_switch).performClick();
        ((LinearLayout) zones.findViewById(R.id.zones_list)).getChildAt(0).performClick();
        zones.onBackPressed();
        run.host.run(500);
        assertEquals("Zone: 90-110 bpm", ((TextView) main.findViewById(R.id.heart_rate_zones_selected)).getText().toString());

        // Takes a baseline so the check counts only vibrations caused by the measurement, not any
        // from connecting.
        int vibrationsBefore = run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size();
        // Eight readings of 130 bpm, all above the zone's upper limit of 110.
        for (int i = 0; i < 8; i++) {
            run.band.heartRates.add(130);
        }
        main.findViewById(R.id.start_stop_button).performClick();
        // Twelve seconds lets the readings arrive, the alert fire and the sound play to the end.
        run.host.run(12_000);
        List<Notification> shown = shadowOf((NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE))
                .getAllNotifications();
        assertEquals(1, shown.size());
        assertEquals(main.getString(R.string.decrease_training_intesity), shadowOf(shown.get(0)).getContentText());
        assertEquals(1, sounds.size());
        assertEquals(R.raw.decrease_intensity, sounds.get(0).getSourceResId());
        // The player reached the end of playback, not just the start, during the twelve seconds
        // run above.
        assertEquals(ShadowMediaPlayer.State.PLAYBACK_COMPLETED, sounds.get(0).getState());
        // two vibrations: slow down
        assertEquals(vibrationsBefore + 2, run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size());
    }
}
