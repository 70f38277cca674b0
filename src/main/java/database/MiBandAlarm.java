/*
 * Models one band alarm: an index, an enabled flag, smart wake-up, a weekday bitmask, the hour and
 * minute, and an optional shadow time. The String constructor and toPreferences convert the alarm
 * to and from a comma-separated preference string, and two methods build the command byte arrays
 * for two band protocols, only one of which uses the shadow time. The calendar helpers work out
 * when the alarm fires next. A one-shot alarm rolls over to tomorrow once today's time has passed.
 * A repeating alarm is placed within the next seven days from the bitmask, where bit 0 is Monday
 * and bit 6 is Sunday.
 */
package database;

import android.content.Context;
import android.util.SparseArray;

import com.elmebex.mimhr.R;

import helpers.TimeHelper;

import java.math.BigInteger;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import miband.MiBandDateConverter;

import org.apache.commons.lang3.StringUtils;

public class MiBandAlarm {
    private int index;
    private boolean enabled;
    private boolean smartWakeup;
    /**
     * Weekday bitmask built from the ALARM_* constants; 0 means the alarm fires once.
     */
    private int repetition;
    private int hour;
    private int minute;
    private boolean isShadow; //When set, the shadow time is sent to the band instead of the alarm time
    private int shadowHour;
    private int shadowMinute;

    /**
     * A mask of 0 marks a one-shot alarm, and isRepetitive compares against it.
     */
    public static byte ALARM_ONCE = 0;

    public static byte ALARM_MON = 0x01;

    public static byte ALARM_TUE = 0x02;

    public static byte ALARM_WED = 0x04;

    public static byte ALARM_THU = 0x08;

    /**
     * 0x010 is hex, so it equals 16; the days therefore take bits 0 to 6, from Monday 0x01 to
     * Sunday 0x40.
     */
    public static byte ALARM_FRI = 0x010;

    public static byte ALARM_SAT = 0x020;

    public static byte ALARM_SUN = 0x040;

    public MiBandAlarm() {

    }

    /**
     * The fields are read in the same order that toPreferences writes them. The first six are
     * required: fewer fields throw an uncaught ArrayIndexOutOfBoundsException, and a non-numeric
     * value throws NumberFormatException. parseBoolean gives false for any text other than "true".
     */
    public MiBandAlarm(String optionString) {
        String[] savedParams = optionString.split(",");
        index = Integer.parseInt(savedParams[0]);
        enabled = Boolean.parseBoolean(savedParams[1]);
        smartWakeup = Boolean.parseBoolean(savedParams[2]);
        repetition = Integer.parseInt(savedParams[3]);
        hour = Integer.parseInt(savedParams[4]);
        minute = Integer.parseInt(savedParams[5]);
        // A six-field string, such as the default alarm string in MiBandAlarmsManager, ends up
        // here, leaving isShadow false and the shadow time at 0:00.
        try {
            isShadow = Boolean.parseBoolean(savedParams[6]);
            shadowHour = Integer.parseInt(savedParams[7]);
            shadowMinute = Integer.parseInt(savedParams[8]);
        } catch (ArrayIndexOutOfBoundsException e) {
            e.printStackTrace();
        }
    }

    /**
     * The chosen day bits are ORed together; for example, Monday and Friday give 0x01 | 0x10 = 17,
     * and no days gives 0, a one-shot alarm.
     */
    public void setRepetition(boolean MoFlag, boolean TuFlag, boolean WeFlag, boolean ThFlag, boolean FrFlag, boolean SaFlag, boolean SuFlag) {
        int repetition = ALARM_ONCE;
        repetition |= MoFlag ? ALARM_MON : 0;
        repetition |= TuFlag ? ALARM_TUE : 0;
        repetition |= WeFlag ? ALARM_WED : 0;
        repetition |= ThFlag ? ALARM_THU : 0;
        repetition |= FrFlag ? ALARM_FRI : 0;
        repetition |= SaFlag ? ALARM_SAT : 0;
        repetition |= SuFlag ? ALARM_SUN : 0;
        this.repetition = repetition;
    }

    /**
     * Return alarm repetition as number
     */
    public int getRepetition() {
        return this.repetition;
    }

    public boolean isRepetitive() {
        return getRepetition() != ALARM_ONCE;
    }

    public int getIndex() {
        return index;
    }

    public void setIndex(int index) {
        this.index = index;
    }

    public boolean isEnabled() {
        return enabled;
    }

    public void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isSmartWakeup() {
        return smartWakeup;
    }

    public void setSmartWakeup(boolean smartWakeup) {
        this.smartWakeup = smartWakeup;
    }

