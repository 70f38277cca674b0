/*
 * Event carrying the devices found by a scan, as one list.
 */
package ble.communication.uievents;

import ble.MiBandDevice;

import java.util.List;

public class BleDevicesFound extends Event {

    private final List<MiBandDevice> devices;

    /**
     * Keeps the caller's list itself, so later changes by either side are shared.
     */
    public BleDevicesFound(List<MiBandDevice> devices) {
        this.devices = devices;
    }

    public List<MiBandDevice> getDevices() {
        return devices;
    }
}
