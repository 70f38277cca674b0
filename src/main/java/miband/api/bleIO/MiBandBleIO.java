/*
 * Turns GATT events into per-characteristic callbacks for a BLE communication service. On connect
 * it starts service discovery. Discovered characteristics are cached by UUID and the service is
 * told, after which reads, writes and notification subscriptions look them up there. Each read or
 * write stores one pending callback under the characteristic's UUID, and the matching GATT
 * completion removes it and reports either success or the GATT status. Notifications go to
 * persistent listeners keyed the same way, and a GattManager must be set before any I/O is sent.
 */
package miband.api.bleIO;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import ble.BleCommunicationService;
import ble.gattmanager.GattManager;
import ble.gattmanager.GattManagerListener;

import java.util.HashMap;
import java.util.UUID;

import miband.api.bleIO.listeners.NotifyListener;

public class MiBandBleIO implements GattManagerListener {

    private GattManager gattManager;
    private BleCommunicationService service;
    /**
     * Pending one-shot callbacks keyed by characteristic UUID. A read and a write on the same UUID
     * share one slot, so a second request issued before the first completes replaces the first
     * callback.
     */
    private HashMap<UUID, BleCallback> callbacksMap;
    /**
     * Filled only by onServicesDiscovered and emptied on disconnect, so a lookup before discovery
     * yields null.
     */
    private HashMap<UUID, BluetoothGattCharacteristic> characteristicsMap;
    /**
     * Unlike callbacksMap entries, listeners stay in place after they fire and are not cleared by
     * disconnect.
     */
    private HashMap<UUID, NotifyListener> notifyListeners = new HashMap<>();

    public MiBandBleIO(BleCommunicationService service) {
        this.service = service;
        callbacksMap = new HashMap<>();
        characteristicsMap = new HashMap<>();
    }

    public void setGattManager(GattManager gattManager) {
        this.gattManager = gattManager;
    }

    public GattManager getGattManager() {
        return gattManager;
    }

    /**
     * Chains a write and then a read of the same characteristic. A successful write triggers the
     * read, whose result reaches the caller's callback, while a failed write skips the read and
     * goes straight to callback.onFail.
     */
    public void writeAndRead(final UUID uuid, byte[] valueToWrite, final BleCallback callback) {
        BleCallback readCallback = new BleCallback() {
            @Override
            public void onSuccess(Object characteristic) {
                readCharacteristic(uuid, callback);
            }

            @Override
            public void onFail(int error, String description) {
                callback.onFail(error, description);
            }
        };
        writeCharacteristic(uuid, valueToWrite, readCallback);
    }

    /**
     * The callback is stored before the read is issued so that onCharacteristicRead can find it.
     * With no GattManager set, nothing is sent and the callback is never called.
     */
    public void readCharacteristic(UUID characteristicUUID, BleCallback callback) {
        if (gattManager != null) {
            callbacksMap.put(characteristicUUID, callback);
            BluetoothGattCharacteristic chara = characteristicsMap.get(characteristicUUID);
            gattManager.readCharacteristic(chara);
        }
    }

    public void writeCharacteristic(UUID characteristicUUID, byte[] value, BleCallback callback) {
        if (gattManager != null) {
            callbacksMap.put(characteristicUUID, callback);
            BluetoothGattCharacteristic chara = characteristicsMap.get(characteristicUUID);
            gattManager.writeCharacteristic(chara, value);
        }
    }

    /**
     * The listener is stored only when connected and when the characteristic came from the last
     * discovery. Otherwise the call returns without recording anything.
     */
    public void setNotifyListener(UUID characteristicId, NotifyListener listener) {
        if (gattManager != null && gattManager.getConnectedGatt() != null) {
            BluetoothGattCharacteristic chara = characteristicsMap.get(characteristicId);
            if (chara != null) {
                gattManager.enableCharacteristicNotification(chara);
                notifyListeners.put(characteristicId, listener);
            }
        }
    }

    //Implementations of GattManagerListener callbacks
    @Override
    public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
        // A connection starts discovery, whose result arrives in onServicesDiscovered, and every
        // other state asks the service to reconnect.
        if (newState == BluetoothProfile.STATE_CONNECTED) {
            gatt.discoverServices();
        } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
            service.reconnect();
        } else {
            service.reconnect();
        }
    }

    @Override
    public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onDescriptorRead(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {

    }

    @Override
    public void onServicesDiscovered(BluetoothGatt gatt, int status) {
        // Cleared first so characteristics from an earlier connection don't remain. If a UUID
        // appears in several services, the last one iterated wins.
        characteristicsMap.clear();
        for(BluetoothGattService service : gatt.getServices()) {
            for(BluetoothGattCharacteristic chara : service.getCharacteristics()) {
                characteristicsMap.put(chara.getUuid(), chara);
            }
        }
        // Signals that the cache is ready, so callers can start reads, writes and subscriptions.
        service.characteristicsDiscovered();
    }

    @Override
    public void onCharacteristicRead(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        if (callbacksMap.containsKey(uuid)) {
            BleCallback callback = callbacksMap.get(uuid);
            if (callback != null) {
                // Removed first so a callback may register a new one for the same UUID
                callbacksMap.remove(uuid);
                // Any status other than GATT_SUCCESS is passed as the error code to onFail.
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onSuccess(characteristic);
                } else {
                    callback.onFail(status, "read failed");
                }
            }
        }
    }

    @Override
    public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
        // Listeners receive the raw bytes from getValue, and changes on UUIDs with no listener are
        // ignored.
        if (notifyListeners.containsKey(characteristic.getUuid())) {
            notifyListeners.get(characteristic.getUuid()).onNotify(characteristic.getValue());
        }
    }

    @Override
    public void onCharacteristicWrite(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic, int status) {
        UUID uuid = characteristic.getUuid();
        if (callbacksMap.containsKey(uuid)) {
            BleCallback callback = callbacksMap.get(uuid);
            if (callback != null) {
                // Removed first so a callback may register a new one for the same UUID
                callbacksMap.remove(uuid);
                if (status == BluetoothGatt.GATT_SUCCESS) {
                    callback.onSuccess(characteristic);
                } else {
                    callback.onFail(status, "write failed");
                }
            }
        }
    }

    /**
     * Pending callbacks are dropped without ever firing, and the cache is emptied, so a new
     * discovery is needed before further I/O. Notify listeners are kept.
     */
    public void disconnect() {
        callbacksMap.clear();
        characteristicsMap.clear();
        gattManager.disconnect();
    }

    /**
     * Returns null for any UUID not seen in the last discovery.
     */
    public BluetoothGattCharacteristic getCharacteristic(UUID uuid) {
        return characteristicsMap.get(uuid);
    }
}
