/*
 * Drives the whole app through AppRun to check that heart-rate measurements go to Google Fit as
 * sessions while the drawer's Fit switch is on. The fitAcceptsAll hook clears the static
 * SessionsApi insert list and resets its status before and after every test. Each test finds the
 * switch in the drawer menu, then calls measure to feed band readings and advance the host clock.
 * The assertions read SessionsApi.insertedSessions together with the application's fitnessClient,
 * googleFitRecorder and sync flag.
 */
package googlefit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.support.design.widget.NavigationView;
import android.support.v7.widget.SwitchCompat;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.Status;
import com.google.android.gms.fitness.SessionsApi;
import com.google.android.gms.fitness.data.DataPoint;
import com.google.android.gms.fitness.request.SessionInsertRequest;

import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class GoogleFitRecorderTest {

    /**
     * Runs both before and after each test because the SessionsApi fields are static, so inserts
     * or a failing status from one test would otherwise carry into the next.
     */
    @Before
    @After
    public void fitAcceptsAll() {
        SessionsApi.insertedSessions.clear();
        SessionsApi.TEST_HOOK_STATUS_CODE = Status.SUCCESS;
    }

    @Test
    public void drawerSwitchRecordsHeartRatesAsFitSessionsUntilSwitchedOff() {
        AppRun run = new AppRun();
        MainActivity main = run.start();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        // The switch sits in the action view of menu item 7, so this index ties the test to the
        // drawer menu's order.
        SwitchCompat fitSwitch = drawer.getMenu().getItem(7).getActionView().findViewById(R.id.drawer_switch);
        // Triggering the google_fit item flips the switch, and 500 ms of host time lets the
        // fitness client connect before the checks.
        drawer.getMenu().performIdentifierAction(R.id.google_fit, 0);
        run.host.run(500);
        assertTrue(fitSwitch.isChecked());
        GoogleApiClient client = MIMHRApplication.getInstance().fitnessClient;
        assertTrue(client.isConnected());

        // Seven readings of 70 and one of 90 must give exactly one insert, whose first data point
        // is 70 and carries the session's end time as its timestamp.
        measure(run, main, 70, 70, 70, 70, 70, 70, 70, 90);
        assertEquals(1, SessionsApi.insertedSessions.size());
        SessionInsertRequest insert = SessionsApi.insertedSessions.get(0);
        DataPoint point = insert.getDataSets().get(0).getDataPoints().get(0);
        assertEquals(70f, point.getFloatValues()[0], 0);
        assertEquals(insert.getSession().getEndTime(TimeUnit.MILLISECONDS), point.getTimestamp(TimeUnit.MILLISECONDS));

        // Fit drops the client; the band service's next start builds a new one, which records the
        // next reading as a session of its own.
        client.disconnect();
        measure(run, main, 75, 75, 75, 75, 75, 75, 75, 75);
        assertEquals(2, SessionsApi.insertedSessions.size());
        // The second session must have its own identifier, not reuse the first one's.
        assertNotEquals(insert.getSession().getIdentifier(), SessionsApi.insertedSessions.get(1).getSession().getIdentifier());
        // The disconnected client has been replaced, so the reference is read again to check that
        // the new one is the client dropped when the switch goes off.
        client = MIMHRApplication.getInstance().fitnessClient;

        drawer.getMenu().performIdentifierAction(R.id.google_fit, 0);
        run.host.run(500);
        assertFalse(fitSwitch.isChecked());
        assertFalse(client.isConnected());
        // With the switch off, a third measurement adds nothing and the insert count stays at 2.
        measure(run, main, 80, 80, 80, 80, 80, 80, 80, 80);
        assertEquals(2, SessionsApi.insertedSessions.size());
    }

    @Test
    public void fitOnFromAnEarlierRunReconnectsAndARefusedInsertSwitchesItOff() {
        // Preferences written before the app starts stand for a switch left on in an earlier run,
        // so the client must connect at start without any menu action.
        MIMHRApplication.getInstance().getPreferences().put(AppConfig.GOOGLE_FIT_ENABLED, true);
        MIMHRApplication.getInstance().getPreferences().put(AppConfig.GOOGLE_FIT_SYNC, true);
        AppRun run = new AppRun();
        MainActivity main = run.start();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        SwitchCompat fitSwitch = drawer.getMenu().getItem(7).getActionView().findViewById(R.id.drawer_switch);
        assertTrue(fitSwitch.isChecked());
        assertTrue(MIMHRApplication.getInstance().fitnessClient.isConnected());

        // Any code other than Status.SUCCESS makes the insert fail, which must clear the recorder,
        // uncheck the switch and turn the sync flag off.
        SessionsApi.TEST_HOOK_STATUS_CODE = 5000;
        measure(run, main, 70, 70, 70, 70, 70, 70, 70, 70);
        assertFalse(fitSwitch.isChecked());
        assertNull(MIMHRApplication.getInstance().googleFitRecorder);
        assertFalse(MIMHRApplication.getInstance().isSyncedWithGoogleFit());
    }

    /** Starts a measurement on the heart-rate tab, lets the band send these readings, stops it. */
    private static void measure(AppRun run, MainActivity main, int... bpms) {
        for (int bpm : bpms) {
            run.band.heartRates.add(bpm);
        }
        // The host runs one second per reading plus 2000 ms, so every queued reading arrives
        // before the second click stops the measurement; eight readings give 10,000 ms.
        main.findViewById(R.id.start_stop_button).performClick();
        run.host.run(bpms.length * 1000 + 2000);
        main.findViewById(R.id.start_stop_button).performClick();
        run.host.run(500);
    }
}
