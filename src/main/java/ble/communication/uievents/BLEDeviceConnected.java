/*
 * Device event built by EventFactory for both connected-device status types.
 */
package ble.communication.uievents;

import ble.MiBandDevice;

public class BLEDeviceConnected extends DeviceEvent {

    public BLEDeviceConnected(MiBandDevice device) {
        super(device);
    }
}
