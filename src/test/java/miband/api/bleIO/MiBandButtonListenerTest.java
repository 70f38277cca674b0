/*
 * Simulates presses of the band's button and checks the action each burst's tap count selects:
 * music, photo, call rejection, measurement, find phone, app start and call. press queues presses
 * on the simulated band, then sleeps five real seconds so the java.util.Timer window can close.
 * await polls a condition for up to fifteen real seconds and advances the host clock 250 ms at a
 * time. The TelecomWithCalls shadow lets call rejection end a simulated call. The @Before hook
 * records every MediaPlayer created, so a test can pick out the ringtone. Billing SKUs added for a
 * test are cleared after it.
 */
package miband.api.bleIO;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.content.IntentFilter;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Environment;
import android.os.Vibrator;
import android.support.design.widget.NavigationView;
import android.support.v7.widget.RecyclerView;
import android.telecom.TelecomManager;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import database.ContactsEntryForCallFragment;
import database.SessionEntry;
import database.StartAppEntry;

import googlefit.BaseActivity;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import miband.api.MiBandUUID;
import miband.api.Protocol;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowAudioManager;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowTelecomManager;

import testsupport.AppRun;
import ui.activities.CameraActivity;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = MiBandButtonListenerTest.TelecomWithCalls.class)
public class MiBandButtonListenerTest {
    private final Application app = RuntimeEnvironment.getApplication();
    /**
     * Filled in creation order by the create listener set in phoneWithSounds, so the last element
     * is the newest player.
     */
    private final List<MediaPlayer> players = new ArrayList<>();
    private final MIMHRApplication settings = MIMHRApplication.getInstance();
    private final ShadowAudioManager audio = shadowOf(app.getSystemService(AudioManager.class));
    private final Vibrator vibrator = app.getSystemService(Vibrator.class);
    /**
     * Each test assigns this before press, await or heartRateScans read it.
     */
    private AppRun run;

    /** The phone's telecom service: ending the call leaves the phone out of a call. */
    @Implements(TelecomManager.class)
    public static class TelecomWithCalls extends ShadowTelecomManager {
        @Implementation
        @Override
        public boolean endCall() {
            // Leaving the call is what the rejection check waits for through telecom.isInCall().
            setIsInCall(false);
            return true;
        }
    }

    @Before
    public void phoneWithSounds() {
        // Every source reports a 60,000 ms duration, so players can be prepared and are still
        // playing when the test checks them.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
    }

    @After
    public void free() {
        // The owned-SKU set is static, so an unlimited-measure purchase added by one test would
        // otherwise reach the others.
        IInAppBillingService.Stub.TEST_HOOK_OWNED_SKUS.clear();
    }

