package com.elmebex.mimhr.firmware_update;

import static org.junit.Assert.assertArrayEquals;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;

/** Apart from FirmwareUpdateTest: the app's statics (its event bus) outlive a test within a class. */
@RunWith(RobolectricTestRunner.class)
public class FirmwareUpdateMiBand2Test {

    @Test
    public void aMiBand2TakesTheFirmwareWithItsCrc16() throws Exception {
        AppRun run = FirmwareUpdateTest.installFirmware("MI Band 2");
        assertArrayEquals(FirmwareUpdateTest.FIRMWARE, run.band.uploadedFile);
    }
}
