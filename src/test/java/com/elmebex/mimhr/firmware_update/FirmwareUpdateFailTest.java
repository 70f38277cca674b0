/*
 * Runs the firmware pick flow from FirmwareUpdateTest against a band set to fail during the
 * upload, then checks the progress screen's failure text and that the band kept no file.
 */
package com.elmebex.mimhr.firmware_update;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.widget.TextView;

import com.elmebex.mimhr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;

/** Apart from FirmwareUpdateTest: the app's statics (its event bus) outlive a test within a class. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateFailTest {

    @Test
    public void aMiBand4ThatFailsTheUploadHalfwayGetsNoMoreDataAndTheScreenSaysFailed() throws Exception {
        AppRun run = new AppRun("Mi Smart Band 4");
        // Set before pickFirmware, so the band fails during that run's upload.
        run.band.failUploadAt = 600;
        Activity progress = FirmwareUpdateTest.pickFirmware(run);
        assertEquals(progress.getString(R.string.firmware_update_failed),
                ((TextView) progress.findViewById(R.id.label1)).getText().toString());
        assertNull(run.band.uploadedFile);
    }
}
