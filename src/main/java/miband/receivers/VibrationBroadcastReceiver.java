package miband.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.util.Log;

import helpers.VibrationHelper;

/**
 * Class used to vibrate the band in periodic way (awake assistance).
 */
public class VibrationBroadcastReceiver extends BroadcastReceiver {

    public VibrationBroadcastReceiver() {
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        Log.d("ALARM", "Vibration alarm fired.");
        VibrationHelper.sendDefaultVibrationToBand(context);
    }

    /**
     * Method for setting up the repeating vibration alarm.
     *
     * @param context      Context
     * @param timeInterval Time interval in seconds between vibrations; the first comes after one
     *                     interval
     */
    public static void setAlarm(Context context, int timeInterval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, VibrationBroadcastReceiver.class);
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + timeInterval * 1000L,
                timeInterval * 1000L, pendingIntent);
    }

    /**
     * Method cancels current alarm.
     *
     * @param context Context
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, VibrationBroadcastReceiver.class);
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