    /**
     * Stores the raw mask with no range check.
     */
    public void setRepetition(int repetition) {
        this.repetition = repetition;
    }

    public int getHour() {
        return hour;
    }

    public void setHour(int hour) {
        this.hour = hour;
    }

    public int getMinute() {
        return minute;
    }

    public void setMinute(int minute) {
        this.minute = minute;
    }

    /**
     * Returns all alarm properties as one comma-separated string
     */
    public String toPreferences(){
        // The field order must match the indexes that the String constructor reads.
        return String.valueOf(index) + ',' +
                String.valueOf(enabled) + ',' +
                String.valueOf(smartWakeup) + ',' +
                String.valueOf(repetition) + ',' +
                String.valueOf(hour) + ',' +
                String.valueOf(minute) + ',' +
                String.valueOf(isShadow) + ',' +
                String.valueOf(shadowHour) + ',' +
                String.valueOf(shadowMinute);
    }

    /**
     * Get friendly repetition representation
     */
    public String getRepetitionDesc(Context context){
        String desc;
        if(!isRepetitive()){
            desc = context.getString(R.string.once);
        }
        else{
            List<String> daysArray = new ArrayList<>();
            // The keys 0 to 6 match the bit positions of the ALARM_* day constants.
            SparseArray<String> daysHash = new SparseArray<>();
            daysHash.append(0, context.getString(R.string.monday));
            daysHash.append(1, context.getString(R.string.tuesday));
            daysHash.append(2, context.getString(R.string.wednesday));
            daysHash.append(3, context.getString(R.string.thursday));
            daysHash.append(4, context.getString(R.string.friday));
            daysHash.append(5, context.getString(R.string.saturday));
            daysHash.append(6, context.getString(R.string.sunday));
            // Only bits 0 to 6 are tested; for example, a mask of 17 has bits 0 and 4 set and
            // lists the Monday and Friday strings, joined by ", ".
            for(int i = 0;i <= 6;i++){
                BigInteger repetitionBits = BigInteger.valueOf(this.repetition);
                if(repetitionBits.testBit(i)){
                    daysArray.add(daysHash.get(i));
                }
            }
            desc = StringUtils.join(daysArray, ", ");
        }
        return desc;
    }

    /**
     * Get list of repeating days, from Monday = 1 to Sunday = 7
     */
    public List<Integer> getRepeatingDays(){
        List<Integer> days = new ArrayList<>();
        // Bit i becomes day i + 1, so a mask of 17 gives [1, 5], in ascending order.
        for(int i = 0;i <= 6;i++){
            BigInteger repetitionBits = BigInteger.valueOf(this.repetition);
            if(repetitionBits.testBit(i)){
                days.add(i + 1);
            }
        }
        return days;
    }

    /**
     * Get alarm raw parameters as bytes array to send to MiBand1
     */
    public byte[] getDataForMiBand1() {
        // The MiBand1 layout is command 0x04, the index, the enabled flag, six date bytes from
        // MiBandDateConverter, 30 or 0 depending on smart wake-up, and the mask cast to a byte;
        // the shadow time is not used here.
        Calendar alarmCal = getAlarmCalendar();
        byte[] rawAlarmTime = MiBandDateConverter.calendarToRawBytes(alarmCal);
        return new byte[] { 0x04, (byte) getIndex(), (byte) (isEnabled() ? 1 : 0), rawAlarmTime[0], rawAlarmTime[1], rawAlarmTime[2], rawAlarmTime[3], rawAlarmTime[4], rawAlarmTime[5], (byte) (isSmartWakeup() ? 30 : 0), (byte) getRepetition() };
    }

    /**
     * Get alarm raw parameters as bytes array to send to MiBand2
     */
    public byte[] getDataForMiBand2() {
        Calendar alarmCal;
        // The shadow time replaces the real alarm time only in the MiBand2 payload.
        if(isShadow){
            alarmCal = getShadowAlarmCalendar();
        }
        else{
            alarmCal = getAlarmCalendar();
        }
        // The enabled state goes in the high bit of the index byte; for example, index 2 enabled
        // is sent as 0x82.
        int activeFlag = isEnabled() ? 0x80 : 0x00;
        int repetition = getRepetition();
        // A one-shot alarm sends 0x80 in place of the mask value of 0.
        if(!isRepetitive()){
            repetition = 0x80;
        }
        return new byte[] { 0x02, (byte) (getIndex() + activeFlag), (byte) alarmCal.get(Calendar.HOUR_OF_DAY), (byte) alarmCal.get(Calendar.MINUTE), (byte) repetition };
    }

