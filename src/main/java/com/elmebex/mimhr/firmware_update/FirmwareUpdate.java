/*
 * Runs a firmware transfer over BLE as a chain of callbacks rather than a blocking loop. The
 * constructor attaches a notification listener to the firmware control characteristic and writes
 * the start command, and each success notification triggers the next step. Data chunks are paced
 * by EventBus write-done events: each completed write to the data characteristic sends the next
 * 20-byte chunk. The counters iterator, progress and progressInPercentage carry the position
 * between these callbacks, and the status callback is told of start, percentage, end and failure.
 */
package com.elmebex.mimhr.firmware_update;

import java.util.Arrays;

import miband.api.MiBandUUID;
import miband.api.bleIO.MiBandBleIO;
import miband.api.bleIO.listeners.NotifyListener;
import miband.events.EventCharacteristicWriteDone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

/**
 * Firmware update process handler class
 *
 * <p>
 * The firmware update process is handled in the following steps:
 * 1 - Write the first byte (code: 0x01) and firmware size bytes to UUID_CHARACTERISTIC_FIRMWARE.
 *     Wait for a notification with the value: buf[1] == 0x01 and buf[2] == 0x01 (success).
 *     If success, continue with step 2.
 * 2 - Write (code: 0x03) to UUID_CHARACTERISTIC_FIRMWARE to start firmware data transmission
 * 3 - In a loop, send 20 byte data chunks via UUID_CHARACTERISTIC_FIRMWARE_DATA characteristic.
 *     Acknowledgement of each data chunk is done via onCharacteristicsWrite method (so this
 *     process is handled via events). Every 100 chunks sync data is sent.
 *     When the last chunk (remaining bytes) is sent, continue with step 4.
 * 4 - When all the data is sent, sync data (0x00) is sent via UUID_CHARACTERISTIC_FIRMWARE.
 *     Wait for a notification with buf[1] == 0x03 and buf[2] == 0x01, then continue with step 5.
 * 5 - Send the CRC16 (2 bytes check) using UUID_CHARACTERISTIC_FIRMWARE and the command code (0x04)
 *     followed by the 2 bytes of the CRC16. Wait for a notification, if:
 *         buf[1] == 0x04 and buf[2] == 0x01 = success.
 *     A notification with buf[2] == 0x06 is handled as failure.
 * 6 - Complete the firmware process by sending 0x05 to UUID_CHARACTERISTIC_FIRMWARE. Process done.
 *</p>
 */
public class FirmwareUpdate {
    private MiBandBleIO miBandIO;
    private Firmware firmware;
    private FirmwareUpdateStatusCallback firmwareUpdateStatusCallback;

    private byte[] fwFileData;
    private int fwSize;
    private int numberOfPackets;

    private final int maxPacketLength = 20;
    private int progress = 0;
    private int progressInPercentage = 0;
    private float prevProgress = 0;
    private int iterator = 0;

