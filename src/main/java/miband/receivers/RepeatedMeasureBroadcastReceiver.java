package miband.receivers;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.os.PowerManager;
import android.util.Log;

import ble.communication.BroadcastSender;
import ble.communication.ServiceRequestType;

/**
 * Class used to initiate taking heart rate measurements in periodic way.
 */
public class RepeatedMeasureBroadcastReceiver extends BroadcastReceiver {

    public RepeatedMeasureBroadcastReceiver() {
    }

    /**
     * This callback is called when the alarm is fired. It will turn on the
     * service which will take a heart rate.
     *
     * @param context Every broadcast receiver gets context
     * @param intent  Information about the onReceive request
     */
    @Override
    public void onReceive(Context context, Intent intent) {

        PowerManager powerManager = (PowerManager) context.getSystemService(Context
                .POWER_SERVICE);

        // A partial wake lock keeps the CPU awake, not the screen, while the request broadcast is
        // sent.
        PowerManager.WakeLock wakeLock = powerManager.newWakeLock(PowerManager
                .PARTIAL_WAKE_LOCK, "pulse app");

        //Acquire the wake lock
        wakeLock.acquire();

        Log.d("ALARM", "SHR alarm fired. Start SHR.");
        BroadcastSender sender = new BroadcastSender(context);
        sender.sendBroadcast(ServiceRequestType.EVENT_HEART_RATE_SCAN_SINGLE);

        //Release the wake lock
        wakeLock.release();
    }

    /**
     * Method for setting up alarms to put all events like hearth rate checking in scheduled window.
     *
     * @param context      Context
     * @param timeInterval Time interval in seconds to check the heart rate
     */
    public static void setAlarm(Context context, int timeInterval) {
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent alarmIntent = new Intent(context, RepeatedMeasureBroadcastReceiver.class);
        // Same component and request code 0 make this PendingIntent equal to the one cancelAlarm
        // builds. Calling setAlarm again therefore replaces the existing schedule.
        PendingIntent pendingIntent = PendingIntent.getBroadcast(context, 0, alarmIntent, 0);
        // Fires at once, then every timeInterval seconds; 300 gives 300000 ms. Intervals must stay
        // below 2147484 seconds or the int product overflows.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                timeInterval * 1000, pendingIntent);
    }

    /**
     * Method cancels current alarm.
     *
     * @param context Context
     */
    public static void cancelAlarm(Context context) {
        Intent intent = new Intent(context, RepeatedMeasureBroadcastReceiver.class);
        // Must be built exactly like the intent in setAlarm, or cancel matches nothing.
        PendingIntent sender = PendingIntent.getBroadcast(context, 0, intent, 0);
        AlarmManager alarmManager = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(sender);
    }
}