    /**
     * Return calendar for shifted alarm
     */
    private Calendar getShadowAlarmCalendar(){
        // Today's date with the shadow hour and minute and no rollover; getDataForMiBand2 reads
        // only the hour and minute from it.
        Calendar alarmCal = Calendar.getInstance();
        alarmCal.set(Calendar.HOUR_OF_DAY, shadowHour);
        alarmCal.set(Calendar.MINUTE, shadowMinute);
        return alarmCal;
    }

    /**
     * Returns alarm calendar
     */
    public Calendar getAlarmCalendar(){
        // Only the hour and minute are set; the seconds and milliseconds keep their values from
        // the moment of the call.
        Calendar alarmCal = Calendar.getInstance();
        Calendar now = Calendar.getInstance();

        alarmCal.set(Calendar.HOUR_OF_DAY, hour);
        alarmCal.set(Calendar.MINUTE, minute);

        // Only one-shot alarms move to tomorrow; for example, with the time now 08:00, an alarm
        // set for 07:30 once becomes 07:30 tomorrow, while a repeating alarm keeps today's date.
        if(now.after(alarmCal) && repetition == ALARM_ONCE){
            alarmCal.add(Calendar.DATE, 1);
        }

        return alarmCal;
    }

    /**
     * Return list of alarms times in the next week
     */
    private List<Calendar> getCalendarsInNextWeek(){
        List<Calendar> alarmCalendars = new ArrayList<>();
        List<Integer> alarmDays = getRepeatingDays();
        Calendar now = Calendar.getInstance();
        // currentDay is compared with the values from getRepeatingDays, so the loop counts days
        // from Monday = 1 to Sunday = 7.
        int currentDay = TimeHelper.translateDayOfWeek(now.get(Calendar.DAY_OF_WEEK));
        // Visits seven day numbers starting from today and maps i % 7 == 0 back to 7; for example,
        // with currentDay 5, the loop visits 5, 6, 7, 1, 2, 3 and 4.
        for(int i = currentDay;i < (currentDay + 7);i++){
            int dayOfWeek = (i % 7) == 0 ? 7 : (i % 7);
            if(!alarmDays.contains(dayOfWeek)){
                continue;
            }
            Calendar newCalendar = Calendar.getInstance();
            newCalendar.set(Calendar.HOUR_OF_DAY, hour);
            newCalendar.set(Calendar.MINUTE, minute);
            // Shifts the date by the difference in days and then adds a week when the day comes
            // earlier in the week; for example, from day 5 to day 1 the shift is -4 + 7 = 3 days
            // ahead.
            newCalendar.add(Calendar.DATE, dayOfWeek - currentDay);
            if(dayOfWeek < currentDay){
                newCalendar.add(Calendar.DATE, 7);
            }
            // If the alarm is for today but its time has already passed, it moves to the same
            // weekday next week.
            if(dayOfWeek == currentDay && now.after(newCalendar)){
                newCalendar.add(Calendar.DATE, 7);
            }
            alarmCalendars.add(newCalendar);
        }
        // Sorts the list so that the earliest time comes first, which getNextAlarmTime reads.
        Collections.sort(alarmCalendars, new Comparator<Calendar>() {
            @Override
            public int compare(Calendar calendar1, Calendar calendar2) {
                return calendar1.getTimeInMillis() < calendar2.getTimeInMillis() ? -1 : 1;
            }
        });
        return alarmCalendars;
    }

    /**
     * A repeating alarm needs at least one of bits 0 to 6 set; otherwise the week list is empty
     * and get(0) throws.
     */
    public Calendar getNextAlarmTime(){
        Calendar nextAlarmCalendar;
        if (!isRepetitive()) {
            nextAlarmCalendar = getAlarmCalendar();
        }
        else{
            nextAlarmCalendar = getCalendarsInNextWeek().get(0);
        }
        return nextAlarmCalendar;
    }

    /*
     * Store the calendar's hour and minute as the shadow alarm time
     */
    public void setShadowTime(Calendar alarmCal){
        // Only the hour and minute are kept; the calendar's date is ignored.
        shadowHour = alarmCal.get(Calendar.HOUR_OF_DAY);
        shadowMinute = alarmCal.get(Calendar.MINUTE);
    }

    public boolean isShadow(){
        return this.isShadow;
    }

    public void setShadow(boolean isShadow){
        this.isShadow = isShadow;
    }

    /**
     * Compares the current time with today's alarm time whatever the repetition, and never rolls
     * over to the next day as getAlarmCalendar does.
     */
    public boolean isPast(){
        Calendar alarmCal = Calendar.getInstance();
        Calendar now = Calendar.getInstance();
        alarmCal.set(Calendar.HOUR_OF_DAY, hour);
        alarmCal.set(Calendar.MINUTE, minute);
        return now.after(alarmCal);
    }
}
