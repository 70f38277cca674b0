package miband.smart_alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.util.Log;

import database.MiBandAlarm;

import helpers.SmartAlarmLog;

import java.text.SimpleDateFormat;
import java.util.Calendar;

public class SmartAlarmManager {

    private static final String TAG = SmartAlarmManager.class.getSimpleName();
    private static final long SMART_ALARM_DATA_CHECK_INTERVAL = 1000 * 60; // 1min

    /**
     * Method allows to set smart alarm which will check ours sleep state to wake up us in good time.
     * @param context   Context
     * @param alarm     MiBandAlarm instance
     */
    public static void setSmartAlarm(Context context, MiBandAlarm alarm) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        // The previous schedule for this index is always cleared, so a disabled or shadow alarm
        // ends with no checks.
        alarmManager.cancel(getAlarmIntent(context, alarm));
        if (alarm.isEnabled() && !alarm.isShadow()) {
            Calendar calendar = alarm.getNextAlarmTime();
            // Checking starts 30 minutes before the alarm; an alarm at 07:00 starts checks at
            // 06:30.
            calendar.add(Calendar.MINUTE, -30);
            long time = calendar.getTimeInMillis();
            long currentTime = System.currentTimeMillis();
            // If that start has already passed, checking begins 10 seconds from now instead.
            if ((time) < currentTime) {
                time = (currentTime + 10000);
            }
            SimpleDateFormat format = new SimpleDateFormat();
            String date = format.format(time);
            log(TAG, "Setting smart alarm checking from: " + date + " Alarm index - " + alarm.getIndex());

            // From API 23 a single exact alarm fires even when idle, and each check re-arms itself
            // through setNextAlarm. Older versions repeat every minute.
            if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context, alarm));
            } else {
                alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, time, SMART_ALARM_DATA_CHECK_INTERVAL, getAlarmIntent(context, alarm));
            }
        }
    }

    /**
     * Method schedules the next check when the previous check is finished. Working only at Android M and newer.
     * @param context Context
     * @param alarm   Alarm instance with specified data
     */
    static void setNextAlarm(Context context, MiBandAlarm alarm) {
        // Does nothing below API 23, where the repeating alarm already covers later checks.
        if(Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
            if(alarm.isEnabled() && !alarm.isShadow()) {
                AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
                alarmManager.cancel(getAlarmIntent(context, alarm));
                long time = System.currentTimeMillis() + SMART_ALARM_DATA_CHECK_INTERVAL;
                alarmManager.setExactAndAllowWhileIdle(AlarmManager.RTC_WAKEUP, time, getAlarmIntent(context, alarm));
            }
        }
    }


    /**
     * Method for cancel repeating checking.
     *
     * @param context    Context
     * @param alarmIndex Index of alarm to disable checking
     */
    static void cancelAlarmChecking(Context context, int alarmIndex) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getAlarmIntent(context, alarmIndex));
    }


    /**
     * Get pending intent to activate checking state by alarm manager
     *
     * @param context Context
     * @param alarm   Alarm specified to start checking
     * @return Pending intent to intercept checking start
     */
    private static PendingIntent getAlarmIntent(Context context, MiBandAlarm alarm) {
        return getAlarmIntent(context, alarm.getIndex());
    }

    /**
     * Returns pending intent for alarm with specified key
     *
     * @param context Context
     * @param key     Index of alarm
     * @return Pending intent delivering a check request for the alarm
     */
    private static PendingIntent getAlarmIntent(Context context, int key) {
        Intent intent = new Intent(context, SmartAlarmReceiver.class);
        intent.setAction(SmartAlarmReceiver.CHECK_REQUEST);
        // The type carries the index, so intents for different alarms are not equal for
        // PendingIntent matching. Extras alone would not separate them, because the request code
        // is always 0.
        intent.setType("alarm_" + key);
        intent.putExtra(SmartAlarmReceiver.ALARM_IDENTIFIER, key);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }

    private static void log(String tag, String message) {
        Log.d(tag, message);
        SmartAlarmLog.getInstance().log(message);
    }
}
