/*
 * Device event built by EventFactory for the BLE disconnected status.
 */
package ble.communication.uievents;

import ble.MiBandDevice;

public class BLEDeviceDisconnected extends DeviceEvent {
    public BLEDeviceDisconnected(MiBandDevice device) {
        super(device);
    }
}
