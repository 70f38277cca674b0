/*
 * Holds the Bluetooth LE service and characteristic UUIDs and the authentication reply bytes used
 * to talk to the band, plus a reverse lookup from a UUID to its field name for logs. Standard
 * UUIDs are built from BASE_UUID with a four-digit short code, and vendor UUIDs are written out in
 * full.
 */
package miband.api;

import java.lang.reflect.Field;
import java.util.UUID;

public class MiBandUUID {

    /**
     * The Bluetooth base UUID with %s for a 16-bit short code: formatting it with "2a37" gives
     * 00002a37-0000-1000-8000-00805f9b34fb.
     */
    public static final String BASE_UUID = "0000%s-0000-1000-8000-00805f9b34fb";

    /**
     * In an auth reply, byte 0 is AUTH_RESPONSE, byte 1 is the step (compared by its low four bits
     * for steps 2 and 3) and byte 2 is the status; AUTH_SEND_KEY and AUTH_SUCCESS share 0x01 but
     * sit at different positions.
     */
    public static final byte AUTH_SEND_KEY = 0x01;
    public static final byte AUTH_REQUEST_RANDOM_AUTH_NUMBER = 0x02;
    public static final byte AUTH_SEND_ENCRYPTED_AUTH_NUMBER = 0x03;
    public static final byte AUTH_RESPONSE = 0x10;
    public static final byte AUTH_SUCCESS = 0x01;
    public static final byte AUTH_FAIL = 0x04;
    /**
     * Status byte MiBand4 waits for at step 3 before it treats the band as authorized.
     */
    public static final byte AUTH_BYTE = 0x08;

    /**
     * Standard Heart Rate Measurement characteristic; MiBand4 reads the rate from byte 1 of its
     * notifications.
     */
    public static final UUID NOTIFICATION_HEART_RATE_MEASUREMENT =
            UUID.fromString(String.format(BASE_UUID, "2a37"));

    /**
     * Standard Client Characteristic Configuration descriptor, the one written to turn
     * notifications on or off.
     */
    public static final UUID CLIENT_CHARACTERISTIC_CONFIG =
            UUID.fromString(String.format(BASE_UUID, "2902"));

    // Firmware service
    public static final UUID UUID_SERVICE_FIRMWARE_SERVICE =
            UUID.fromString("00001530-0000-3512-2118-0009af100700");

    public static final UUID UUID_CHARACTERISTIC_FIRMWARE =
            UUID.fromString("00001531-0000-3512-2118-0009af100700");

    public static final UUID UUID_CHARACTERISTIC_FIRMWARE_DATA =
            UUID.fromString("00001532-0000-3512-2118-0009af100700");

    public static final UUID UUID_SERVICE_ALERT_NOTIFICATION_SERVICE =
            UUID.fromString(String.format(BASE_UUID, "1811"));

    public static final UUID UUID_CHARACTERISTIC_NEW_ALERT =
            UUID.fromString(String.format(BASE_UUID, "2a46"));

    public static final UUID MIBAND_SERVICE_UUID =
            UUID.fromString(String.format(BASE_UUID, "fee0"));

    public static final UUID SERVICE_UUID_VIBRATION =
            UUID.fromString(String.format(BASE_UUID, "1802"));

    public static final UUID SERVICE_HEART_RATE_UUID =
            UUID.fromString(String.format(BASE_UUID, "180d"));

    public static final UUID CHARACTERISTIC_BATTERY_LEVEL_UUID =
            UUID.fromString("00000006-0000-3512-2118-0009af100700");

    public static final UUID CHARACTERISTIC_FW_VERSION_UUID =
            UUID.fromString(String.format(BASE_UUID, "2a26"));

    public static final UUID CHARACTERISTIC_CURRENT_TIME =
            UUID.fromString(String.format(BASE_UUID, "2a2b"));

    public static final UUID CHARACTERISTIC_PAIR_UUID =
            UUID.fromString(String.format(BASE_UUID, "ff0f"));

    public static final UUID CHARACTERISTIC_USER_INFO_UUID =
            UUID.fromString(String.format(BASE_UUID, "ff04"));

