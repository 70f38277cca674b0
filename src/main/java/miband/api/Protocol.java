package miband.api;

/**
 * Command bytes written to the band's characteristics (see MiBandUUID).
 */
public class Protocol {

    // Heart rate control point (0x2A39)
    public static final byte[] CONTINOUS_HEART_RATE_SCAN_START = {0x15, 0x01, 0x01};
    public static final byte[] CONTINOUS_HEART_RATE_SCAN_STOP = {0x15, 0x01, 0x00};
    public static final byte[] CONTINOUS_HEART_RATE_SCAN_CONTINUE = {0x16};

    // Mi Band control point
    public static final byte[] ENABLE_REALTIME_STEPS_NOTIFY = {0x03, 0x01};
    public static final byte[] DISABLE_REALTIME_STEPS_NOTIFY = {0x03, 0x00};
    public static final byte[] COMMAND_FETCH_DATA = {0x06};
    public static final byte[] COMMAND_STOP_SYNC_DATA = {0x11};

    public static final byte[] PAIR = {0x02};

    // Alert level (0x2A06). The types kept in preferences are strings whose bytes are the command.
    public static final String VIBRATION_WITH_LED_STRING = "\u0001";
    public static final String VIBRATION_10_TIMES_WITH_LED_STRING = "\u0002";
    public static final byte[] VIBRATION_WITHOUT_LED = {0x04};

    public static final class MIBAND2 {
        public static final byte[] COMMAND_FETCH_DATA = {0x02};
        public static final byte[] RESPONSE_FINISH_SUCCESS = {0x10, 0x02, 0x01};
    }

    public static final class MIBAND4 {
        public static final byte[] VIBRATION = {0x02};
    }
}
