/*
 * Turns raw heart-rate and step readings from the BLE service into saved sessions, broadcasts and
 * alerts. Readings enter through onHeartRateMeasured and onStepsMeasured. The heart-rate list
 * calls back the listener set in the constructor with single values and with averages. That
 * listener broadcasts, saves to the database and then checks the alarm limit and the training
 * zones. startedHeartRateMeasure opens a session and starts the timers, and
 * stoppedHeartRateMeasure cancels them, closes the session and frees the media player; the
 * session, both buffers, the notification throttle time and the player are shared by all these
 * paths.
 */
package miband;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.os.CountDownTimer;
import android.os.Handler;

import ble.BleCommunicationService;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import database.HeartRateEntry;
import database.HeartRateZone;
import database.HeartRateZonesManager;
import database.SessionEntry;

import gcm.NotificationUtils;

import helpers.DatabaseHelper;
import helpers.PreferencesHelper;
import helpers.VibrationHelper;

import java.util.List;
import java.util.Timer;

import miband.api.Protocol;
import miband.cadence.StepsBufferList;
import miband.cadence.StepsWithTimestamp;
import miband.events.HeartRateAlarmEvent;
import miband.heartrate.HeartRateList;
import miband.heartrate.HeartRateMeasuredListener;
import miband.timers.FreeVersionTimer;
import miband.timers.HeartRateMonitorStatusTask;
import miband.timers.StepsTask;

import org.greenrobot.eventbus.EventBus;

public class MeasurementsManager {

    private final BleCommunicationService service;
    private HeartRateList heartRateBufferList = new HeartRateList();

    private SessionEntry currentSession;
    private CountDownTimer timer;
    private HeartRateZonesManager heartRateZones;

    private StepsBufferList stepsBufferList = new StepsBufferList();

    private Timer stepsTimer;

    private Timer connectionStatusTimer;

    /**
     * Time in milliseconds of the last zone notification; starting at 0 lets the first one through
     * at once.
     */
    long lastNotificationTime;
    private Handler handler;

    /**
     * Player for the zone sounds, replaced on each sound and released when measuring stops.
     */
    MediaPlayer mp;

