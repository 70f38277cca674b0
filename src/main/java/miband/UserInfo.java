package miband;

import java.nio.charset.Charset;
import java.util.Arrays;

/**
 * Mi Band 1 user info record, 20 bytes: uid (little-endian), gender, age, height (cm),
 * weight (kg), type, alias (10 bytes, zero padded), then a CRC8 of the first 19 bytes XOR the
 * last byte of the band's MAC address.
 */
public class UserInfo {
    private static final int LENGTH = 20;
    private static final int ALIAS_OFFSET = 9;
    private static final int ALIAS_LENGTH = 10;
    private static final char[] HEX = "0123456789ABCDEF".toCharArray();

    private final int uid;
    private final int gender;
    private final int age;
    private final int height;
    private final int weight;
    private final String alias;
    private final int type;

    public UserInfo(int uid, int gender, int age, int height, int weight, String alias, int type) {
        this.uid = uid;
        this.gender = gender;
        this.age = age;
        this.height = height;
        this.weight = weight;
        this.alias = alias;
        this.type = type;
    }

    public byte[] getBytes(String mac) {
        byte[] data = new byte[LENGTH];
        data[0] = (byte) uid;
        data[1] = (byte) (uid >> 8);
        data[2] = (byte) (uid >> 16);
        data[3] = (byte) (uid >> 24);
        data[4] = (byte) gender;
        data[5] = (byte) age;
        data[6] = (byte) height;
        data[7] = (byte) weight;
        data[8] = (byte) type;
        byte[] aliasBytes = alias.getBytes(Charset.forName("UTF-8"));
        System.arraycopy(aliasBytes, 0, data, ALIAS_OFFSET, Math.min(aliasBytes.length, ALIAS_LENGTH));
        int macLastByte = Integer.parseInt(mac.substring(mac.length() - 2), 16);
        data[LENGTH - 1] = (byte) (crc8(data, LENGTH - 1) ^ macLastByte);
        return data;
    }

    /**
     * Null when the data is shorter than a record.
     */
    public static UserInfo fromByteData(byte[] data) {
        if (data == null || data.length < LENGTH) {
            return null;
        }
        int uid = (data[0] & 0xff) | (data[1] & 0xff) << 8 | (data[2] & 0xff) << 16 | data[3] << 24;
        byte[] aliasBytes = Arrays.copyOfRange(data, ALIAS_OFFSET, ALIAS_OFFSET + ALIAS_LENGTH);
        String alias = new String(aliasBytes, Charset.forName("UTF-8")).replace("\u0000", "");
        return new UserInfo(uid, data[4] & 0xff, data[5] & 0xff, data[6] & 0xff, data[7] & 0xff,
                alias, data[8] & 0xff);
    }

    public static String bytesToHex(byte[] bytes) {
        char[] chars = new char[bytes.length * 2];
        for (int i = 0; i < bytes.length; i++) {
            chars[i * 2] = HEX[(bytes[i] >> 4) & 0x0f];
            chars[i * 2 + 1] = HEX[bytes[i] & 0x0f];
        }
        return new String(chars);
    }

    // Dallas/Maxim CRC8 (reflected polynomial 0x8C)
    private static int crc8(byte[] data, int length) {
        int crc = 0;
        for (int i = 0; i < length; i++) {
            int b = data[i] & 0xff;
            for (int bit = 0; bit < 8; bit++) {
                int mix = (crc ^ b) & 0x01;
                crc >>= 1;
                if (mix != 0) {
                    crc ^= 0x8c;
                }
                b >>= 1;
            }
        }
        return crc;
    }
}
