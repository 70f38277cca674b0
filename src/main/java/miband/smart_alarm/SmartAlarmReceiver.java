/*
 * Receives smart-alarm broadcasts and routes them by action. A check request, scheduled by
 * SmartAlarmManager, broadcasts an activity request and re-arms the next check until the alarm
 * time passes or the alarm becomes a shadow. An analyze request examines stored activity for
 * enabled smart alarms due within 30 minutes. When the last two records show zero intensity but
 * not all records do, it turns the alarm into a shadow firing one minute later and schedules a
 * cleanup. The cleanup request clears the shadow flag and has the alarms sent again. Handlers
 * share state through alarms stored in MiBandAlarmsManager, chiefly the shadow flag.
 */
package miband.smart_alarm;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import ble.communication.BroadcastSender;
import ble.communication.ServiceRequestType;

import database.MiBandActivityData;
import database.MiBandAlarm;
import database.MiBandAlarmsManager;

import helpers.SmartAlarmLog;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;

public class SmartAlarmReceiver extends BroadcastReceiver {
    private static final String TAG = SmartAlarmReceiver.class.getSimpleName();

    /**
     * Action strings that onReceive switches on; SmartAlarmManager sets CHECK_REQUEST on the check
     * intents it schedules.
     */
    public static final String CHECK_REQUEST = "check_request";
    public static final String ANALYZE_REQUEST = "analyze_data";
    public static final String CLEANUP_REQUEST = "cleanup_request";
    /**
     * Intent extra holding the alarm index; handlers treat the fallback -1 as nothing to do.
     */
    public static final String ALARM_IDENTIFIER = "alarm_identifier";

    /**
     * Rebuilt from the current Context on each onReceive before any handler runs.
     */
    private BroadcastSender sender;

    @Override
    public void onReceive(Context context, Intent intent) {
        sender = new BroadcastSender(context);
        String action = intent.getAction();
        log(TAG, "Smart alarm receiver doing: " + action);
        // Actions other than the three constants match no case and do nothing.
        switch (action) {
            case CHECK_REQUEST:
                doCheckRequest(context, intent);
                break;
            case ANALYZE_REQUEST:
                doAnalyze(context);
                break;
            case CLEANUP_REQUEST:
                doCleanUp(context, intent);
                break;
        }
    }

    /**
     * Ends a smart wake-up by clearing the shadow flag set in rescheduleAlarm, saving the alarm,
     * and broadcasting a request to set the alarms again.
     */
    private void doCleanUp(Context context, Intent intent) {
        int alarmIndex = intent.getIntExtra(ALARM_IDENTIFIER, -1);
        if (alarmIndex != -1) {
            log(TAG, "Clean up after smart alarm: " + alarmIndex);
            MiBandAlarm alarmToCleanUp = MiBandAlarmsManager.getAlarm(alarmIndex);
            alarmToCleanUp.setShadow(false);
            MiBandAlarmsManager.saveAlarm(context, alarmToCleanUp);
            //Update alarms
            sender.sendBroadcast(ServiceRequestType.EVENT_SET_ALARMS);
        }
    }

    /**
     * For each qualifying alarm, loads activity records from 35 minutes before the alarm time up
     * to that time and decides whether to wake early.
     */
    private void doAnalyze(Context context) {
        List<MiBandAlarm> alarmsToAnalyze = getNextAlarms();
        for (MiBandAlarm alarm : alarmsToAnalyze) {
            Calendar from = alarm.getAlarmCalendar();
            from.add(Calendar.MINUTE, -35);
            // Activity records are queried in seconds, so both bounds are divided by 1000; an
            // alarm at 07:00 gives a window from 06:25 to 07:00.
            long fromTimestamp = from.getTimeInMillis() / 1000;
            long toTimestamp = alarm.getAlarmCalendar().getTimeInMillis() / 1000;
            List<MiBandActivityData> dataToAnalyze = MiBandActivityData.getByDates(fromTimestamp, toTimestamp);
            // At least 5 records are required, and the && short-circuit means shouldWakeUp always
            // has the two last entries it reads.
            if (dataToAnalyze.size() >= 5 && shouldWakeUp(dataToAnalyze)) {
                log(TAG, "Waking user up with smart alarm!");
                rescheduleAlarm(context, alarm);
            } else {
                log(TAG, "Too small data chunk or should not wake up");
            }
        }
    }

    /**
     * Returns true only when the window is not all zero intensity yet its last two records are
     * both zero; for example, 12,5,3,0,0 wakes, while 0,0,0,0,0 and 4,0,3,7,0 do not.
     */
    private boolean shouldWakeUp(List<MiBandActivityData> dataToAnalyze) {
        boolean wakeup = false;
        // An all-zero window is read as deep sleep, which blocks waking even though its last two
        // values are zero.
        if (onlyDeepSleep(dataToAnalyze)) {
            log(TAG, "User is only in deep sleep");
        } else {
            // Check last elements if they are enough
            MiBandActivityData lastData = dataToAnalyze.get(dataToAnalyze.size() - 1);
            MiBandActivityData preLastData = dataToAnalyze.get(dataToAnalyze.size() - 2);

            int lastElementIntensity = lastData.getRawIntensity();
            int preLastIntensity = preLastData.getRawIntensity();
            log(TAG, "Last intensity: " + lastElementIntensity);
            if (lastElementIntensity == 0
                    && preLastIntensity == 0) {
                wakeup = true;
            }
        }
        return wakeup;
    }

