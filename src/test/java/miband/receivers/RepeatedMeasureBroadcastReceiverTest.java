/*
 * Fires the periodic measurement alarm once and checks the band commands it writes and what it
 * stores. The first heart-rate write must be the continuous scan start and the last the stop.
 * Exactly one session with one 64 bpm entry must be stored, although ten readings were queued.
 */
package miband.receivers;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;

import com.elmebex.mimhr.MIMHRApplication;

import database.HeartRateEntry;
import database.SessionEntry;

import java.util.List;

import miband.api.MiBandUUID;
import miband.api.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;
import testsupport.AppAlarms;

@RunWith(RobolectricTestRunner.class)
public class RepeatedMeasureBroadcastReceiverTest {

    @Test
    public void thePeriodicAlarmStoresOneReadingAsItsOwnSession() {
        AppRun run = new AppRun();
        run.start();
        for (int i = 0; i < 10; i++) {
            run.band.heartRates.add(64);
        }
        MIMHRApplication.getInstance().setMeasurementFrequency(30);
        // Its first time is now.
        AppAlarms.fire(RepeatedMeasureBroadcastReceiver.class, null);
        // 20 s of host time covers the scan start, a reading and the stop.
        run.host.run(20_000);

        List<byte[]> commands = run.band.written(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID);
        assertArrayEquals(Protocol.CONTINOUS_HEART_RATE_SCAN_START, commands.get(0));
        assertArrayEquals(Protocol.CONTINOUS_HEART_RATE_SCAN_STOP, commands.get(commands.size() - 1));
        List<SessionEntry> sessions = SessionEntry.getAll();
        assertEquals(1, sessions.size());
        List<HeartRateEntry> entries = sessions.get(0).items();
        assertEquals(1, entries.size());
        assertEquals(64, entries.get(0).heartRate);
    }
}
