package miband.timers;

import android.content.Context;
import android.content.Intent;
import android.os.CountDownTimer;

import ble.communication.BroadcastSender;
import ble.communication.ServiceRequestType;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;

import gcm.NotificationUtils;

import miband.events.FreeHeartRateMeasureFinished;

import org.greenrobot.eventbus.EventBus;

/**
 * Timer limiting the duration of the heart rate measurement for free version of the application.
 * When the timer finishes, it posts an event using EventBus, stops the scan and shows a notification.
 */

public class FreeVersionTimer extends CountDownTimer {

    private final Context context;

    public FreeVersionTimer(Context context) {
        // 600000 ms is a ten-minute limit; the 1000 ms tick interval is unused because onTick does
        // nothing.
        super(600000, 1000);
        this.context = context;
    }

    @Override
    public void onTick(long millisUntilFinished) {

    }

    @Override
    public void onFinish() {
        // The premium check runs at finish time, not at construction, so a purchase made during
        // the countdown suppresses the stop and the notification.
        if (!MIMHRApplication.getInstance().isPremium()) {
            EventBus.getDefault().post(new FreeHeartRateMeasureFinished());
            BroadcastSender sender = new BroadcastSender(context);
            // The event is posted before the scan stop is broadcast, so subscribers hear about the
            // finish first.
            sender.sendBroadcast(ServiceRequestType.EVENT_HEART_RATE_SCAN_STOP);

            Intent resultIntent = new Intent(context, MainActivity.class);
            NotificationUtils notificationUtils = new NotificationUtils(context);
            // The stop clears the alert notification (MeasurementsManager), so this one has its own id.
            notificationUtils.showNotificationMessage(AppConfig.NOTIFICATION_ID + 1, "Free measure finished", "Buy premium version for longer measures.", "", resultIntent);
        }
    }
}
