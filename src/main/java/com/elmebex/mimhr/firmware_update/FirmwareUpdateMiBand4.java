/*
 * Uploads a firmware, resource or watchface file to the band over two BLE characteristics: one
 * carries commands and the other carries data. The constructor registers a notify listener on the
 * command characteristic and then writes an init command. Notifications on the command
 * characteristic advance the steps. Byte 1 of each notification is matched against the commands
 * this class writes (0x01, 0x03, 0x04). An answer to 0x01 sends 0x03, an answer to 0x03 starts
 * streaming, and an answer to 0x04 writes a closing byte and reports the end. Streaming is paced
 * by EventBus write-done events: each finished data write sends the next 20-byte chunk until only
 * the remainder and the 0x04 command are left.
 */
package com.elmebex.mimhr.firmware_update;

import java.nio.ByteBuffer;
import java.util.Arrays;
import java.util.zip.CRC32;

import miband.api.MiBandUUID;
import miband.api.bleIO.MiBandBleIO;
import miband.api.bleIO.listeners.NotifyListener;
import miband.events.EventCharacteristicWriteDone;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

public class FirmwareUpdateMiBand4 {
    /**
     * Set by getFileType. It is true unless the file starts with the watchface or resource header,
     * and it selects 0x05 or 0x00 as the closing byte written after the answer to 0x04.
     */
    private boolean isFirmware = false;

    /**
     * These byte prefixes are compared against the start of the file data: the watchface and
     * resource headers choose the type byte, and NEWRES_HEADER adds a trailing 0x02 to the init
     * command.
     */
    private static final byte[] RES_HEADER = new byte[]{'H', 'M', 'R', 'E', 'S'};
    private static final byte[] NEWRES_HEADER = new byte[]{'N', 'E', 'R', 'E', 'S'};
    private static final byte[] WATCHFACE_HEADER = new byte[]{'H', 'M', 'D', 'I', 'A', 'L', 0};
    private static final byte[] FT_HEADER = new byte[]{'H', 'M', 'Z', 'K'};
    private static final byte[] NEWFT_HEADER = new byte[]{'N', 'E', 'Z', 'K'};

    private byte firmwareType;
    private int fwSize;

    /**
     * Set once the closing byte is written; after that, a non-firmware upload no longer restarts
     * when the device answers command 0x01 again.
     */
    private boolean checksumCommandSend = false;

    /**
     * Size of every data chunk except the last. For example, a 1050-byte file gives
     * numberOfPackets 52 (1040 bytes), and sendLastChunk writes the remaining 10 bytes.
     */
    private final int maxPacketLength = 20;
    private byte[] fwFileData;
    private int numberOfPackets;
    private int progress = 0;
    private int progressInPercentage = 0;
    /**
     * Holds the last reported percentage, so onProgressChange fires only when the whole-number
     * percentage changes and not on every chunk.
     */
    private float prevProgress = 0;

    public final static int COMPRESSED_RES_HEADER_OFFSET = 9;
    public final static int COMPRESSED_RES_HEADER_OFFSET_NEW = COMPRESSED_RES_HEADER_OFFSET + 4;
    public final static int FONT_TYPE_OFFSET = 9;

    private MiBandBleIO miBandIO;
    private NotifyListener firmwareListener;
    private Firmware firmware;
    private FirmwareUpdateStatusCallback firmwareUpdateStatusCallback;
    /**
     * Index of the next chunk to send; it also counts the chunks sent so far and drives the
     * percentage.
     */
    private int iterator = 0;

