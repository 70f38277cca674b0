package miband.callbacks;

import android.bluetooth.BluetoothDevice;

/**
 * This interface uses to confirm synchronization between band and a mobile device
 */
public interface BandSyncedCallback {
    /**
     * Receives the Bluetooth device whose synchronization with the band completed.
     */
    void bandSynced(BluetoothDevice device);
}
