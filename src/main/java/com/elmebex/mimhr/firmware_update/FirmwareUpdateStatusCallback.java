/*
 * Receives upload start, failure, end and percentage progress notifications.
 */
package com.elmebex.mimhr.firmware_update;

public interface FirmwareUpdateStatusCallback {
    void onFirmwareUpdateStart();
    void onFirmwareUpdateFail();
    void onFirmwareUpdateEnd();
    void onProgressChange(int progress);
}
