/*
 * Checks how the app keeps its link to a known band: it reconnects after the band leaves and comes
 * back, it follows Bluetooth being switched off and on, and it stops taking events once its
 * service is destroyed. Each test starts the app through AppRun and judges the link in two places:
 * on the band through isConnected, and on the drawer header's connected container.
 * heartRateScanStarts counts the scan-start writes the band received, and bluetoothState
 * broadcasts an adapter state change.
 */
package ble;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.bluetooth.BluetoothAdapter;
import android.content.Intent;
import android.support.design.widget.NavigationView;
import android.view.View;

import ble.communication.ServiceBroadcastReceiver;

import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.util.Arrays;

import miband.api.MiBandUUID;
import miband.api.Protocol;

import org.greenrobot.eventbus.EventBus;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppAlarms;
import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class BandLinkTest {

    @Test
    public void reconnectsToTheKnownBandWhenItIsNearAgainAndResumesMeasuring() {
        AppRun run = new AppRun();
        MainActivity main = run.start();
        main.findViewById(R.id.start_stop_button).performClick();
        run.host.run(6000);
        View connected = bandConnectedView(main);
        assertEquals(View.VISIBLE, connected.getVisibility());
        // The baseline is taken while the band is connected, so the later greater-than check
        // proves measuring was restarted after the reconnect and not just counted from the first
        // start.
        int starts = heartRateScanStarts(run);

        run.band.goAway();
        run.host.run(6000);
        assertFalse(run.band.isConnected());
        assertEquals(View.GONE, connected.getVisibility());
        // The next reconnect attempt waits for the back-off interval.
        assertTrue(AppAlarms.scheduled(ServiceBroadcastReceiver.class, "com.elmebex.mimhr.SERVICE_REQUEST")
                .triggerAtTime > run.host.now());

        run.band.nearby();
        run.host.run(20000);
        assertTrue(run.band.isConnected());
        assertEquals(View.VISIBLE, connected.getVisibility());
        assertTrue(heartRateScanStarts(run) > starts);
    }

    @Test
    public void bluetoothOffDropsTheLinkAndOnBringsItBack() {
        AppRun run = new AppRun();
        MainActivity main = run.start();
        View connected = bandConnectedView(main);

        BluetoothAdapter.getDefaultAdapter().disable();
        // disable() alone changes the adapter; the broadcast is sent by hand so that receivers
        // listening for ACTION_STATE_CHANGED also hear of it.
        bluetoothState(BluetoothAdapter.STATE_OFF);
        run.host.run(30000);
        assertFalse(run.band.isConnected());
        assertEquals(View.GONE, connected.getVisibility());

        BluetoothAdapter.getDefaultAdapter().enable();
        bluetoothState(BluetoothAdapter.STATE_ON);
        run.host.run(15000);
        assertTrue(run.band.isConnected());
        assertEquals(View.VISIBLE, connected.getVisibility());
    }

    @Test
    public void theServiceStoppedByTheSystemTakesNoMoreBandEvents() {
        AppRun run = new AppRun();
        run.start();
        BleCommunicationService service = run.host.service(BleCommunicationService.class);
        // Calls onDestroy directly, as the system would, without stopping the service through the
        // host.
        service.onDestroy();
        assertFalse(EventBus.getDefault().isRegistered(service));
    }

    private static View bandConnectedView(MainActivity main) {
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        // The connected container sits in the navigation drawer's first header view, not in the
        // activity's content.
        return navigation.getHeaderView(0).findViewById(R.id.band_connected_container);
    }

    private static int heartRateScanStarts(AppRun run) {
        int starts = 0;
        // written returns the values the band received on the heart-rate characteristic; only
        // exact matches of the scan-start command are counted.
        for (byte[] value : run.band.written(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID)) {
            if (Arrays.equals(value, Protocol.CONTINOUS_HEART_RATE_SCAN_START)) {
                starts++;
            }
        }
        return starts;
    }

    private static void bluetoothState(int state) {
        RuntimeEnvironment.getApplication().sendBroadcast(new Intent(BluetoothAdapter.ACTION_STATE_CHANGED)
                .putExtra(BluetoothAdapter.EXTRA_STATE, state));
    }
}
