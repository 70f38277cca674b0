/*
 * Checks that sync is held back for a free user and, once premium, sends the watch face to the
 * band fake. For the free user, the premium dialog must appear and uploadedFile must stay null.
 * After the flag is set, sync runs for 30 s; the progress screen must read done, the file kept in
 * Downloads must match the upload, and the first firmware write must mark it as a watch face.
 * Sharing must then offer a uri from the app's provider that the content resolver can open.
 */
package ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.preference.PreferenceManager;
import android.widget.TextView;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.io.File;
import java.io.InputStream;
import java.nio.file.Files;

import miband.api.MiBandUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;
import org.robolectric.shadows.ShadowAlertDialog;

import testsupport.AppRun;
import ui.activities.WatchfaceUpdateActivity;

/** Apart from WatchFaceFragmentTest: the app's statics (its event bus) outlive a test within a class. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceSyncTest {

    @Test
    public void syncPacksTheWatchFaceUploadsItToTheBandAndSharesIt() throws Exception {
        AppRun run = new AppRun();
        MainActivity main = WatchFaceFragmentTest.openWatchFace(run);
        // A free user is offered premium; nothing goes to the band.
        main.findViewById(R.id.sync).performClick();
        run.host.run(1000);
        assertEquals(main.getString(R.string.this_is_premium_title),
                shadowOf(ShadowAlertDialog.getLatestAlertDialog()).getTitle().toString());
        assertNull(run.band.uploadedFile);

        // Once premium (as the app records a purchase), the watch face goes to the band.
        ShadowAlertDialog.getLatestAlertDialog().dismiss();
        // The flag is read at click time, so setting it after start is enough for the second sync
        // to go through.
        PreferenceManager.getDefaultSharedPreferences(main).edit().putBoolean(AppConfig.IS_PREMIUM, true).commit();
        main.findViewById(R.id.sync).performClick();
        run.host.run(30000);

        Activity progress = run.host.currentActivity();
        assertEquals(WatchfaceUpdateActivity.class, progress.getClass());
        assertEquals(progress.getString(R.string.watchface_update_done),
                ((TextView) progress.findViewById(R.id.label1)).getText().toString());
        File bin = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), "watchface_out.bin");
        // The copy kept in Downloads matches the uploaded bytes exactly.
        assertArrayEquals(Files.readAllBytes(bin.toPath()), run.band.uploadedFile);
        // Sent as a watch face (type 8), known by its header.
        assertEquals(8, run.band.written(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE).get(0)[1]);

        // Finishing closes the progress screen, so the share button clicked next is on the main
        // activity.
        progress.findViewById(R.id.finish_button).performClick();
        run.host.run(1000);
        main.findViewById(R.id.shareConfiguration).performClick();
        Intent chooser = shadowOf(main).getNextStartedActivity();
        // The chooser wraps the send intent, so the stream uri is taken from the inner intent.
        Uri shared = ((Intent) chooser.getParcelableExtra(Intent.EXTRA_INTENT)).getParcelableExtra(Intent.EXTRA_STREAM);
        assertEquals("com.elmebex.mimhr.provider", shared.getAuthority());
        try (InputStream in = main.getContentResolver().openInputStream(shared)) {
            assertNotNull(in);
        }
    }
}
