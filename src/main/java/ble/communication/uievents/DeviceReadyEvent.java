/*
 * Device event built by EventFactory for STATUS_DEVICE_READY.
 */
package ble.communication.uievents;

import ble.MiBandDevice;

public class DeviceReadyEvent extends DeviceEvent {

    public DeviceReadyEvent(MiBandDevice device) {
        super(device);
    }
}
