package gcm;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.support.v4.app.NotificationCompat;
import android.text.TextUtils;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.R;

/**
 * Posts the app's alert notification. Messages use AppConfig.NOTIFICATION_ID unless given an id,
 * so a new one replaces the previous one and cancelling that id clears it.
 */
public class NotificationUtils {
    private static final String CHANNEL_ID = "mimhr_alerts";

    private final Context context;

    public NotificationUtils(Context context) {
        this.context = context;
    }

    /**
     * The timeStamp, when not empty, is the time in milliseconds shown on the notification; a tap
     * opens the given activity intent.
     */
    public void showNotificationMessage(String title, String message, String timeStamp, Intent intent) {
        showNotificationMessage(AppConfig.NOTIFICATION_ID, title, message, timeStamp, intent);
    }

    /**
     * Under another id a message is not replaced or cleared with the alert notification.
     */
    public void showNotificationMessage(int id, String title, String message, String timeStamp, Intent intent) {
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            manager.createNotificationChannel(new NotificationChannel(CHANNEL_ID,
                    context.getString(R.string.app_name), NotificationManager.IMPORTANCE_DEFAULT));
        }

        PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
        NotificationCompat.Builder builder = new NotificationCompat.Builder(context, CHANNEL_ID)
                .setSmallIcon(R.drawable.ic_notification_icon)
                .setContentTitle(title)
                .setContentText(message)
                .setContentIntent(pendingIntent)
                .setAutoCancel(true);
        if (!TextUtils.isEmpty(timeStamp)) {
            builder.setWhen(Long.parseLong(timeStamp));
        }

        manager.notify(id, builder.build());
    }
}
