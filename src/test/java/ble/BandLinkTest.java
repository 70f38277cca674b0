package ble;

import static org.junit.Assert.assertTrue;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class BandLinkTest {

    @Test
    public void theServiceConnectsToTheKnownBandAtStart() {
        AppRun run = new AppRun();
        run.start();
        assertTrue(run.band.isConnected());
    }
}
