// Stand-in for the parts of a phone that Robolectric records but does not run: it hands each
// started service intent to its service, starts the activities the app starts, fires alarms as
// they fall due and moves the clock in bounded steps. The app reads the wall clock from the JVM,
// which Robolectric does not move: wall-clock (RTC) alarms fall due by the host's own wall clock,
// the real time at its start moved on by the app time it has run.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.os.Environment;
import android.os.Looper;
import android.os.SystemClock;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;

import miband.UICommunicationService;

import org.greenrobot.eventbus.EventBus;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

public class PhoneHost {
    private static final long STEP_MILLIS = 250;

    private final Application app = RuntimeEnvironment.getApplication();
    private final Map<Class<?>, ServiceController<? extends Service>> services = new HashMap<>();
    private final List<ActivityController<? extends Activity>> activities = new ArrayList<>();
    private final Map<Activity, ShadowActivity.IntentForResult> requests = new HashMap<>();
    private final long startedAt = System.currentTimeMillis();
    private long ran;
    private int startId;
    /** Threads left by app runs before this one, in the same JVM: not this app's. */
    private final Set<Thread> earlierThreads = new HashSet<>(Thread.getAllStackTraces().keySet());
    /** Screens of other apps the app opened (the dialler, a chosen app): a phone shows them; here they are kept. */
    public final List<Intent> otherAppsIntents = new ArrayList<>();

    public PhoneHost() {
        newProcess();
        // As on a phone, the public folders (Download/) lie inside external storage.
        ShadowEnvironment.setExternalStorageDirectory(Environment.getExternalStoragePublicDirectory(null).toPath());
        if (Boolean.getBoolean("standin.log")) {
            ShadowLog.stream = System.out;
        }
    }

    /**
     * Tests share one class loader, so the app's static state outlives a test. A phone starts the
     * app in a new process: the default EventBus of an earlier run, with the services and screens
     * still registered on it, goes, and so does the UI service of that run.
     */
    private static void newProcess() {
        try {
            for (Field field : new Field[]{EventBus.class.getDeclaredField("defaultInstance"),
                    UICommunicationService.class.getDeclaredField("instance")}) {
                field.setAccessible(true);
                field.set(null, null);
            }
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Starts the app from its launcher intent. */
    public Activity launch() {
        Intent launcher = app.getPackageManager().getLaunchIntentForPackage(app.getPackageName());
        start(launcher);
        run(STEP_MILLIS);
        return currentActivity();
    }

    /** Runs the app for the given app time. */
    public void run(long millis) {
        for (long done = 0; done < millis; done += STEP_MILLIS) {
            settle();
            shadowOf(Looper.getMainLooper()).idleFor(STEP_MILLIS, TimeUnit.MILLISECONDS);
            ran += STEP_MILLIS;
            fireDueAlarms();
            settle();
        }
    }

    /** The phone's wall clock. */
    public long now() {
        return Math.max(System.currentTimeMillis(), startedAt + ran);
    }

    private void fireDueAlarms() {
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE));
        for (ShadowAlarmManager.ScheduledAlarm alarm : alarms.getScheduledAlarms()) {
            boolean wallClock = alarm.type == AlarmManager.RTC || alarm.type == AlarmManager.RTC_WAKEUP;
            if (alarm.triggerAtTime <= (wallClock ? now() : SystemClock.elapsedRealtime())) {
                alarms.fireAlarm(alarm);
            }
        }
    }

    public Activity currentActivity() {
        return activities.isEmpty() ? null : activities.get(activities.size() - 1).get();
    }

    @SuppressWarnings("unchecked")
    public <T extends Service> T service(Class<T> type) {
        ServiceController<? extends Service> controller = services.get(type);
        return controller == null ? null : (T) controller.get();
    }

