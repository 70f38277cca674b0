/*
 * Callbacks through which GattManager passes each GATT event on to its owner, with the same
 * signatures as BluetoothGattCallback. GattManager calls them after its own handling: for reads
 * and writes, the command permit is already released.
 */
package ble.gattmanager;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;

public interface GattManagerListener {

    /**
     * On STATE_DISCONNECTED, GattManager has already closed and cleared its handle before this
     * runs.
     */
    void onConnectionStateChange(BluetoothGatt gatt, int status, int newState);

    void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status);

    void onServicesDiscovered(BluetoothGatt gatt, int status);

    void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);

    void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic);

    void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status);
}
