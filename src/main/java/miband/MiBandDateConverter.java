package miband;

import java.util.Calendar;
import java.util.GregorianCalendar;

/**
 * Mi Band 1 date format: six bytes, year since 2000, month (0-11), day, hour, minute, second.
 */
public class MiBandDateConverter {

    public static byte[] calendarToRawBytes(Calendar calendar) {
        return new byte[]{
                (byte) (calendar.get(Calendar.YEAR) - 2000),
                (byte) calendar.get(Calendar.MONTH),
                (byte) calendar.get(Calendar.DAY_OF_MONTH),
                (byte) calendar.get(Calendar.HOUR_OF_DAY),
                (byte) calendar.get(Calendar.MINUTE),
                (byte) calendar.get(Calendar.SECOND)};
    }

    public static GregorianCalendar rawBytesToCalendar(byte[] value, int offset) {
        GregorianCalendar calendar = Utils.createCalendar();
        calendar.clear();
        calendar.set(value[offset] + 2000, value[offset + 1], value[offset + 2],
                value[offset + 3], value[offset + 4], value[offset + 5]);
        return calendar;
    }
}
