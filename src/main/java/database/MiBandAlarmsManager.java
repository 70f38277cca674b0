/*
 * Static helpers that store each MiBandAlarm in the application preferences under
 * "saved_alarm_<index>", using its toPreferences string. Each save is followed by a
 * ServiceRequestType.EVENT_SET_ALARMS broadcast. When nothing is stored for an index, the alarm is
 * read from a default six-field string: disabled, no smart wake-up, fires once, at 7:30.
 * getAllAlarms loads indexes 1 to 3.
 */
package database;

import android.annotation.SuppressLint;
import android.content.Context;

import ble.communication.BroadcastSender;
import ble.communication.ServiceRequestType;

import com.elmebex.mimhr.MIMHRApplication;

import java.util.ArrayList;
import java.util.List;

public class MiBandAlarmsManager {
    private static int MAX_ALARMS_NUMBER = 3;

    @SuppressLint("DefaultLocale")
    public static void saveAlarm(Context context, MiBandAlarm alarm, boolean savePermanent) {
        // Only the upper bound is checked; because the comparison is strict, index 3 is accepted,
        // and 0 or negative indexes pass.
        if (alarm.getIndex() > MAX_ALARMS_NUMBER) {
            throw new IllegalStateException(String.format("Alarm index cannot be bigger than %d.", MAX_ALARMS_NUMBER));
        }
        //If this is a shadow alarm - rollback on this alarm
        if(savePermanent){
            // Saving with savePermanent set to false keeps the shadow flag as it is.
            alarm.setShadow(false);
        }
        // The preference is written before the broadcast goes out, so anything that reads it after
        // the broadcast sees the new value.
        MIMHRApplication.getInstance().getPreferences().put(getAlarmKey(alarm), alarm.toPreferences());
        BroadcastSender broadcastSender = new BroadcastSender(context);
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_SET_ALARMS);
    }

    public static void saveAlarm(Context context, MiBandAlarm alarm) {
        saveAlarm(context, alarm, false);
    }

    public static MiBandAlarm getAlarm(int index) {
        String alarmPreferences = MIMHRApplication.getInstance().getPreferences().getString(getAlarmKey(index), defaultAlarm(index));
        MiBandAlarm alarm = new MiBandAlarm(alarmPreferences);

        return alarm;
    }

    private static String defaultAlarm(int index){
        // With only six fields, the MiBandAlarm constructor leaves the shadow fields at their
        // defaults.
        return String.valueOf(index) + ",false,false,0,7,30";
    }

    public static List<MiBandAlarm> getAllAlarms() {
        List<MiBandAlarm> alarms = new ArrayList<>();
        // Alarm indexes start at 1, so the three slots are 1, 2 and 3.
        for (int i = 1; i <= MAX_ALARMS_NUMBER; i++) {
            alarms.add(getAlarm(i));
        }
        return alarms;
    }

    private static String getAlarmKey(MiBandAlarm alarm) {
        return "saved_alarm_" + alarm.getIndex();
    }

    private static String getAlarmKey(int index) {
        return "saved_alarm_" + index;
    }
}
