/*
 * Base for events that carry a MiBandDevice; the device may be null.
 */
package ble.communication.uievents;

import ble.MiBandDevice;

public class DeviceEvent extends Event {

    MiBandDevice device;

    public DeviceEvent(MiBandDevice device) {
        this.device = device;
    }

    public MiBandDevice getDevice() {
        return this.device;
    }
}