    public MeasurementsManager(final BleCommunicationService service) {
        this.service = service;
        this.timer = new FreeVersionTimer(service);
        heartRateZones = new HeartRateZonesManager(service);
        // Single values are only broadcast, while averages are also stored and then checked
        // against the alarm limit and the zones.
        heartRateBufferList.setAverageListener(new HeartRateMeasuredListener() {
            @Override
            public void heartRateMeasured(int heartRate) {
                service.broadcastHeartRate(heartRate);
            }

            @Override
            public void heartRateAverageMeasured(int heartRate) {
                saveHeartRateToDatabase(heartRate);
                if (heartRateAlarmActive()) {
                    checkIfHeartRateExceeded();
                }

                if (heartRateZonesActive()) {
                    checkIfHeartRateExceededFromZone(heartRate);
                }
            }
        });
        // new Handler() throws on a thread without a Looper; the exception is swallowed, handler
        // stays null and sendVibrations then posts nothing.
        try {
            handler = new Handler();
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    private void startNewSession() {
        // Start and end share one timestamp until endCurrentSession writes the real end.
        currentSession = new SessionEntry(System.currentTimeMillis(), System.currentTimeMillis());
        currentSession.save();
    }

    private void endCurrentSession() {
        // The buffer is cleared even when no session is open, so readings from one run never count
        // toward the next average.
        heartRateBufferList.clear();
        if (currentSession != null) {
            currentSession.end = System.currentTimeMillis();
            currentSession.save();
            currentSession = null;
        }
    }

    public void onHeartRateMeasured(int heartRate) {
        // A reading arrived, so the timeout tracked by the status task is reset.
        HeartRateMonitorStatusTask.clearTimeout();
        heartRateBufferList.add(heartRate);
    }

    public void onStepsMeasured(int steps) {
        StepsWithTimestamp stepsWithTimestamp = new StepsWithTimestamp(steps, System.currentTimeMillis());
        stepsBufferList.add(stepsWithTimestamp);
        // The new average is broadcast at once and the steps timer is restarted, so the StepsTask
        // only runs after 10 s with no new step reading.
        measureAVGSteps();
        startStepsTimer();
    }

    public void startedHeartRateMeasure() {
        // The session is opened before averages try to save into it, though getCurrentSession
        // would also create one on demand.
        timer.start();
        startNewSession();
        startStepsCounting();
        startConnectionStatusTimer();
    }

    public void stoppedHeartRateMeasure() {
        stopAllTimers();
        endCurrentSession();
        HeartRateMonitorStatusTask.clearTimeout();
        clearNotifications();
        if (mp != null) {
            mp.release();
            mp = null;
        }
    }

    public void measureAVGSteps() {
        service.broadcastSteps(stepsBufferList.getAverageStepsPerMinute());
    }

    public void clearStepsBuffer() {
        stepsBufferList = new StepsBufferList();
    }

    private void startStepsCounting() {
        stepsBufferList = new StepsBufferList();
        startStepsTimer();
    }

    private void startStepsTimer() {
        // Any pending task is cancelled first, so at most one StepsTask is scheduled at a time.
        stopStepsTimer();
        stepsTimer = new Timer();
        stepsTimer.schedule(new StepsTask(this), 10000);
    }

    private void stopStepsTimer() {
        if (stepsTimer != null) {
            stepsTimer.cancel();
            // purge drops the cancelled task from the queue; a cancelled Timer cannot schedule
            // again, so the field is nulled and the next start makes a fresh one.
            stepsTimer.purge();
            stepsTimer = null;
        }
    }

    private void stopAllTimers() {
        timer.cancel(); //stops actually timer for Free Version Only
        stopConnectionStatusTimer();
        stopStepsTimer();
    }

    private void startConnectionStatusTimer() {
        stopConnectionStatusTimer();
        connectionStatusTimer = new Timer();
        // Runs the status task right away and then every 1000 ms until stopConnectionStatusTimer.
        connectionStatusTimer.scheduleAtFixedRate(new HeartRateMonitorStatusTask(service), 0, 1000);
    }

    private void stopConnectionStatusTimer() {
        if (connectionStatusTimer != null) {
            connectionStatusTimer.cancel();
            connectionStatusTimer.purge();
            connectionStatusTimer = null;
        }
    }

    private SessionEntry getCurrentSession() {
        // Every call clears the heart-rate buffer, so each saved average begins a fresh batch; a
        // missing session is opened on demand.
        heartRateBufferList.clear();
        if (currentSession == null) {
            startNewSession();
        }
        return currentSession;
    }

    private void checkIfHeartRateExceeded() {
        // Reads the five newest stored readings, which include the one just saved.
        List<HeartRateEntry> heartRates = HeartRateEntry.getLastResults(5);
        long sum = 0;
        for (HeartRateEntry heartRateEntry : heartRates) {
            sum += heartRateEntry.heartRate;
        }

        // Divides by the number of entries read, so with only three stored readings of 120 the
        // average is 120. The reading just saved means the list is never empty.
        int avg = (int) (sum / heartRates.size());
        // A limit of 0 means the alarm is off. Example: with a limit of 150, an average of 155
        // vibrates the band, posts the alarm event and shows a warning, while 140 cancels the
        // notification with AppConfig.NOTIFICATION_ID instead.
        int heartRateLimit = getPreferences().getInt("heart_rate_alarm", 0);
        if (heartRateLimit > 0) {
            if (avg > heartRateLimit) {
                String vibrationType = getPreferences().getString("heart_rate_alarm_vibration_type", Protocol.VIBRATION_WITH_LED_STRING);
                // The stored vibration type string is sent as its bytes in the platform default
                // charset.
                service.sendVibration(vibrationType.getBytes());

                EventBus.getDefault().post(new HeartRateAlarmEvent());
                NotificationUtils notificationUtils = new NotificationUtils(service);
                Intent intent = new Intent(service, MainActivity.class);

                notificationUtils.showNotificationMessage(service.getString(R.string.warning),
                        service.getString(R.string.heart_rate_exceeds_alarm),
                        String.valueOf(System.currentTimeMillis()), intent);
            } else {
                NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
                manager.cancel(AppConfig.NOTIFICATION_ID);
            }
        }
    }

    private PreferencesHelper getPreferences() {
        return MIMHRApplication.getInstance().getPreferences();
    }

    private boolean heartRateZonesActive() {
        return getPreferences().getBoolean("heart_rate_zones_enabled", false);
    }

    private void checkIfHeartRateExceededFromZone(int heartRate) {
        int age = heartRateZones.getAge();
        boolean upperLimitActive = heartRateZones.upperLimitActive();
        boolean lowerLimitActive = heartRateZones.lowerLimitActive();
        HeartRateZone zone = heartRateZones.getCurrentZone(service);
        // Zones are only checked when an age is set and a zone is found; otherwise nothing
        // happens.
        if (age > 0 && zone != null) {
            int lowerLimit = zone.getLowerRange();
            int upperLimit = zone.getUpperRange();

            // Below the zone asks for more intensity with one vibration; above it asks for less
            // with two.
            if (heartRate < lowerLimit && lowerLimitActive) {
                showNotification(service.getString(R.string.increase_training_intesity), R.raw.increase_intensity);
                sendVibrations(1);
            }

            if (heartRate > upperLimit && upperLimitActive) {
                showNotification(service.getString(R.string.decrease_training_intesity), R.raw.decrease_intensity);
                sendVibrations(2);
            }
        }
    }

    private void sendVibrations(int numberOfVibrations) {
        // Vibrations are on unless the user turned them off.
        boolean enabled = getPreferences().getBoolean("heart_rate_zones_vibrations", true);
        if (enabled) {
            for (int i = 1; i <= numberOfVibrations; i++) {
                if (handler != null) {
                    // Each pulse is delayed by i seconds, so two vibrations land about 1 s and 2 s
                    // after the call.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            VibrationHelper.sendDefaultVibrationToBand(service);
                        }
                    }, i * 1000);
                }
            }
        }
    }

    private void saveHeartRateToDatabase(int heartRate) {
        try {
            // If saving with the step average throws, the reading is stored again with 0 steps so
            // the heart rate is kept; getCurrentSession then clears the buffer a second time.
            DatabaseHelper.saveHeartRateToDatabase(getCurrentSession(), heartRate, stepsBufferList.getAverageStepsPerMinute());
        } catch (Exception e) {
            DatabaseHelper.saveHeartRateToDatabase(getCurrentSession(), heartRate, 0);
            e.printStackTrace();
        }
    }

    private boolean heartRateAlarmActive() {
        // Any non-zero limit counts as active here, but checkIfHeartRateExceeded only acts on a
        // positive one.
        return getPreferences().getInt("heart_rate_alarm", 0) != 0;
    }

    private void showNotification(String string, int soundFile) {
        int interval = getPreferences().getInt("heart_rate_zones_interval", 15);
        // Throttles zone alerts to one per interval seconds, default 15. Example: a last alert at
        // 100000 ms with interval 15 lets the next one through only after 115000 ms, and the sound
        // plays only when the notification does.
        if (lastNotificationTime + interval * 1000L < System.currentTimeMillis()) {
            lastNotificationTime = System.currentTimeMillis();
            NotificationUtils utils = new NotificationUtils(service);
            Intent resultIntent = new Intent(service, MainActivity.class);
            utils.showNotificationMessage(service.getString(R.string.heart_rate_alarm), string, "", resultIntent);
            playSound(soundFile);
        }
    }

    private void clearNotifications() {
        NotificationManager manager = (NotificationManager) service.getSystemService(Context.NOTIFICATION_SERVICE);
        manager.cancel(AppConfig.NOTIFICATION_ID);
    }

    private void playSound(int soundFile) {
        // The previous player is released before a new one is made, so only one is held at a time.
        if(mp != null) {
            mp.reset();
            mp.release();
        }
        mp = MediaPlayer.create(service, soundFile);
        mp.start();
    }
}
