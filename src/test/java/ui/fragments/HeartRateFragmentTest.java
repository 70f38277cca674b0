/*
 * Feeds the fake band a zero reading, then sixteen readings cycling from 70 to 77, plus a rising
 * step count. It starts a measurement and runs it for nineteen seconds of both host time and
 * wall-clock time. It then checks that the screen shows the latest rate and a walking cadence
 * rather than the step total, and that no cadence text of 160 or more was ever shown. Stopping
 * must send the continuous-scan stop command and store one session with two entries, one for each
 * batch of eight readings.
 */
package ui.fragments;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.text.Editable;
import android.text.TextWatcher;
import android.widget.TextView;

import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import database.HeartRateEntry;
import database.SessionEntry;

import java.util.ArrayList;
import java.util.List;

import miband.api.MiBandUUID;
import miband.api.Protocol;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class HeartRateFragmentTest {

    @Test
    public void measuringShowsRateAndCadenceAndStoresEachBatchOfEightInOneSession() throws InterruptedException {
        AppRun run = new AppRun();
        MainActivity main = run.start();
        TextView cadence = main.findViewById(R.id.steps_per_minute);
        // Records every text the cadence view is set to, so even a value shown only briefly fails
        // the check after the loop.
        final List<String> cadencesShown = new ArrayList<>();
        cadence.addTextChangedListener(new TextWatcher() {
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {
            }

            public void onTextChanged(CharSequence s, int start, int before, int count) {
            }

            public void afterTextChanged(Editable s) {
                cadencesShown.add(s.toString());
            }
        });
        run.band.heartRates.add(0); // no skin contact yet: not a reading
        for (int i = 0; i < 16; i++) {
            // i % 8 repeats 70..77 twice, which gives exactly two batches of eight.
            run.band.heartRates.add(70 + i % 8);
        }
        // The starting total of 5000 is large, so showing the total instead of a rate would fail
        // the under-160 checks.
        run.band.steps = 5000;

        main.findViewById(R.id.start_stop_button).performClick();
        // The app times steps by the wall clock, so each of the band's seconds here lasts one.
        for (int second = 0; second < 19; second++) {
            long start = System.currentTimeMillis();
            run.host.run(1000);
            // Two steps per second amounts to 120 a minute, the walking cadence the checks expect.
            run.band.steps += 2;
            // Sleeps out the rest of each wall-clock second; if the host run took 1000 ms or more,
            // the sleep is zero.
            Thread.sleep(Math.max(0, 1000 - (System.currentTimeMillis() - start)));
        }
        // The last reading, 77, is shown padded to three digits with the BPM suffix.
        assertEquals("077BPM", ((TextView) main.findViewById(R.id.heart_rate_text_view)).getText().toString());
        // A walking cadence near 120 a minute (the wall clock's jitter moves it a little; the
        // service blends only rates under 160), not the band's step total.
        int walking = Integer.parseInt(cadence.getText().toString());
        assertTrue("cadence " + walking, walking > 0 && walking < 160);
        for (String shown : cadencesShown) {
            assertTrue("shown as cadence: " + shown, Integer.parseInt(shown) < 160);
        }

        main.findViewById(R.id.start_stop_button).performClick();
        run.host.run(1000);
        List<byte[]> commands = run.band.written(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID);
        // The last write on the heart-rate characteristic must be the stop command.
        assertArrayEquals(Protocol.CONTINOUS_HEART_RATE_SCAN_STOP, commands.get(commands.size() - 1));
        assertEquals(main.getString(R.string.touch_to_measure),
                ((TextView) main.findViewById(R.id.status_label)).getText().toString());
        List<SessionEntry> sessions = SessionEntry.getAll();
        assertEquals(1, sessions.size());
        List<HeartRateEntry> entries = sessions.get(0).items();
        assertEquals(2, entries.size());
        // Without the 77, each batch is 70..76, and 511 / 7 = 73.
        for (HeartRateEntry entry : entries) {
            // 70..77 without the highest reading
            assertEquals(73, entry.heartRate);
            assertTrue(entry.stepsPerMinute > 0);
        }
    }
}
