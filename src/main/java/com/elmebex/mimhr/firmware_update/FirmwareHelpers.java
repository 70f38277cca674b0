/*
 * Maps the MD5 of a firmware file to a version string and CRC16 from a fixed table, and computes a
 * CRC16 over a byte array. The pair it returns matches the inputs of Firmware's setFirmwareVersion
 * and setCrc16, and the keys have the 32-character lowercase form that Firmware.calculateMD5
 * produces.
 */
package com.elmebex.mimhr.firmware_update;

import java.util.HashMap;

public class FirmwareHelpers {
    private HashMap<String, String> firmwareDictionary;
    public FirmwareHelpers() {

        firmwareDictionary = new HashMap<>();
    }

    /**
     * Checks if given md5 string belongs to a known firmware and returns an array
     * with the corresponding firmware version (FW_Version) and crc16 value (or null if unknown).
     *
     * @param md5 md5 of the firmware file
     * @return Object[] {firmwareVersion (String), crc16 (int) }
     */
    public Object[] getFirmwareInfo(String md5) {
        Object[] fwInfo;

        // A switch on a String needs md5 to be non-null, and it matches only exact lowercase text,
        // so an uppercase or unpadded hash falls to the default case.
        switch (md5) {
            case "a98ee8d6a04b3bb4aff472e2cc91c21b" :
                fwInfo = new Object[] {"1.0.0.39", 41899};
                break;
            case "abdd122897234f40b556f775ba0b9dc2" :
                fwInfo = new Object[] {"1.0.0.53", 49197};
                break;
            case "804903543b7958c1b4f9b5c0e420bcb5" :
                fwInfo = new Object[] {"1.0.1.28", 32450};
                break;
            case "3ae6d0abe06006fbcf0d1685ad8231bb" :
                fwInfo = new Object[] {"1.0.1.34", 51770};
                break;
            case "470641716d9e63115b839cb38eaafce7" :
                fwInfo = new Object[] {"1.0.1.39", 3929};
                break;
            case "045edd2b2df5876f777a14eb3bc29966" :
                fwInfo = new Object[] {"1.0.1.47", 56515};
                break;
            case "fab6db03feda30b7e16ff3b28e5a1819" :
                fwInfo = new Object[] {"1.1.0.14_fr", 15155};
                break;
            case "7d04c258580da11f357d5de777bbcb66" :
                fwInfo = new Object[] {"1.1.0.14_eng", 14760};
                break;
            case "2522d5a466d1c0def72c8dba9b70a31a" :
                fwInfo = new Object[] {"1.1.0.14_de", 45814};
                break;
            case "cbc34eee23712f926dd13f57ed0684fe" :
                fwInfo = new Object[] {"1.1.0.14_ind", 12642};
                break;
            case "47f3a01afa3e392d04423127799d6a34" :
                fwInfo = new Object[] {"1.1.0.14_it", 13001};
                break;
            case "5ba66d7ab8df7b04a30f7ebeeded3809" :
                fwInfo = new Object[] {"1.1.0.14_pl", 47271};
                break;
            case "25a5d6cc31732379c50871eef39d1ddf" :
                fwInfo = new Object[] {"1.1.0.14_ru", 15701};
                break;
            case "5f6598681df004fc5b430443847ff899" :
                fwInfo = new Object[] {"1.1.0.14_es", 45165};
                break;
            case "95cacbb55b73cba072be60da649b8964" :
                fwInfo = new Object[] {"1.1.0.14", 35581};
                break;
            // An unknown hash gives null rather than an empty array, so callers must check for
            // null before reading index 0 (version) or 1 (CRC as an Integer).
            default: fwInfo = null;
        }
        return fwInfo;
    }


    /**
     * Starts from 0xFFFF and processes one byte per step: it swaps the two halves of the 16-bit
     * value, XORs the byte into the low half, then mixes it with three shift-and-XOR steps. An
     * empty array returns 0xFFFF unchanged.
     */
    public static int getCRC16(byte[] seq) {
        int crc = 0xFFFF;
        for (int i = 0; i < seq.length; i++) {
            // The unsigned shift is correct only because crc stays within 0..0xFFFF at the start
            // of every pass; the masks on this line and below cut off bits that the int shifts
            // carry above bit 15.
            crc = ((crc << 8) | (crc >>> 8)) & 0xffff;
            crc ^= (seq[i] & 0xff);   //byte to int, trunc sign
            crc ^= ((crc & 0xff) >> 4);
            crc ^= (crc << 12) & 0xffff;
            crc ^= ((crc & 0xFF) << 5) & 0xffff;
        }
        crc &= 0xffff;
        return crc;
    }
}
