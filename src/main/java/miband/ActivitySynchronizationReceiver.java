/*
 * Drives an hourly activity sync. scheduleActivitySynchronization sets a repeating wake-up alarm
 * whose PendingIntent targets this receiver with the "synchronize" action. Each time the alarm
 * fires, onReceive broadcasts a get-activity request for the band service to handle.
 */
package miband;

import android.app.AlarmManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import ble.communication.BroadcastSender;
import ble.communication.ServiceRequestType;

public class ActivitySynchronizationReceiver extends BroadcastReceiver {

    private static final String SYNCHRONIZE = "synchronize";

    @Override
    public void onReceive(Context context, Intent intent) {
        // Only the "synchronize" action starts a sync; other actions are ignored.
        if (intent.getAction().equals(SYNCHRONIZE)) {
            BroadcastSender sender = new BroadcastSender(context);
            sender.sendBroadcast(ServiceRequestType.EVENT_GET_ACTIVITY);
        }
    }

    public static void scheduleActivitySynchronization(Context context) {
        AlarmManager alarmManager = (AlarmManager)context.getSystemService(Context.ALARM_SERVICE);
        if (alarmManager != null) {
            // The cancel call and the new alarm use equal PendingIntents (same component, action
            // and request code 0), so repeated calls leave one schedule.
            alarmManager.cancel(getIntent(context));
            // The first trigger is now, and the system may shift later ones because the repeat is
            // inexact.
            alarmManager.setInexactRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                    AlarmManager.INTERVAL_HOUR, getIntent(context));
        }
    }

    private static PendingIntent getIntent(Context context) {
        Intent intent = new Intent(context, ActivitySynchronizationReceiver.class);
        intent.setAction(SYNCHRONIZE);
        return PendingIntent.getBroadcast(context, 0, intent, 0);
    }
}