    public static final UUID CHARACTERISTIC_UUID_VIBRATION =
            UUID.fromString(String.format(BASE_UUID, "2a06"));

    public static final UUID CHARACTERISTIC_HEART_RATE_UUID =
            UUID.fromString(String.format(BASE_UUID, "2a39"));

    public static final UUID CHARACTERISTIC_NOTIFICATION_UUID =
            UUID.fromString(String.format(BASE_UUID, "ff03"));

    public static final UUID CHARACTERISTIC_REALTIME_STEPS_UUID =
            UUID.fromString(String.format(BASE_UUID, "ff06"));

    public static final UUID CHARACTERISTIC_CONTROL_POINT_UUID =
            UUID.fromString(String.format(BASE_UUID, "ff05"));
    /**
     * Has the same field name as MIBAND2.CHARACTERISTIC_ACTIVITY_DATA_UUID but a different UUID;
     * MiBand4's sync uses the nested one.
     */
    public static final UUID CHARACTERISTIC_ACTIVITY_DATA_UUID =
            UUID.fromString(String.format(BASE_UUID, "ff07"));

    public static final UUID CHARACTERISTIC_BLE_PARAMS_UUID =
            UUID.fromString(String.format(BASE_UUID, "ff09"));

    // Mi Band 2
    public static final UUID MIBAND2_SERVICE_UUID =
            UUID.fromString(String.format(BASE_UUID, "fee1"));
    /**
     * Takes every auth write, and its notifications are the replies authListener parses.
     */
    public static final UUID CHARACTERISTIC_MIBAND2_AUTH =
            UUID.fromString("00000009-0000-3512-2118-0009af100700");
    public static final UUID CHARACTERISTIC_REALTIME_STEPS_MIBAND2_UUID =
            UUID.fromString("00000007-0000-3512-2118-0009af100700");
    public static final UUID UUID_CHARACTERISTIC_10_BUTTON =
            UUID.fromString("00000010-0000-3512-2118-0009af100700");
    public static final UUID UUID_SERVICE_MIBAND_SERVICE =
            UUID.fromString(String.format(BASE_UUID, "fee7"));
    public static final UUID CHARACTERISTICS_ALARMS_MIBAND2 =
            UUID.fromString("00000003-0000-3512-2118-0009af100700");
    public static final UUID CONFIGURATION_LANGUAGE =
            UUID.fromString("0000000e-0000-3512-2118-0009af100700");

    /**
     * Activity fetch pair used by MiBand4.syncActivity: commands go to FETCH_DATA and samples
     * arrive on ACTIVITY_DATA. translate does not see these, because they live in a nested class.
     */
    public static final class MIBAND2 {
        public static final UUID CHARACTERISTIC_ACTIVITY_DATA_UUID =
                UUID.fromString("00000005-0000-3512-2118-0009af100700");
        public static final UUID CHARACTERISTIC_FETCH_DATA_UUID =
                UUID.fromString("00000004-0000-3512-2118-0009af100700");
    }

    // for MI4 only
    public static final UUID CHARACTERISTIC_MIBAND4_AUTH =
            UUID.fromString("00000020-0000-3512-2118-0009af100700");

    /**
     * Reverse lookup for logging: scans the public UUID fields by reflection and returns the first
     * whose string form equals uuid's, or "" when none does; a null uuid throws
     * NullPointerException. Fields of the nested MIBAND2 class are not scanned, so its two UUIDs
     * give "". getFields returns fields in no fixed order, so a duplicate value would make the
     * returned name unpredictable.
     */
    public static String translate(UUID uuid) {
        Field[] fields = MiBandUUID.class.getFields();
        for (Field field : fields) {
            if (field.getType() == UUID.class) {
                try {
                    // Every scanned field is public and static, so null serves as the target
                    // object.
                    UUID fieldUuid = (UUID) field.get(null);
                    if (fieldUuid.toString().equals(uuid.toString())) {
                        return field.getName();
                    }
                } catch (IllegalAccessException e) {
                    e.printStackTrace();
                }
            }
        }

        return "";
    }

}
