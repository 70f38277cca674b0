/*
 * Walks the main screen's drawer in one long test: the header details of the connected band, the
 * vibrate button, menu navigation between fragments, forgetting the band, and connecting another
 * band from a scan. The steps build on each other, since the header view and the counters taken
 * early are reused after later actions. shown gives the fragment in the content frame, scanDialog
 * finds an open ScanForBandDialog or returns null, and text reads a TextView under a given root.
 */
package com.elmebex.mimhr;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.AlertDialog;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.support.design.widget.NavigationView;
import android.support.v4.app.Fragment;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import ble.MiBandDevice;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;

import java.util.List;

import miband.api.MiBandUUID;
import miband.api.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;

import standin.MiBandStandIn;
import testsupport.AppRun;
import ui.fragments.AwakeAssistanceFragment;
import ui.fragments.MainFragment;
import ui.view_elements.settings_elements.ScanForBandDialog;

@RunWith(RobolectricTestRunner.class)
public class MainScreenTest {

    @Test
    public void drawerShowsTheBandVibratesItAndSwitchesToAnotherBand() {
        AppRun run = new AppRun();
        // Set before start, so that the header's battery text reads 55% followed by the charging
        // string in parentheses.
        run.band.setBattery(55, true);
        MainActivity main = run.start();
        run.host.run(6000);
        NavigationView navigation = main.findViewById(R.id.navigation_view);
        View header = navigation.getHeaderView(0);
        assertEquals(main.getString(R.string.mi_band_4), text(header, R.id.synchronization_state));
        assertEquals("C8:0F:10:00:00:04", text(header, R.id.mac_address));
        assertEquals("1.0.1.81", text(header, R.id.firmware_version));
        assertEquals("55% (" + main.getString(R.string.charging) + ")", text(header, R.id.battery_level));

        // Earlier vibration writes are counted first, so the new command is found at index
        // vibrations whatever the app sent before.
        int vibrations = run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size();
        header.findViewById(R.id.start_vibration_button).performClick();
        run.host.run(1000);
        List<byte[]> written = run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION);
        assertEquals(vibrations + 1, written.size());
        assertArrayEquals(Protocol.MIBAND4.VIBRATION, written.get(vibrations));

        navigation.getMenu().performIdentifierAction(R.id.awake_assistance, 0);
        run.host.run(500);
        assertTrue(shown(main) instanceof AwakeAssistanceFragment);
        // The action bar title must follow the title of the fragment on show.
        assertEquals(((AwakeAssistanceFragment) shown(main)).getTitle(), main.getSupportActionBar().getTitle());
        navigation.getMenu().performIdentifierAction(R.id.home, 0);
        run.host.run(500);
        assertTrue(shown(main) instanceof MainFragment);

        // "Connect new" forgets the known band: though near, it is not connected again.
        ((AHBottomNavigation) main.findViewById(R.id.bottom_navigation)).setCurrentItem(0);
        // A second band with another address is made nearby before the first is forgotten, so the
        // later scan has it to offer.
        MiBandStandIn other = new MiBandStandIn("MI Band 2", "C8:0F:10:00:00:05").nearby();
        header.findViewById(R.id.connect_new_button).performClick();
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.host.run(3000);
        assertNull(MIMHRApplication.getInstance().getPreferences().getString("known_device_mac_address", null));
        assertFalse(run.band.isConnected());
        assertEquals(View.VISIBLE, header.findViewById(R.id.band_not_connected_container).getVisibility());

        header.findViewById(R.id.start_scan_button).performClick();
        run.host.run(10000);
        ListView bands = scanDialog(main).getView().findViewById(R.id.band_scan_list);
        // The scan may list both nearby bands in either order, so the row is found by matching the
        // address.
        int position = 0;
        while (!((MiBandDevice) bands.getItemAtPosition(position)).getAddress().equals(other.device.getAddress())) {
            position++;
        }
        bands.performItemClick(bands.getChildAt(position), position, 0);
        // Away from the heart-rate tab a "connecting" dialog shows until the band reports ready.
        assertTrue(ShadowDialog.getLatestDialog() instanceof ProgressDialog);
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        run.host.run(8000);
        // Within 8 s of app time the connecting dialog must be gone and the stored address
        // switched to the new band.
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertTrue(other.isConnected());
        assertFalse(run.band.isConnected());
        assertEquals(other.device.getAddress(), MIMHRApplication.getInstance().getPreferences().getString("known_device_mac_address", null));
        assertEquals(main.getString(R.string.mi_band_2), text(header, R.id.synchronization_state));
        assertEquals(other.device.getAddress(), text(header, R.id.mac_address));
        // null here means the scan dialog was dismissed once the new band was picked.
        assertNull(scanDialog(main));
    }

    private static Fragment shown(MainActivity main) {
        // content_frame holds the fragment chosen from the drawer menu.
        return main.getSupportFragmentManager().findFragmentById(R.id.content_frame);
    }

    private static ScanForBandDialog scanDialog(MainActivity main) {
        // Walks every fragment the support fragment manager holds and returns the first scan
        // dialog, or null when none is open.
        for (Fragment fragment : main.getSupportFragmentManager().getFragments()) {
            if (fragment instanceof ScanForBandDialog) {
                return (ScanForBandDialog) fragment;
            }
        }
        return null;
    }

    private static String text(View root, int id) {
        // Casts the found view to TextView, so the id must name a TextView inside root.
        return ((TextView) root.findViewById(id)).getText().toString();
    }
}
