/*
 * Loads a firmware image from a file into memory and keeps what a transfer needs: the raw bytes,
 * the size as an int and as three low-byte-first bytes, a version string set by the caller, and a
 * CRC16 returned on request as two low-byte-first bytes. setFirmwareFile must succeed before the
 * size and data getters return real values. It returns the file's MD5 as lowercase hex, or null
 * when opening or reading fails.
 */
package com.elmebex.mimhr.firmware_update;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;

public class Firmware {
    private String firmwareVersion;
    private int crc16;
    private byte[] fwFileData;
    private byte[] fwSizeBytes;
    private int fwSize;

    public void setFirmwareVersion(String firmwareVersion) {
        this.firmwareVersion = firmwareVersion;
    }

    public void setCrc16(int crc16) {
        this.crc16 = crc16;
    }


    /**
     * Both arrays are cleared first, so a failed load leaves them null. The size comes from the
     * stream's available() count, and the image is read by a single read call into an array of
     * exactly that length.
     */
    public String setFirmwareFile(String filePath) {
        fwFileData = null;
        fwSizeBytes = null;
        String md5 = null;
        File fwFile = new File(filePath);
        InputStream in;
        try {
            in = new FileInputStream(fwFile);
        } catch (FileNotFoundException e) {
            e.printStackTrace();
            return md5;
        }
        try {
            fwSize = in.available();

            fwSizeBytes = intToBytes3Bytes(fwSize);
        } catch (IOException e) {
            e.printStackTrace();
            try { in.close(); } catch (IOException ignored) { }
            return md5;
        }
        try {
            fwFileData = new byte[fwSize];
            in.read(fwFileData);
            in.close();
        } catch (IOException e) {
            e.printStackTrace();
            try { in.close(); } catch (IOException ignored) { }
            return md5;
        }
        md5 = calculateMD5(fwFileData);
        return md5;
    }


    public static String calculateMD5(byte[] data) {
        MessageDigest mdEnc = null;
        try {
            mdEnc = MessageDigest.getInstance("MD5");
        } catch (NoSuchAlgorithmException e) {
            System.out.println("Exception while encrypting to md5");
            e.printStackTrace();
        }
        mdEnc.update(data, 0, data.length);
        // BigInteger with signum 1 reads the digest as unsigned but drops leading zero digits, so
        // a digest starting with 0x0a prints as 31 characters; the loop pads it back to the fixed
        // 32-character width.
        String md5 = new BigInteger(1, mdEnc.digest()).toString(16);
        while (md5.length() < 32) {
            md5 = "0" + md5;
        }
        return md5;
    }

    public byte[] getFwSizeBytes() {
        return fwSizeBytes;
    }

    public String getFirmwareVersion() {
        return firmwareVersion;
    }

    public int getFwSize() {
        return fwSize;
    }

    /**
     * Low byte first and bits above 24 are dropped: 100000 (0x0186A0) gives {0xA0, 0x86, 0x01}.
     */
    public static byte[] intToBytes3Bytes(int param) {
        byte[] data = new byte[3];
        data[0] = (byte) (param & 0xff);
        data[1] = (byte) ((param >> 8) & 0xff);
        data[2] = (byte) ((param >> 16) & 0xff);
        return data;
    }

    public static byte[] intToBytes2Bytes(int param) {
        byte[] data = new byte[2];
        data[0] = (byte) (param & 0xff);
        data[1] = (byte) ((param >> 8) & 0xff);
        return data;
    }

    public byte[] getFwFileData() {
        return fwFileData;
    }

    public byte[] getCrc16Bytes() {
        return intToBytes2Bytes(crc16);
    }

    @Override
    public String toString() {
        return  "Firmware{, crc16=" + crc16 +
                ", fwFileData=" + Arrays.toString(fwFileData) +
                ", fwSizeBytes=" + Arrays.toString(fwSizeBytes) +
                ", fwSize=" + fwSize +
                '}';
    }
}
