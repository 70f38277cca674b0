/*
 * Operations the app calls on a connected band: setup, heart-rate scans, firmware and watchface
 * uploads, vibration, alarms, activity sync and language.
 */
package miband.api;

import ble.MiBandDevice;

import database.MiBandAlarm;

import java.util.List;

import miband.api.bleIO.BleCallback;
import miband.api.bleIO.MiBandBleIO;

public interface MiBandInterface {

    MiBandBleIO getIO();

    MiBandDevice getMiBandDevice();

    /**
     * The callback reports when setup has completed; MiBand4 calls onSuccess(null) only after
     * authentication.
     */
    void doInitialSetup(BleCallback callback);

    String getVersion();

    void startHeartRateScan();

    void stopHeartRateScan();

    void continueHeartRateScan();

    void scanSingleHeartRate();

    void startFirmwareUpdate(String path);

    int getFirmwareUpdateProgress();

    void startWatchfaceUpload(final String path);

    void startVibration(byte[] pattern);

    void disconnect();

    void setAlarms(List<MiBandAlarm> alarms);

    void syncActivity();

    void changeLanguage(byte[] protocol);
}
