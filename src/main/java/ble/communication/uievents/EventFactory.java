/*
 * Turns a service status type and its Intent into the matching UI event. The payload for every
 * type is read from the single ARG_ACTION_DATA extra. getEvent switches on the status and calls
 * one small extractor for each payload kind: boolean, int, int array, String or serialized device.
 * A status with no case, and a scan status without results, yields a bare Event.
 */
package ble.communication.uievents;

import static ble.RequestKeys.ARG_ACTION_DATA;

import android.content.Intent;

import ble.MiBandDevice;
import ble.MiBandScanResults;
import ble.communication.ServiceStatusType;

import miband.events.FirmwareUpdateStateChangeEvent;
import miband.events.HeartRateMeasuredEvent;
import miband.events.StepsMeasuredEvent;

public class EventFactory {


    /**
     * Each case reads ARG_ACTION_DATA with the type its event expects, so the sender must have
     * stored the extra with that type; for example, STATUS_STEPS with an int extra of 4200 yields
     * a StepsMeasuredEvent built from 4200.
     */
    public static Event getEvent(ServiceStatusType statusType, Intent serviceIntent) {

        Event event;
        switch (statusType) {
            case STATUS_FOUND_DEVICES:
                // A missing extra gives null and falls through to a plain Event; an extra of
                // another Serializable type makes this cast throw ClassCastException.
                MiBandScanResults results = (MiBandScanResults) serviceIntent.getSerializableExtra(ARG_ACTION_DATA);
                if (results != null) {
                    event = new BleDevicesFound(results.getMiBandDevices());
                    break;
                }
                // no scan results delivered: plain event
                event = new Event();
                break;
            case STATUS_CONNECTED_DEVICE:
                // Both connected statuses produce the same BLEDeviceConnected event.
                event = new BLEDeviceConnected(device(serviceIntent));
                break;
            case STATUS_BLE_DEVICE_CONNECTED:
                event = new BLEDeviceConnected(device(serviceIntent));
                break;
            case STATUS_BLE_DEVICE_DISCONNECTED:
                event = new BLEDeviceDisconnected(device(serviceIntent));
                break;
            case STATUS_DEVICE_READY:
                event = new DeviceReadyEvent(device(serviceIntent));
                break;
            case STATUS_HEART_RATE:
                // A missing int extra reads as 0, so an absent reading arrives as 0 rather than
                // failing.
                event = new HeartRateMeasuredEvent(getInt(serviceIntent));
                break;
            case STATUS_STEPS:
                event = new StepsMeasuredEvent(getInt(serviceIntent));
                break;
            case STATUS_DEVICE_CONNECTING:
                event = new ConnectionStartedEvent();
                break;
            case STATUS_FIRMWARE_UPDATE:
                event = new FirmwareUpdateStateChangeEvent(getInt(serviceIntent));
                break;
            case STATUS_BATTERY_LEVEL:
                // BatteryLevelResponse indexes the array directly, so the extra must be an int
                // array of at least two entries.
                event = new BatteryLevelResponse(getIntArray(serviceIntent));
                break;
            case STATUS_FIRMWARE_VERSION:
                // The string is null when the extra is absent, and FirmwareVersionResponse stores
                // it as given.
                event = new FirmwareVersionResponse(getString(serviceIntent));
                break;

            case STATUS_HEART_RATE_SCAN_ACTIVE:
                event = new HeartRateScanActiveEvent(getBoolean(serviceIntent));
                break;

            case STATUS_SYNC_FINISHED:
                event = new ActivitySyncFinished();
                break;

            // Any status without its own case maps to a bare Event with no payload.
            default:
                event = new Event();
                break;
        }

        return event;
    }

    /**
     * Defaults to false when the extra is absent.
     */
    private static boolean getBoolean(Intent serviceIntent) {
        return serviceIntent.getBooleanExtra(ARG_ACTION_DATA, false);
    }

    private static int getInt(Intent serviceIntent) {
        return serviceIntent.getIntExtra(ARG_ACTION_DATA, 0);
    }

    private static int[] getIntArray(Intent serviceIntent) {
        return serviceIntent.getIntArrayExtra(ARG_ACTION_DATA);
    }

    private static String getString(Intent serviceIntent) {
        return serviceIntent.getStringExtra(ARG_ACTION_DATA);
    }

    private static MiBandDevice device(Intent serviceIntent) {
        return (MiBandDevice) serviceIntent.getSerializableExtra(ARG_ACTION_DATA);
    }
}