    @Test
    public void measureTapsStartAndStopAMeasurementWhileTheTapsManagerScreenShows() throws Exception {
        IInAppBillingService.Stub.TEST_HOOK_OWNED_SKUS.add(BaseActivity.UNLIMITED_MEASURE_PRODUCT_ID);
        run = new AppRun();
        // Opens the fourth row of the taps manager list, turns on the measure switch and sets that
        // action's tap count to 4 through the picker dialog.
        MainActivity main = run.startOn(R.id.taps_manager);
        ((RecyclerView) main.findViewById(R.id.taps_manager_list_view)).getChildAt(3).performClick();
        run.host.run(500);
        shadowOf(main).grantPermissions(Manifest.permission.CALL_PHONE);
        main.findViewById(R.id.start_measure_switch).performClick();
        main.findViewById(R.id.change_button_tapped_count_container).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.button_tapped_count_picker)).setValue(4);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();

        press(4);
        // Stops are counted only after the first burst, so the wait below is met only by a stop
        // written after the second burst.
        await(() -> heartRateScans(Protocol.CONTINOUS_HEART_RATE_SCAN_START) > 0);
        long stops = heartRateScans(Protocol.CONTINOUS_HEART_RATE_SCAN_STOP);
        press(4);
        await(() -> heartRateScans(Protocol.CONTINOUS_HEART_RATE_SCAN_STOP) > stops);
        // Toggling the measurement must not move the app away from the taps manager screen.
        assertSame(main, run.host.currentActivity());

        // Back Home, to the alarms tab and back: a burst still toggles the measurement once.
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(R.id.home, 0);
        run.host.run(1000);
        AHBottomNavigation tabs = main.findViewById(R.id.bottom_navigation);
        tabs.getViewAtPosition(0).performClick();
        run.host.run(1000);
        tabs.getViewAtPosition(1).performClick();
        run.host.run(1000);
        // Each heart-rate fragment made on the way registered its receiver; only the newest stays.
        assertEquals(1, shadowOf(app).getRegisteredReceivers().stream()
                .filter(receiver -> receiver.intentFilter.hasAction("start.measure")).count());
        // A hundred readings at 70 keep data arriving through the whole 30 seconds of measuring.
        for (int i = 0; i < 100; i++) {
            run.band.heartRates.add(70);
        }
        int sessions = SessionEntry.getAll().size();
        press(4);
        TextView shown = main.findViewById(R.id.heart_rate_text_view);
        // The reading is shown padded to three digits and followed by BPM.
        await(() -> shown.getText().toString().equals("070BPM"));
        run.host.run(30000);
        long stopsBefore = heartRateScans(Protocol.CONTINOUS_HEART_RATE_SCAN_STOP);
        press(4);
        await(() -> heartRateScans(Protocol.CONTINOUS_HEART_RATE_SCAN_STOP) > stopsBefore);
        run.host.run(2000);
        // The label returning to its touch-to-measure text shows the screen took the stop.
        assertEquals(main.getString(R.string.touch_to_measure),
                ((TextView) main.findViewById(R.id.status_label)).getText().toString());
        // Each start makes a session; the watchdog's band setups write starts and stops but none.
        List<SessionEntry> saved = SessionEntry.getAll();
        assertEquals(sessions + 1, saved.size());
        // The first session getAll returns must hold stored readings.
        assertFalse(saved.get(0).items().isEmpty());
    }

    /**
     * Compares with Arrays.equals because byte arrays are otherwise compared by reference, not
     * content.
     */
    private long heartRateScans(byte[] command) {
        return run.band.written(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID).stream()
                .filter(value -> Arrays.equals(value, command)).count();
    }

    @Test
    public void burstsOfPressesRunTheActionsTheirTapCountsPick() throws Exception {
        // A fake notes app with a launcher intent filter gives the start-app action something to
        // resolve.
        ComponentName notes = new ComponentName("com.example.notes", "com.example.notes.Main");
        shadowOf(app.getPackageManager()).addActivityIfNotPresent(notes);
        IntentFilter launcher = new IntentFilter(Intent.ACTION_MAIN);
        launcher.addCategory(Intent.CATEGORY_LAUNCHER);
        shadowOf(app.getPackageManager()).addIntentFilterForActivity(notes, launcher);
        run = new AppRun();
        run.start();
        settings.setPlayMusicState(true);
        settings.setTakePhotoState(true);
        settings.setRejectCallState(true);
        settings.setMeasureState(true);
        settings.setFindPhoneState(true);
        settings.setStartAppState(true);
        settings.setCallState(true);
        // The saved app entry and the contact give the start-app and call actions their targets.
        new StartAppEntry("Notes", notes.getPackageName(), null).save();
        ContactsEntryForCallFragment friend = new ContactsEntryForCallFragment();
        friend.setNumber("+48123456789");
        friend.save();
        TelecomManager telecom = app.getSystemService(TelecomManager.class);

        // One press starts the music, which shows up as an audio focus request.
        press(1);
        await(() -> audio.getLastAudioFocusRequest() != null);

        // Two presses open the camera screen, which returns to MainActivity after leaving exactly
        // one picture in the Pictures directory.
        press(2);
        await(() -> run.host.currentActivity() instanceof CameraActivity);
        await(() -> run.host.currentActivity() instanceof MainActivity);
        assertEquals(1, Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES).list().length);

        ((TelecomWithCalls) shadowOf(telecom)).setIsInCall(true);
        press(3);
        await(() -> !telecom.isInCall());

        press(4);
        await(() -> heartRateScans(Protocol.CONTINOUS_HEART_RATE_SCAN_START) > 0);

        // Band vibrations are counted first, so only a write caused by the find-phone burst meets
        // the wait.
        int bandVibrations = run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size();
        press(5);
        await(() -> run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size() > bandVibrations);
        assertTrue(shadowOf(vibrator).isVibrating());
        // The ringtone is the newest player, so it is taken from the end of the list.
        MediaPlayer ringtone = players.get(players.size() - 1);
        assertTrue(ringtone.isPlaying());
        // A second burst of five stops the phone's vibration and releases the ringtone, leaving it
        // in the END state.
        press(5);
        await(() -> !shadowOf(vibrator).isVibrating());
        assertEquals(ShadowMediaPlayer.State.END, shadowOf(ringtone).getState());

        // Six presses launch the notes app and eight call the saved number; both are seen only as
        // intents sent to other apps.
        press(6);
        await(() -> run.host.otherAppsIntents.stream().anyMatch(intent -> notes.equals(intent.getComponent())));

        press(8);
        await(() -> run.host.otherAppsIntents.stream().anyMatch(intent -> Intent.ACTION_CALL.equals(intent.getAction())
                && "tel:+48123456789".equals(intent.getDataString())));
    }

    @Test
    public void everySwitchedOnActionWithTheCountRunsAndAFailedOneLeavesTheButtonWorking() throws Exception {
        run = new AppRun();
        run.start();
        settings.setCallState(true);
        settings.setPlayMusicState(true);
        // With the music and find-phone counts moved to 8, three switched-on or stored actions
        // share the count 8, so one burst of eight reaches all of them.
        settings.getPreferences().put("play_music_tapped_count", 8);
        settings.getPreferences().put("find_phone_tapped_count", 8);

        // no contact to call, find phone switched off: only the music is played
        press(8);
        await(() -> audio.getLastAudioFocusRequest() != null);
        // No player was created, the phone is not vibrating and no intent left the app, so the
        // burst ran only the music action.
        assertTrue(players.isEmpty());
        assertFalse(shadowOf(vibrator).isVibrating());
        assertTrue(run.host.otherAppsIntents.isEmpty());

        // and the next burst pauses it, giving up the focus it took
        press(8);
        await(() -> audio.getLastAbandonedAudioFocusListener() != null);
        // The listener given up must be the same one that took the focus.
        assertSame(audio.getLastAudioFocusRequest().listener, audio.getLastAbandonedAudioFocusListener());
    }

    /** The wearer presses the band's button the given number of times in a row. */
    private void press(int times) throws InterruptedException {
        for (int i = 0; i < times; i++) {
            // Each call delivers one button event from the simulated band.
            run.band.pressButton();
        }
        // the burst's window is a java.util.Timer: it closes after 5 s of real time
        Thread.sleep(5000);
    }

    private void await(BooleanSupplier done) throws InterruptedException {
        // The deadline is in real time because the burst timers run on their own threads. Each
        // pass sleeps 100 ms so they can run, then advances the host by 250 ms. The final
        // assertion fails the test if the condition never held.
        long end = System.currentTimeMillis() + 15000;
        while (!done.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(100);
            run.host.run(250);
        }
        assertTrue(done.getAsBoolean());
    }
}
