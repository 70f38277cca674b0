/*
 * Drives the firmware update as a user would: set the premium flag, write a file to external
 * storage, open the update screen from the drawer, grant storage permission, pick the file from a
 * list and let the transfer run. pickFirmware does the whole flow and returns the progress
 * activity, and installFirmware adds the check for the done text. Both are package-visible and are
 * reused by the fail and other-model test classes, which share FIRMWARE.
 */
package com.elmebex.mimhr.firmware_update;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.ViewGroup;
import android.widget.ListView;
import android.widget.TextView;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;
import java.util.Random;

import miband.api.MiBandUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateTest {

    /**
     * Shared by all three firmware test classes. pickFirmware refills it with Random(7) before
     * writing the file, so every run writes the same bytes and the band's upload can be compared
     * with it.
     */
    static final byte[] FIRMWARE = new byte[1234];

    /** A premium user picks a firmware file on the update screen, which ends up saying "done". */
    static AppRun installFirmware(String bandName) throws Exception {
        AppRun run = new AppRun(bandName);
        Activity progress = pickFirmware(run);
        assertEquals(progress.getString(R.string.firmware_update_done),
                ((TextView) progress.findViewById(R.id.label1)).getText().toString());
        return run;
    }

    /** A premium user picks a firmware file on the update screen; returns the progress screen. */
    static Activity pickFirmware(AppRun run) throws Exception {
        // commit() writes synchronously, so the premium flag is in place before the app starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppConfig.IS_PREMIUM, true).commit();
        MainActivity main = run.start();
        new Random(7).nextBytes(FIRMWARE);
        try (FileOutputStream out = new FileOutputStream(new File(Environment.getExternalStorageDirectory(), "band.fw"))) {
            out.write(FIRMWARE);
        }

        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.update, 0);
        run.host.run(1000);
        main.findViewById(R.id.install_firmware_button).performClick();
        // The user lets the app read the storage.
        assertEquals(Manifest.permission.READ_EXTERNAL_STORAGE, shadowOf(main).getLastRequestedPermission().requestedPermissions[0]);
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.READ_EXTERNAL_STORAGE);
        // Answers the activity's request with its own request code and a granted result, which is
        // the answer a user's approval would bring.
        main.onRequestPermissionsResult(shadowOf(main).getLastRequestedPermission().requestCode,
                new String[]{Manifest.permission.READ_EXTERNAL_STORAGE}, new int[]{PackageManager.PERMISSION_GRANTED});
        run.host.run(1000);
        Activity picker = run.host.currentActivity();
        // The picker's list is taken as the first child of its content view, and its rows are file
        // names compared as strings.
        ListView files = (ListView) ((ViewGroup) picker.findViewById(android.R.id.content)).getChildAt(0);
        for (int i = 0; i < files.getCount(); i++) {
            if (files.getItemAtPosition(i).equals("band.fw")) {
                // Clicks every row named band.fw; no view is passed, only the position and id.
                files.performItemClick(null, i, i);
            }
        }
        run.host.run(20000);
        Activity progress = run.host.currentActivity();
        assertEquals(FirmwareUpdateActivity.class, progress.getClass());
        return progress;
    }

    @Test
    public void aPickedFirmwareFileGoesToTheBandAndTheProgressScreenSaysDone() throws Exception {
        AppRun run = installFirmware("Mi Smart Band 4");
        assertArrayEquals(FIRMWARE, run.band.uploadedFile);
        // Sent as firmware (type 0), and the band told to restart on it.
        List<byte[]> commands = run.band.written(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE);
        assertEquals(0, commands.get(0)[1]);
        assertArrayEquals(new byte[]{5}, commands.get(commands.size() - 1));
    }
}
