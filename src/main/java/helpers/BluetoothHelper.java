package helpers;

import android.bluetooth.BluetoothAdapter;

/**
 * Guards Bluetooth work on devices (or emulators) that have no Bluetooth adapter at all.
 */
public class BluetoothHelper {
    /**
     * Runs the task on the calling thread, and only when an adapter exists; whether Bluetooth is
     * switched on is left to the task.
     */
    public static void runIfBluetoothAvailable(Runnable runnable) {
        if (BluetoothAdapter.getDefaultAdapter() != null) {
            runnable.run();
        }
    }
}