    /**
     * True when every record has raw intensity 0; it stops at the first non-zero one, and an empty
     * list also yields true.
     */
    private boolean onlyDeepSleep(List<MiBandActivityData> dataToAnalyze) {
        boolean onlyDeep = true;
        for (MiBandActivityData data : dataToAnalyze) {
            if (data.getRawIntensity() != 0) {
                onlyDeep = false;
                break;
            }
        }
        return onlyDeep;
    }

    /**
     * Turns the alarm into a shadow due one minute from now, saves it, asks for the alarms to be
     * set again, then schedules the cleanup that clears the shadow.
     */
    private void rescheduleAlarm(Context context, MiBandAlarm alarm) {
        //Reschedule this alarm by minute alarm
        log(TAG, "In one minute should fire alarm with id: " + alarm.getIndex());
        // expired() counts a shadow alarm as expired, so the next check request cancels further
        // checking for this alarm.
        alarm.setShadow(true);
        Calendar shadowCalendar = Calendar.getInstance();
        shadowCalendar.add(Calendar.MINUTE, 1);
        alarm.setShadowTime(shadowCalendar);
        MiBandAlarmsManager.saveAlarm(context, alarm);
        //Update alarms
        sender.sendBroadcast(ServiceRequestType.EVENT_SET_ALARMS);

        //Setup cleaning receiver
        setCleanUpAlarm(context, alarm);
    }

    /**
     * Schedules the cleanup request two minutes after the alarm's next time; for a 07:00 alarm,
     * the cleanup fires at 07:02.
     */
    private void setCleanUpAlarm(Context context, MiBandAlarm alarm) {
        Intent intent = new Intent(context, SmartAlarmReceiver.class);
        intent.setAction(SmartAlarmReceiver.CLEANUP_REQUEST);
        intent.putExtra(SmartAlarmReceiver.ALARM_IDENTIFIER, alarm.getIndex());
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Calendar c = alarm.getNextAlarmTime();
        c.add(Calendar.MINUTE, 2);
        long timeToCleanUp = c.getTimeInMillis();
        // The alarm's index is the request code, so each alarm keeps its own cleanup.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, alarm.getIndex(), intent, 0);
        alarmManager.set(AlarmManager.RTC_WAKEUP, timeToCleanUp, pendingIntent);
        log(TAG, "Scheduling clean up to: " + timeToCleanUp + " for alarm index" + alarm.getIndex());
    }

    /**
     * Keeps alarms whose next time is between now and 30 minutes ahead, inclusive at both ends,
     * and that have both smart wake-up and enabled set; at 06:40, an alarm at 07:05 qualifies and
     * one at 07:15 does not.
     */
    private List<MiBandAlarm> getNextAlarms() {
        long timeNow = System.currentTimeMillis();
        long timeThirtyMinutesLater = timeNow + 1000 * 60 * 30;
        List<MiBandAlarm> miBandAlarms = new ArrayList<>();
        for (MiBandAlarm alarm : MiBandAlarmsManager.getAllAlarms()) {
            long alarmTimeMillis = alarm.getNextAlarmTime().getTimeInMillis();
            //Filter alarms in past
            if (timeNow <= alarmTimeMillis && alarmTimeMillis <= timeThirtyMinutesLater) {
                //Filter disabled for smart alarm
                if (alarm.isSmartWakeup()) {
                    //Filter not enabled alarms
                    if (alarm.isEnabled()) {
                        miBandAlarms.add(alarm);
                    }
                }
            }
        }
        return miBandAlarms;
    }

    /**
     * Handles a check request: if the alarm is not expired, requests activity data and schedules the next check.
     *
     * @param context Context
     * @param intent  Intent
     */
    private void doCheckRequest(Context context, Intent intent) {
        // -1 marks a missing extra, and such intents are ignored.
        int alarmIndex = intent.getIntExtra(ALARM_IDENTIFIER, -1);
        if (alarmIndex != -1) {
            // When expired returns true, it has already cancelled the scheduled check, so nothing
            // more is requested.
            if (!expired(context, alarmIndex)) {
                // ask mi band about data
                sender.sendBroadcast(ServiceRequestType.EVENT_GET_ACTIVITY);
                MiBandAlarm alarm = MiBandAlarmsManager.getAlarm(alarmIndex);
                // On Android M and newer, each check is a one-shot alarm, so this re-arms the next
                // check one minute later; on older versions, the repeating alarm continues and
                // this call does nothing.
                SmartAlarmManager.setNextAlarm(context, alarm);
            }
        }
    }

    /**
     * Method for checking if specified alarm should trigger or not.
     *
     * @param context Context
     * @param key     Index of the alarm to check
     * @return True if check shouldn't do anything more, false if should continue with specified alarm
     */
    private boolean expired(Context context, int key) {
        boolean expired = false;
        MiBandAlarm alarmToCheck = MiBandAlarmsManager.getAlarm(key);
        if (alarmToCheck != null) {
            Calendar alarmTime = alarmToCheck.getAlarmCalendar();
            // Uses the alarm's own calendar rather than getNextAlarmTime, and counts a shadow
            // alarm as expired too.
            if (alarmTime.getTimeInMillis() <= System.currentTimeMillis() || alarmToCheck.isShadow()) {
                //Alarm expired - cancel checking and stop whole checking
                log(TAG, "Alarm is in the past.");
                // Cancels by alarm index, matching the pending intent SmartAlarmManager built for
                // this alarm, so a repeating check on older Android stops as well.
                SmartAlarmManager.cancelAlarmChecking(context, key);
                expired = true;
            }
        }
        return expired;
    }

    /**
     * Writes each message both to logcat and to SmartAlarmLog, as SmartAlarmManager.log does.
     */
    private void log(String tag, String message) {
        Log.d(tag, message);
        SmartAlarmLog.getInstance().log(message);
    }
}
