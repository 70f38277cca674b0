/*
 * Handles proximity alert broadcasts from LocationManager. It logs whether the device entered or
 * left the area, then loads the GeoAlarm whose id came in the intent. When an alarm is found, it
 * shows a notification with the alarm's address and sends the default vibration to the band.
 * Entering and exiting both lead to the same notification.
 */
package miband.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.location.LocationManager;
import android.util.Log;

import com.elmebex.mimhr.R;

import database.GeoAlarm;

import gcm.NotificationUtils;

import helpers.VibrationHelper;

/**
 * This class checks the proximity alert. Fired when entering or exiting a defined location.
 */
public class ProximityIntentReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(final Context context, final Intent intent) {

        Boolean entering = intent.getBooleanExtra(LocationManager.KEY_PROXIMITY_ENTERING, false);
        // -1 stands in when the extra is absent; only a non-null result from getByID produces a
        // notification.
        Long alarmId = intent.getLongExtra("arg_geo_alarm", -1);

        if (entering) {
            Log.d(getClass().getSimpleName(), "entering");
        } else {
            Log.d(getClass().getSimpleName(), "exiting");
        }

        NotificationUtils notificationUtils = new NotificationUtils(context);
        // This same intent, with these flags set, is passed to showNotificationMessage below.
        intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_ACTIVITY_CLEAR_TASK);
        try {
            GeoAlarm alarm = GeoAlarm.getByID(alarmId);
            if(alarm != null) {
                notificationUtils.showNotificationMessage(context.getString(R.string.geo_alarm_msg), alarm
                        .getAddress(), "", intent);
                VibrationHelper.sendDefaultVibrationToBand(context);
            }
        } catch (NullPointerException e){
            e.printStackTrace();
        }
    }
}
