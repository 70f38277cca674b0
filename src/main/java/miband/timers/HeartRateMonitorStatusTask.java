package miband.timers;

import android.content.Context;

import ble.communication.BroadcastSender;
import ble.communication.ServiceRequestType;

import java.util.TimerTask;

/**
 * Runs every second. After 10 seconds without a heart rate result it asks to set up the band again
 * (at most once per 5 seconds); after 180 seconds without a result it stops the heart rate scan.
 */

public class HeartRateMonitorStatusTask extends TimerTask {

    private final Context context;
    /**
     * Both counters are static, so every instance and clearTimeout share one timeout state.
     */
    private static long timeSinceLastResult = 0;
    private static long timeUntilNextSetup = 0;

    public HeartRateMonitorStatusTask(Context context) {
        this.context = context;
    }

    /**
     * Call on each heart rate result; otherwise the setup and stop thresholds keep advancing.
     */
    public static void clearTimeout() {
        timeSinceLastResult = 0;
    }

    @Override
    public void run() {
        try {
            BroadcastSender sender = new BroadcastSender(context);
            // Assumes the task is scheduled once per second; each run counts as 1000 ms.
            timeSinceLastResult += 1000;

            if (timeUntilNextSetup > 0)
                timeUntilNextSetup -= 1000;

            // The 5000 ms cooldown spaces band setup requests five runs apart while results stay
            // missing.
            if (timeSinceLastResult > 10000 && timeUntilNextSetup == 0) {
                timeUntilNextSetup = 5000;
                sender.sendBroadcast(ServiceRequestType.EVENT_SETUP_BAND);
            }

            if (timeSinceLastResult > 180000) {
                // Resetting before the stop broadcast means another 180 s must pass before the
                // next stop is sent.
                timeSinceLastResult = 0;
                sender.sendBroadcast(ServiceRequestType.EVENT_HEART_RATE_SCAN_STOP);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
        }
    }
}
