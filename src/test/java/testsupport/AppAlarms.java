package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.content.Context;
import android.content.Intent;

import java.util.Objects;
import java.util.SimpleTimeZone;
import java.util.TimeZone;

import org.junit.rules.ExternalResource;
import org.junit.rules.TestRule;

import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;

/** The alarms the app has set, and the phone's clock reaching one of them before its time. */
public class AppAlarms {

    /** The app's alarm for this receiver and action, or null when none is set. */
    public static ScheduledAlarm scheduled(Class<?> receiver, String action) {
        for (ScheduledAlarm alarm : manager().getScheduledAlarms()) {
            Intent intent = shadowOf(alarm.operation).getSavedIntent();
            if (intent.getComponent().getClassName().equals(receiver.getName())
                    && Objects.equals(action, intent.getAction())) {
                return alarm;
            }
        }
        return null;
    }

    /** Fires the app's alarm for this receiver and action now and returns it as it was set. */
    public static ScheduledAlarm fire(Class<?> receiver, String action) {
        ScheduledAlarm alarm = scheduled(receiver, action);
        if (alarm == null) {
            throw new AssertionError("No alarm set for " + receiver.getSimpleName() + " " + action);
        }
        manager().fireAlarm(alarm);
        return alarm;
    }

    /**
     * A test rule: during the test the phone's time zone shows 10:00 at its start, so alarms a few
     * minutes or hours ahead fall on the same day wherever and whenever the test runs.
     */
    public static TestRule atTenInTheMorning() {
        return new ExternalResource() {
            private final TimeZone zone = TimeZone.getDefault();

            @Override
            protected void before() {
                long day = 24 * 3600000L;
                long offset = (10 * 3600000L - System.currentTimeMillis() % day + day) % day;
                TimeZone.setDefault(new SimpleTimeZone((int) (offset > day / 2 ? offset - day : offset), "Ten"));
            }

            @Override
            protected void after() {
                TimeZone.setDefault(zone);
            }
        };
    }

    private static ShadowAlarmManager manager() {
        return shadowOf((AlarmManager) RuntimeEnvironment.getApplication().getSystemService(Context.ALARM_SERVICE));
    }
}