    /**
     * The listener is registered before firmwareUpdateInit writes the init command, so the
     * device's answer to that command reaches onNotify.
     */
    public FirmwareUpdateMiBand4(final MiBandBleIO miBandIO, Firmware firmware, FirmwareUpdateStatusCallback firmwareUpdateStatusCallback) {
        firmwareListener = new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                // Only notifications whose byte 2 is 1 advance the upload; byte 1 names the
                // command being answered, and byte 2 equal to 6 aborts instead.
                if (data[2] == 1) {
                    switch (data[1]) {
                        case 1:
                            // The first answer to 0x01 always proceeds; a repeat answer proceeds
                            // for firmware files, or for other files only until the closing byte
                            // has gone out.
                            if (isFirmware || !checksumCommandSend) {
                                if (FirmwareUpdateMiBand4.this.firmwareUpdateStatusCallback != null) {
                                    FirmwareUpdateMiBand4.this.firmwareUpdateStatusCallback.onFirmwareUpdateStart();
                                }
                                firmwareUpdateSendDataInit();
                            }
                            break;
                        case 3:
                            sendData();
                            break;
                        case 4:
                            if (isFirmware) {
                                FirmwareUpdateMiBand4.this.miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, new byte[]{0x05}, null);
                            } else {
                                FirmwareUpdateMiBand4.this.miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, new byte[]{0x00}, null);
                            }
                            checksumCommandSend = true;
                            if (FirmwareUpdateMiBand4.this.firmwareUpdateStatusCallback != null) {
                                FirmwareUpdateMiBand4.this.firmwareUpdateStatusCallback.onFirmwareUpdateEnd();
                            }
                            break;
                    }
                } else if (data[2] == 6) {
                    // Stops write-done events from driving sendDataChunk, so no further chunks are
                    // written after the failure.
                    EventBus.getDefault().unregister(FirmwareUpdateMiBand4.this);
                    if (FirmwareUpdateMiBand4.this.firmwareUpdateStatusCallback != null) {
                        FirmwareUpdateMiBand4.this.firmwareUpdateStatusCallback.onFirmwareUpdateFail();
                    }
                }
            }
        };
        this.miBandIO = miBandIO;
        this.firmware = firmware;
        this.firmwareUpdateStatusCallback = firmwareUpdateStatusCallback;
        miBandIO.setNotifyListener(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, firmwareListener);
        firmwareUpdateInit();
    }

    /**
     * Checks the first 7 bytes against the watchface header and then the first 5 against the
     * resource header, returning 0x08, 0x02 or 0. A file shorter than a header is zero-padded by
     * copyOfRange rather than throwing.
     */
    protected byte getFileType() {
        int fileType = 0;
        if (Arrays.equals(Arrays.copyOfRange(firmware.getFwFileData(), 0, WATCHFACE_HEADER.length), WATCHFACE_HEADER)) {
            isFirmware = false;
            fileType = 0x08;
        } else if (Arrays.equals(Arrays.copyOfRange(firmware.getFwFileData(), 0, RES_HEADER.length), RES_HEADER)) {
            isFirmware = false;
            fileType = 0x02;
        } else isFirmware = true;
        return (byte) fileType;
    }

    /**
     * The init command is 0x01, the type byte, three size bytes, 0x00, then the CRC32 in reversed
     * byte order. For example, a CRC of 0x11223344 is written as 44 33 22 11. Files starting with
     * the NEWRES header get one extra byte, 0x02, making 11 bytes.
     */
    private void firmwareUpdateInit() {
        firmwareType = getFileType();
        byte[] fwSizeBytes = firmware.getFwSizeBytes();
        byte[] crc32 = getCRC32Bytes();
        byte[] init = {0x01, firmwareType, fwSizeBytes[0], fwSizeBytes[1], fwSizeBytes[2], 0x00, (byte) (crc32[3] & 0xFF), (byte) (crc32[2] & 0xFF), (byte) (crc32[1] & 0xFF), (byte) (crc32[0] & 0xFF)};
        if (Arrays.equals(Arrays.copyOfRange(firmware.getFwFileData(), 0, NEWRES_HEADER.length), NEWRES_HEADER)) {
            init = Arrays.copyOf(init, init.length + 1);
            init[init.length - 1] = 0x02;
        }
        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, init, null);
    }

    /**
     * The long CRC value is narrowed to int, which keeps its low 32 bits, and putInt stores them
     * big-endian; firmwareUpdateInit reverses that order.
     */
    private byte[] getCRC32Bytes() {
        CRC32 firmwareCRC = new CRC32();
        firmwareCRC.update(firmware.getFwFileData());
        return ByteBuffer.allocate(4).putInt((int) firmwareCRC.getValue()).array();
    }

    private void firmwareUpdateSendDataInit() {
        //send firmware update preparation command
        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, new byte[]{0x03}, null);
    }

    /**
     * Registering on EventBus here is what makes each write-done event trigger the next chunk;
     * chunk 0 is sent directly to start the chain.
     */
    private void sendData() {
        fwFileData = firmware.getFwFileData();
        fwSize = firmware.getFwSize();
        numberOfPackets = fwSize / maxPacketLength;
        iterator = 0;
        EventBus.getDefault().register(this);
        sendDataChunk(0);
    }

    private void sendDataChunk(int i) {
        // For every index below numberOfPackets, the range lies fully inside the file data.
        byte[] packet = Arrays.copyOfRange(fwFileData, i * maxPacketLength, i * maxPacketLength + maxPacketLength);
        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE_DATA, packet, null);
        progress += maxPacketLength;
        iterator++;
        // Percentage of full chunks sent; for example, 26 of 52 gives 50.
        progressInPercentage = (int) (((float) iterator / numberOfPackets) * 100);
    }

    /**
     * progress equals 20 times the chunks sent, so the tail starts right after the last full
     * chunk. A size that is an exact multiple of 20 sends no tail. Unregistering ends the chunk
     * loop.
     */
    private void sendLastChunk() {
        if (progress < fwSize) {
            byte[] packetLast = Arrays.copyOfRange(fwFileData, progress, fwSize);
            miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE_DATA, packetLast, null);
        }
        EventBus.getDefault().unregister(this);
    }

    /**
     * Written after every 100th chunk during streaming.
     */
    private void sendSyncData() {
        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, new byte[]{0x00}, null);
    }

    private void sendConfirmData() {
        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, new byte[]{0x04}, null);
    }

    private void sendChecksum() {
        byte[] crc = firmware.getCrc16Bytes();
        miBandIO.writeCharacteristic(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, new byte[]{0x04, crc[0], crc[1]}, null);
    }

    /**
     * Reacts only to completed writes on the data characteristic, matched by UUID string, so
     * command writes never advance the stream. With 52 full chunks, the write-done event after
     * chunk 51 (iterator 52) sends the tail and the 0x04 command.
     */
    @Subscribe
    public void onCharacteristicsWrite(EventCharacteristicWriteDone event) {
        if (event.getCharacteristic().getUuid().toString().equals(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE_DATA.toString())) {
            if (prevProgress != progressInPercentage) {
                prevProgress = progressInPercentage;
                if (firmwareUpdateStatusCallback != null)
                    firmwareUpdateStatusCallback.onProgressChange(progressInPercentage);
            }
            if (iterator < numberOfPackets) {
                sendDataChunk(iterator);
                // iterator has already been incremented by sendDataChunk, so the 0x00 write
                // follows chunks 99, 199 and so on.
                if (iterator > 0 && iterator % 100 == 0)
                    sendSyncData();
            } else {
                sendLastChunk();
                sendConfirmData();
            }
        }
    }

}
