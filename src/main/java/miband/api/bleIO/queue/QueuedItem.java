/*
 * Bundles a target service UUID, characteristic UUID, payload bytes and a BleCallback into one
 * queue entry. Fields are set only in the constructor and read through getters. getValue returns
 * the stored array itself, so changing that array changes the entry.
 */
package miband.api.bleIO.queue;

import java.util.UUID;

import miband.api.bleIO.BleCallback;

public class QueuedItem {
    private UUID serviceUUID;
    private UUID characteristicUUID;
    private byte[] value;
    private BleCallback callback;

    public QueuedItem(UUID serviceUUID, UUID characteristicUUID, byte[] value, BleCallback callback) {
        this.serviceUUID = serviceUUID;
        this.characteristicUUID = characteristicUUID;
        this.value = value;
        this.callback = callback;
    }

    public UUID getServiceUUID() {
        return serviceUUID;
    }

    public UUID getCharacteristicUUID() {
        return characteristicUUID;
    }

    public byte[] getValue() {
        return value;
    }

    public BleCallback getCallback() {
        return callback;
    }
}