    private void settle() {
        for (int round = 0; round < 20; round++) {
            waitForAppThreads();
            boolean moved = false;
            for (Looper looper : ShadowLooper.getAllLoopers()) {
                if (looper != Looper.getMainLooper() && looper.getThread().isAlive()) {
                    shadowOf(looper).idle();
                }
            }
            shadowOf(Looper.getMainLooper()).idle();
            Intent intent;
            while ((intent = shadowOf(app).getNextStartedService()) != null) {
                startService(intent);
                moved = true;
            }
            while ((intent = shadowOf(app).getNextStartedActivity()) != null) {
                start(intent);
                moved = true;
            }
            moved |= closeFinished();
            if (!moved) {
                return;
            }
        }
    }

    /**
     * The app's own threads (the BLE command executor, network calls) run in real time: give them
     * the time they need, for at most two seconds a step.
     */
    private void waitForAppThreads() {
        long deadline = System.currentTimeMillis() + 2000;
        while (System.currentTimeMillis() < deadline && appThreadBusy()) {
            try {
                Thread.sleep(2);
            } catch (InterruptedException e) {
                return;
            }
        }
    }

    private boolean appThreadBusy() {
        for (Map.Entry<Thread, StackTraceElement[]> entry : Thread.getAllStackTraces().entrySet()) {
            Thread thread = entry.getKey();
            StackTraceElement[] stack = entry.getValue();
            if (thread == Thread.currentThread() || stack.length == 0 || earlierThreads.contains(thread)) {
                continue;
            }
            boolean working = thread.getState() == Thread.State.RUNNABLE
                    || stack[0].getMethodName().equals("sleep") && stack[0].getClassName().equals("java.lang.Thread");
            if (working && runsAppCode(stack)) {
                return true;
            }
        }
        return false;
    }

    private static boolean runsAppCode(StackTraceElement[] stack) {
        for (StackTraceElement frame : stack) {
            if (!frame.getClassName().matches("(java|javax|jdk|sun|android|com\\.android|org\\.robolectric|org\\.junit"
                    + "|org\\.apache\\.maven|com\\.google\\.common|okhttp3|okio|libcore|dalvik|standin)\\..*")) {
                return true;
            }
        }
        return false;
    }

    @SuppressWarnings("unchecked")
    private void start(Intent intent) {
        if (intent.getComponent() == null || !intent.getComponent().getPackageName().equals(app.getPackageName())) {
            otherAppsIntents.add(intent);
            return;
        }
        try {
            Class<? extends Activity> type = (Class<? extends Activity>) Class.forName(intent.getComponent().getClassName());
            Activity below = currentActivity();
            ShadowActivity.IntentForResult request = null;
            if (below != null) {
                request = shadowOf(below).getNextStartedActivityForResult();
                if (!below.isFinishing()) {
                    activities.get(activities.size() - 1).pause().stop();
                }
            }
            ActivityController<? extends Activity> controller = Robolectric.buildActivity(type, intent).setup();
            activities.add(controller);
            if (request != null) {
                requests.put(controller.get(), request);
            }
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** Destroys finished activities and resumes the one below, handing it the result. */
    private boolean closeFinished() {
        boolean closed = false;
        for (int i = activities.size() - 1; i >= 0; i--) {
            ActivityController<? extends Activity> controller = activities.get(i);
            Activity activity = controller.get();
            if (!activity.isFinishing()) {
                continue;
            }
            activities.remove(i);
            controller.pause().stop().destroy();
            closed = true;
            if (i == activities.size() && i > 0) {
                ActivityController<? extends Activity> below = activities.get(i - 1);
                below.restart().start();
                ShadowActivity.IntentForResult request = requests.remove(activity);
                if (request != null) {
                    ShadowActivity finished = shadowOf(activity);
                    shadowOf(below.get()).receiveResult(request.intent, finished.getResultCode(), finished.getResultIntent());
                }
                below.resume();
            }
        }
        return closed;
    }

    private void startService(Intent intent) {
        if (intent.getComponent() == null) {
            return;
        }
        try {
            Class<?> type = Class.forName(intent.getComponent().getClassName());
            ServiceController<? extends Service> controller = services.get(type);
            if (controller == null) {
                controller = Robolectric.buildService(type.asSubclass(Service.class), intent).create();
                services.put(type, controller);
            }
            controller.withIntent(intent).startCommand(0, ++startId);
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }
}
