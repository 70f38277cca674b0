/*
 * Event subclass wrapping the BluetoothGattCharacteristic passed to its constructor, which
 * subscribers read back through getCharacteristic.
 */
package miband.events;

import android.bluetooth.BluetoothGattCharacteristic;

import ble.communication.uievents.Event;

public class EventCharacteristicWriteDone extends Event {

    /**
     * Package access, so other classes in miband.events can read this field directly.
     */
    BluetoothGattCharacteristic characteristic;

    public EventCharacteristicWriteDone(BluetoothGattCharacteristic characteristic) {
        this.characteristic = characteristic;
    }

    public BluetoothGattCharacteristic getCharacteristic() {
        return characteristic;
    }
}
