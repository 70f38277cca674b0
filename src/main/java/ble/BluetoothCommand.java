/*
 * Single operation run against a GATT connection, returning a boolean result.
 */
package ble;

import android.bluetooth.BluetoothGatt;

public interface BluetoothCommand {

	public boolean execute(BluetoothGatt gatt);
}
