/*
 * Reads the user's chosen vibration type from the default shared preferences and broadcasts it to
 * the band service as a vibrate request.
 */
package helpers;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import ble.communication.BroadcastSender;
import ble.communication.ServiceRequestType;

import miband.api.Protocol;

public class VibrationHelper {
    public static void sendDefaultVibrationToBand(Context context) {
        SharedPreferences sharedPreferences = PreferenceManager.getDefaultSharedPreferences(context);
        // Falls back to the protocol's vibration-with-LED string when the user has never chosen a
        // type.
        String vibrationsTypeAsString = sharedPreferences.getString("vibration_type", Protocol.VIBRATION_WITH_LED_STRING);

        BroadcastSender broadcastSender = new BroadcastSender(context);
        // The string travels as bytes in the platform default charset.
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_VIBRATE, vibrationsTypeAsString.getBytes());
    }
}
