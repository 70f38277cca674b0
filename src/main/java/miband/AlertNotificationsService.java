/*
 * Watches posted notifications and forwards alerts to the band. For each non-ongoing notification,
 * it loads every stored per-app setting keyed by package name. If the posting app is listed and
 * active, it sends a local broadcast with the alert service UUID, the new-alert characteristic
 * UUID and a three-byte value whose last byte is the app's icon code. A receiver inside the same
 * process must handle that broadcast to write to the band.
 */
package miband;

import android.content.Intent;
import android.os.Build;
import android.service.notification.NotificationListenerService;
import android.service.notification.StatusBarNotification;
import android.support.v4.content.LocalBroadcastManager;

import database.AlertNotification;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Set;

import miband.api.MiBand;
import miband.api.MiBandUUID;

public class AlertNotificationsService extends NotificationListenerService {

    private final String TAG = "AlertNotifications";
    private ArrayList<String> allowedApps;

    public AlertNotificationsService() {
    }

    @Override
    public void onCreate() {
        super.onCreate();
    }

    @Override
    public void onNotificationPosted(StatusBarNotification statusBarNotification) {
        // All app settings are loaded again for every posted notification, so changes apply
        // without restarting the service.
        HashMap<String, AlertNotification> allApps = AlertNotification.getAllAsHashMap();
        Set<String> packages = allApps.keySet();
        String thisPackage = statusBarNotification.getPackageName();

        // Ongoing notifications are skipped, and so are packages with no stored settings.
        if (!statusBarNotification.isOngoing() && packages.contains(thisPackage)) {
            AlertNotification appSettings = allApps.get(thisPackage);
            if(appSettings.isActive()){
                Intent intent = new Intent();
                intent.putExtra("SERVICE", MiBandUUID.UUID_SERVICE_ALERT_NOTIFICATION_SERVICE);
                intent.putExtra("CHARACTERISTICS", MiBandUUID.UUID_CHARACTERISTIC_NEW_ALERT);
                // The first two bytes are fixed; only the third changes with the posting app.
                byte[] value = new byte[] { Utils.fromUint8(-6), Utils.fromUint8(1), getAppIcon(statusBarNotification.getPackageName()) };
                intent.putExtra("VALUE", value);
                // The action is built from the MiBand class's Package text and full name, so a
                // receiver has to build it the same way to match.
                intent.setAction(MiBand.class.getPackage() + "." + MiBand.class.getName());
                LocalBroadcastManager.getInstance(this).sendBroadcast(intent);
            }
        }
    }

    @Override
    public void onNotificationRemoved(StatusBarNotification statusBarNotification) {
        // Below API 21 the removal is ignored entirely.
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            super.onNotificationRemoved(statusBarNotification);
        }
    }

    // Maps a package name to the band's notification icon code
    private byte getAppIcon(String packageName) {
        // Eight known package names map to fixed codes, and every other package gets 0.
        byte icon;
        switch (packageName) {
            case "com.facebook.katana":
                icon = 3;
                break;
            case "com.twitter.android":
                icon = 4;
                break;
            case "com.snapchat.android":
                icon = 6;
                break;
            case "com.whatsapp":
                icon = 7;
                break;
            case "com.facebook.orca":
                icon = 28;
                break;
            case "com.skype.raider":
                icon = 33;
                break;
            case "com.instagram.android":
                icon = 35;
                break;
            case "com.google.android.talk":
                icon = 36;
                break;
            default:
                icon = 0;
                break;
        }
        return icon;
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
    }
}