    private NotifyListener firmwareListener = new NotifyListener() {
        @Override
        public void onNotify(byte[] value) {
            // The notification needs at least three bytes: value[1] names the command being
            // answered and value[2] its status, where 1 moves on to the step for that command and
            // 6 reports failure.
            if (value[2] == 0x1) {
                switch (value[1]) {
                    case 0x1:
                        if (firmwareUpdateStatusCallback != null)
                            firmwareUpdateStatusCallback.onFirmwareUpdateStart();
                        firmwareUpdateSendData();
                        break;
                    case 0x3:
                        sendChecksum();
                        break;
                    case 0x4:
                        // Once the CRC is accepted, the finishing command 5 is written and the end
                        // is reported right away, without waiting for any reply to it.
                        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, new byte[] {5}, null);
                        if (firmwareUpdateStatusCallback != null)
                            firmwareUpdateStatusCallback.onFirmwareUpdateEnd();
                        break;
                    default:
                }
            } else if (value[2] == 0x6) {
                EventBus.getDefault().unregister(FirmwareUpdate.this);
                if (firmwareUpdateStatusCallback != null)
                    firmwareUpdateStatusCallback.onFirmwareUpdateFail();
            }
        }
    };

    public FirmwareUpdate(final MiBandBleIO miBandIO, Firmware firmware, FirmwareUpdateStatusCallback firmwareUpdateStatusCallback) {
        this.miBandIO = miBandIO;
        this.firmware = firmware;
        this.firmwareUpdateStatusCallback = firmwareUpdateStatusCallback;
        // The listener is attached before the start command goes out, so the reply to that command
        // is not missed.
        miBandIO.setNotifyListener(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, firmwareListener);
        firmwareUpdateInit();
    }

    private void firmwareUpdateInit() {
        byte[] fwBytes = new byte[4];
        byte[] fwSizeBytes = firmware.getFwSizeBytes();

        // The layout is command 1 followed by the three size bytes, low first; for example, 100000
        // bytes gives {0x01, 0xA0, 0x86, 0x01}.
        fwBytes[0] = 0x1;
        fwBytes[1] = fwSizeBytes[0];
        fwBytes[2] = fwSizeBytes[1];
        fwBytes[3] = fwSizeBytes[2];

        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, fwBytes, null);
    }

    private void firmwareUpdateSendData() {
        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, new byte[] {0x3}, null);
        sendData();
    }

    private void sendData() {
        fwFileData = firmware.getFwFileData();
        fwSize = firmware.getFwSize();
        // Integer division counts only full 20-byte chunks; for example, 1050 bytes gives 52
        // chunks covering 1040 bytes, and sendLastChunk sends the remaining 10.
        numberOfPackets = fwSize / maxPacketLength;
        iterator = 0;
        // Registration must come before the first write, so that the write-done event for chunk 0
        // is caught and sends chunk 1.
        EventBus.getDefault().register(this);
        sendDataChunk(0);
    }

    /**
     * Subset of fwFileData data array send to DEVICE
     * and passed to miband
     */
    private void sendDataChunk(int chunkIndex) {
        // Chunk i covers bytes i*20 up to i*20+20; for every i below numberOfPackets this range
        // lies inside the data.
        byte[] data = Arrays.copyOfRange(fwFileData, chunkIndex * maxPacketLength, chunkIndex * maxPacketLength + maxPacketLength);
        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE_DATA, data, null);
        progress = progress + maxPacketLength;
        this.iterator++;
        // The percentage is chunks sent divided by full chunks; for example, 26 of 52 gives 50.
        progressInPercentage = (int) (((float)this.iterator / numberOfPackets) * 100);
    }

    /**
     * Remaining data that was not pushed to DEVICE
     * and passed to miband
     */
    private void sendLastChunk() {
        // When the size is a multiple of 20, progress already equals fwSize, so no extra chunk is
        // written and only the sync command follows.
        if (progress < fwSize) {
            byte[] data = Arrays.copyOfRange(fwFileData, progress, fwSize);
            miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE_DATA, data, null);
        }
        sendSyncData();
        // Unregistering here keeps the write-done event for this last chunk away from
        // onCharacteristicsWrite. There, iterator already equals numberOfPackets, so sendLastChunk
        // would run again.
        EventBus.getDefault().unregister(this);
    }

    /**
     * Sends the sync command (0x00)
     */
    private void sendSyncData() {
        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, new byte[] {0x0}, null);
    }

    private void sendChecksum() {
        byte[] crc16Bytes = firmware.getCrc16Bytes();
        byte[] fwBytes = new byte[3];

        fwBytes[0] = 0x4;
        fwBytes[1] = crc16Bytes[0];
        fwBytes[2] = crc16Bytes[1];

        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, fwBytes, null);
    }

    @Subscribe
    public void onCharacteristicsWrite(EventCharacteristicWriteDone event) {
        // Writes to other characteristics, including the control commands sent during the
        // transfer, also post this event; comparing the UUID strings filters them out.
        if (event.getCharacteristic().getUuid().toString().equals(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE_DATA.toString())) {
            // The callback fires only when the integer percentage changes, so it sees each value
            // once rather than once per chunk.
            if (prevProgress != progressInPercentage) {
                prevProgress = progressInPercentage;
                if (firmwareUpdateStatusCallback != null)
                    firmwareUpdateStatusCallback.onProgressChange(progressInPercentage);
            }
            if (this.iterator < numberOfPackets) {
                sendDataChunk(this.iterator);
                // A sync command follows every 100th chunk, at iterator values 100, 200 and so on.
                if (this.iterator > 0 && this.iterator % 100 == 0)
                    sendSyncData();
            } else {
                sendLastChunk();
            }
        }
    }
}
