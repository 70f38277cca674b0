package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.ComponentName;
import android.content.Context;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The app's alarms as the phone holds them. */
public final class Alarms {
    private Alarms() {
    }

    /** The alarm that broadcasts to the given receiver, or null. */
    public static ScheduledAlarm of(Class<?> receiver) {
        for (ScheduledAlarm alarm : phone().getScheduledAlarms()) {
            ComponentName target = shadowOf(alarm.operation).getSavedIntent().getComponent();
            if (target != null && target.getClassName().equals(receiver.getName())) {
                return alarm;
            }
        }
        return null;
    }

    /** The phone's clock reaches the alarm's time (wall-clock alarms follow the real clock here). */
    public static void fire(ScheduledAlarm alarm) {
        phone().fireAlarm(alarm);
    }

    private static ShadowAlarmManager phone() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }
}
