/*
 * Acts as the process-wide application object. onCreate stores the singleton, initializes the
 * ActiveAndroid database, then sets up location, preferences, the Google Fit client and the
 * repeating measurement and vibration alarms, each step relying on earlier ones. Most other
 * methods wrap the preferences helper; those that change an interval cancel and reschedule the
 * matching receiver alarm. Geo alarms become LocationManager proximity alerts whose broadcasts
 * reach a receiver registered in initLocation. The Google Fit client goes through build, connect,
 * onConnected and disconnect, and a sync preference records whether the last connection completed
 * so the next start reconnects.
 */
package com.elmebex.mimhr;

import activeandroid.ActiveAndroid;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.support.annotation.NonNull;
import android.support.annotation.Nullable;
import android.support.multidex.MultiDex;
import android.support.multidex.MultiDexApplication;
import android.support.v4.app.ActivityCompat;
import android.support.v7.app.AppCompatDelegate;
import android.util.Log;

import com.google.android.gms.analytics.GoogleAnalytics;
import com.google.android.gms.analytics.Tracker;
import com.google.android.gms.common.api.GoogleApiClient;
import com.google.android.gms.common.api.GoogleApiClient.OnConnectionFailedListener;
import com.google.android.gms.common.api.Scope;
import com.google.android.gms.fitness.Fitness;

import database.GeoAlarm;

import googlefit.GoogleFitRecorder;
import googlefit.events.GoogleFitSynchronizedEvent;

import helpers.PreferencesHelper;

import miband.UICommunicationService;
import miband.api.Protocol;
import miband.receivers.ProximityIntentReceiver;
import miband.receivers.RepeatedMeasureBroadcastReceiver;
import miband.receivers.VibrationBroadcastReceiver;

import org.greenrobot.eventbus.EventBus;

import ui.events.CadenceStatusChanged;

@TargetApi(Build.VERSION_CODES.JELLY_BEAN_MR2)
public class MIMHRApplication extends MultiDexApplication {

    /**
     * Assigned only in onCreate, so getInstance returns null before the application has been
     * created.
     */
    private static MIMHRApplication instance;

    private static final String TAG = MIMHRApplication.class.getSimpleName();

    private PreferencesHelper appPreferences;

    private static final long MINIMUM_DISTANCECHANGE_FOR_UPDATE = 10; // in Meters
    private static final long MINIMUM_TIME_BETWEEN_UPDATE = 5000; // in Milliseconds

    private static final String PROX_ALERT_INTENT =
            "com.elmebex.mimhr.ProximityAlert";

    private static final long PROX_ALERT_EXPIRATION = -1;

    /**
     * Null until the first completed connection; connectFitnessClient and disconnectFitnessClient
     * reset it when the client changes, and initRecorder creates it again for the current client.
     */
    public GoogleFitRecorder googleFitRecorder;

    private LocationManager locationManager;
    private MyLocationListener locationListener;
    private ProximityIntentReceiver proximityReceiver;

    private Tracker mTracker;

    /**
     * Registers the geo alarm's circle with LocationManager. Without fine or coarse location
     * permission it returns without doing anything, and the alert's broadcasts are only delivered
     * once initLocation has registered the receiver for PROX_ALERT_INTENT.
     */
    public void addProximityAlert(GeoAlarm geoAlarm) {
        PendingIntent proximityIntent = getIntentForAlarm(geoAlarm);

        // Manifest here is the imported android.Manifest, because a single-type import takes
        // precedence over the Manifest class in this package. Either permission grant is enough.
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.addProximityAlert(
                    geoAlarm.getLat(), // the latitude of the central point of the alert region
                    geoAlarm.getLong(), // the longitude of the central point of the alert region
                    (float) geoAlarm.getRadius(), // the radius of the central point of the alert region, in meters
                    PROX_ALERT_EXPIRATION, // time for this proximity alert, in milliseconds, or -1 to indicate no expiration
                    proximityIntent // will be used to generate an Intent to fire when entry to or exit from the alert region is detected
            );
        }
    }

    @NonNull
    private PendingIntent getIntentForAlarm(GeoAlarm geoAlarm) {
        // The action matches the IntentFilter registered in initLocation, so
        // ProximityIntentReceiver receives these broadcasts. The alarm's id is the request code, so
        // each alarm has its own PendingIntent; its extra is updated, so a new alarm under a removed
        // one's id fires with the current id.
        Intent intent = new Intent(PROX_ALERT_INTENT);
        // The alarm must already be saved with an id: a null getId would throw a
        // NullPointerException at intValue on the next line.
        intent.putExtra("arg_geo_alarm", geoAlarm.getId());
        // intValue keeps the low 32 bits, so an id above Integer.MAX_VALUE maps to a different
        // request code.
        return PendingIntent.getBroadcast(this, geoAlarm.getId().intValue(), intent, PendingIntent.FLAG_UPDATE_CURRENT);
    }

    /**
     * Rebuilds the PendingIntent with the same action and request code; PendingIntent matching
     * ignores extras, so it matches the one given to addProximityAlert and that alert is removed.
     */
    public void removeProximityAlert(GeoAlarm geoAlarm) {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            locationManager.removeProximityAlert(getIntentForAlarm(geoAlarm));
        }
    }

    /**
     * Its callbacks are empty; what matters is that the same instance goes to
     * requestLocationUpdates and removeUpdates, so disableLocationUpdates removes the request
     * initLocation made.
     */
    private class MyLocationListener implements LocationListener {

        @Override
        public void onLocationChanged(Location location) {

        }

        @Override
        public void onStatusChanged(String s, int i, Bundle bundle) {

        }

        @Override
        public void onProviderEnabled(String s) {

        }

        @Override
        public void onProviderDisabled(String s) {

        }

    }

    public GoogleApiClient fitnessClient;

    /**
     * Runs before onCreate, so the extra dex files are installed before onCreate loads any classes
     * from them.
     */
    @Override
    protected void attachBaseContext(Context base) {
        super.attachBaseContext(base);
        MultiDex.install(this);

    }

    @Override
    public void onCreate() {
        super.onCreate();

        // Set first, so calls made later in onCreate, such as setMeasurementFrequencyAlarm through
        // getInstance().isPremium(), already find the instance.
        instance = this;

        // Must come before initLocation, which queries GeoAlarm.getAll through the database.
        ActiveAndroid.initialize(this);

        AppCompatDelegate.setCompatVectorFromResourcesEnabled(true);

        // addProximityAlert, removeProximityAlert and initLocation use locationManager without a
        // null check, so they rely on this assignment.
        locationManager = (LocationManager) this.getSystemService(Context.LOCATION_SERVICE);
        locationListener = new MyLocationListener();

        initLocation();

        // The helper is created here, after initLocation; initGoogleClient and both alarm setters
        // read through getPreferences, which returns null until this runs, so they must stay after
        // it.
        initPreferences();
        initGoogleClient();
        setMeasurementFrequencyAlarm();
        setVibrationAlarm();

    }

    private void initGoogleClient() {
        // Reconnects at startup only if a connection reached onConnected and no disconnect has
        // cleared the flag since; connectFitnessClient further requires the enabled preference.
        if (isSyncedWithGoogleFit()) {
            connectFitnessClient(null);
        }
    }

    private void initPreferences() {
        appPreferences = new PreferencesHelper(this);
    }

    public PreferencesHelper getPreferences() {
        return appPreferences;
    }

    /**
     * Public so it can be called again after permissions are granted or geo alarms change. With no
     * geo alarms, or without permission, it does nothing; stopping updates is left to
     * disableLocationUpdates. Updates are requested from GPS at most every 5,000 ms and 10 m of
     * movement.
     */
    public void initLocation() {
        if ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED)) {
            if (GeoAlarm.getAll().size() > 0) {
                // Calling this again with the same listener replaces the earlier request rather
                // than adding a second one.
                locationManager.requestLocationUpdates(
                        LocationManager.GPS_PROVIDER,
                        MINIMUM_TIME_BETWEEN_UPDATE,
                        MINIMUM_DISTANCECHANGE_FOR_UPDATE,
                        locationListener
                );

                // Registered once: each geo alarm save calls this again, and a second receiver
                // would notify and vibrate twice.
                if (proximityReceiver == null) {
                    IntentFilter filter = new IntentFilter(PROX_ALERT_INTENT);
                    proximityReceiver = new ProximityIntentReceiver();
                    registerReceiver(proximityReceiver, filter);
                }
            }
        }
    }

    public void disableLocationUpdates(){
        // The null check covers calls made before onCreate has fetched the LocationManager.
        if (locationManager != null && ((ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) || (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED))) {
            locationManager.removeUpdates(locationListener);
        }
    }

    @Override
    public void onTerminate() {
        super.onTerminate();
    }

    public static MIMHRApplication getInstance() {

        return instance;

    }

    /**
     * Creates the tracker lazily on first use; synchronized so two threads calling at once get the
     * same tracker.
     */
    synchronized public Tracker getDefaultTracker() {
        if (mTracker == null) {
            GoogleAnalytics analytics = GoogleAnalytics.getInstance(this);
            mTracker = analytics.newTracker(R.xml.global_tracker);
        }
        return mTracker;
    }

    public boolean isPremium() {

        // Reads the default SharedPreferences directly rather than through appPreferences, so it
        // works even before initPreferences has run.
        return PreferenceManager.getDefaultSharedPreferences(this).getBoolean(AppConfig.IS_PREMIUM, false);

    }

    public void setCadenceEnabled(boolean isEnabled) {
        // Stored before the CadenceStatusChanged event is posted; the event itself carries the new
        // value.
        this.getPreferences().put(AppConfig.SHOW_CADENCE, isEnabled);
        EventBus.getDefault().post(new CadenceStatusChanged(isEnabled));
    }

    public boolean isCadenceEnabled() {
        return getPreferences().getBoolean(AppConfig.SHOW_CADENCE, true);
    }

    public boolean isHeartRateZonesEnabled() {
        return getPreferences().getBoolean(AppConfig.HEART_RATE_ZONES_ENABLED, false);
    }

    public int getHeartRateAlarmValue() {
        return getPreferences().getInt(AppConfig.HEART_RATE_ALARM, 0);
    }

    public void setHeartRateAlarmValue(int value) {
        getPreferences().put(AppConfig.HEART_RATE_ALARM, value);
    }

    public String getAlarmVibrationType() {
        return getPreferences().getString(AppConfig.HEART_RATE_ALARM_VIBRATION_TYPE, Protocol.VIBRATION_WITH_LED_STRING);
    }

    public void setAlarmVibrationType(String value) {
        getPreferences().put(AppConfig.HEART_RATE_ALARM_VIBRATION_TYPE, value);
    }

    public int getMeasurementFrequencyInMinutes() {
        return getPreferences().getInt(AppConfig.MEASUREMENT_FREQUENCY, 0);
    }

    /**
     * Stores the value and reschedules at once, so the alarm reflects it without waiting for a
     * restart.
     */
    public void setMeasurementFrequency(int minutes) {
        getPreferences().put(AppConfig.MEASUREMENT_FREQUENCY, minutes);
        setMeasurementFrequencyAlarm();
    }

    /**
     * Cancels first so an old schedule never runs beside the new one; a value of 0 or less leaves
     * no alarm. Minutes become seconds for setAlarm: a premium user with 15 gets 900, while a
     * non-premium user with any positive value gets 1800.
     */
    private void setMeasurementFrequencyAlarm() {
        int frequency = getMeasurementFrequencyInMinutes();

        RepeatedMeasureBroadcastReceiver.cancelAlarm(this);
        if (frequency > 0) {
            if (MIMHRApplication.getInstance().isPremium()) {
                RepeatedMeasureBroadcastReceiver.setAlarm(this, frequency * 60);
            } else {
                // non-premium users are limited to one measurement every 30 minutes
                RepeatedMeasureBroadcastReceiver.setAlarm(this, 30 * 60);
            }
        }
    }

    /**
     * Same cancel-then-set pattern in seconds: 10 minutes gives 600, and 0 leaves the vibration
     * alarm cancelled.
     */
    public void setVibrationAlarm() {
        VibrationBroadcastReceiver.cancelAlarm(this);
        int vibrationFrequency = getVibrationsFrequencyInMinutes() * 60;
        if (vibrationFrequency > 0) {
            VibrationBroadcastReceiver.setAlarm(this, vibrationFrequency);
        }
    }

    public int getVibrationsFrequencyInMinutes() {
        // A ClassCastException from the read is treated as 0, so a value of the wrong type
        // disables the vibration alarm instead of crashing.
        try {
            return getPreferences().getInt(AppConfig.VIBRATE_EVERY, 0);
        } catch (ClassCastException ex){
            return 0;
        }
    }

    /**
     * Premium users can store any value; others keep 0, 1 or lower, and anything larger is stored
     * as 0. For example, a non-premium 5 becomes 0 and cancels the alarm, while 1 schedules it
     * every 60 seconds. The alarm is rescheduled afterwards in every case.
     */
    public void setVibrationsFrequency(int minutes) {
        if (isPremium()) {
            getPreferences().put(AppConfig.VIBRATE_EVERY, minutes);
        } else if (minutes <= 1) {
            getPreferences().put(AppConfig.VIBRATE_EVERY, minutes);
        } else {
            getPreferences().put(AppConfig.VIBRATE_EVERY, 0);
        }
        setVibrationAlarm();
    }

    /**
     * Builds a new client only when none is connected and the enabled preference is on; otherwise
     * keeps the current one. The failure listener is attached only to a newly built client, so it
     * is dropped when an existing client is kept. connect is asynchronous: onConnected later calls
     * initRecorder, which sets the sync flag.
     */
    public void connectFitnessClient(OnConnectionFailedListener onConnectionFailedListener) {

        if (shouldInitGoogleClient()) {

            GoogleApiClient.Builder builder =
                    new GoogleApiClient.Builder(this)
                            .addApi(Fitness.SENSORS_API)
                            .addApi(Fitness.SESSIONS_API)
                            .addApi(Fitness.RECORDING_API)
                            .addApi(Fitness.CONFIG_API)
                            .addScope(new Scope("https://www.googleapis.com/auth/fitness.activity.write"))
                            .addScope(new Scope("https://www.googleapis.com/auth/fitness.body.write"))
                            .useDefaultAccount()
                            .addConnectionCallbacks(new GoogleApiClient.ConnectionCallbacks() {
                                @Override
                                public void onConnected(@Nullable Bundle bundle) {
                                    initRecorder();
                                }

                                @Override
                                public void onConnectionSuspended(int i) {
                                }

                            });

            if (onConnectionFailedListener != null) {

                builder.addOnConnectionFailedListener(onConnectionFailedListener);

            }

            fitnessClient = builder.build();
            googleFitRecorder = null;

            Log.i(TAG, "GOOGLE FIT CLIENT BUILT:");

        }

        // Runs whether or not a client was just built: with the enabled preference off, an
        // existing unconnected client is still connected here, and with no client nothing happens.
        if (fitnessClient != null && !fitnessClient.isConnected()) {

            fitnessClient.connect();

        }

    }

    private boolean shouldInitGoogleClient() {
        return (fitnessClient == null || !fitnessClient.isConnected()) && isGoogleFitEnabled();
    }

    public void initRecorder() {

        // The recorder keeps the client it was created with; connectFitnessClient drops it when it
        // builds a new client, so a new recorder is made here for the new client.
        if (googleFitRecorder == null) {

            googleFitRecorder = new GoogleFitRecorder(fitnessClient, getApplicationContext());

        }

        // Setting the flag here is what lets initGoogleClient reconnect on the next start; it is
        // set on every onConnected, including reconnections.
        setGoogleFitSynchronized();

        EventBus.getDefault().post(new GoogleFitSynchronizedEvent());

    }

    /**
     * Clears the sync flag even when there is no client, so the next start will not reconnect.
     * Nulling both fields makes the next connectFitnessClient build a fresh client and recorder.
     */
    public void disconnectFitnessClient() {

        setGoogleFitNotSynchronized();

        if (fitnessClient != null) {

            fitnessClient.disconnect();

            fitnessClient = null;

            googleFitRecorder = null;

        }

    }

    public void setFirmwareVersion(String firmwareVersion) {

        // Stored under a literal key, not an AppConfig constant; getFirmwareVersion returns an
        // empty string until this is called.
        getPreferences().put("firmware", firmwareVersion);

    }

    public String getFirmwareVersion() {
        return getPreferences().getString("firmware", "");

    }

    public void setBatteryLevel(int level) {

        getPreferences().put("battery", level);

    }

    /**
     * Formats the stored level with a percent sign, or starts from an empty string when none was
     * stored (-1 is the default). For example, 85 gives 85%, and while charging the charging
     * string is appended in parentheses after a space; with no level and charging, the result
     * starts with that space.
     */
    public String getBatteryLevel() {

        String batteryLevel = "";

        int value = getPreferences().getInt("battery", -1);

        if (value != -1) {

            batteryLevel = String.format("%s%%", value);

        }

        if (UICommunicationService.getInstance().isCharging()) {

            batteryLevel += " (" + getString(R.string.charging) + ")";

        }

        return batteryLevel;

    }

    /**
     * This sync flag records that a connection reached onConnected; it is separate from
     * GOOGLE_FIT_ENABLED, which records whether Google Fit may be used at all.
     */
    protected void setGoogleFitSynchronized() {
        getPreferences().put(AppConfig.GOOGLE_FIT_SYNC, true);
    }

    public void setGoogleFitEnabled(boolean isEnabled) {
        getPreferences().put(AppConfig.GOOGLE_FIT_ENABLED, isEnabled);
    }

    /**
     * Checked in shouldInitGoogleClient: with it off, no new client is built.
     */
    private boolean isGoogleFitEnabled() {
        return getPreferences().getBoolean(AppConfig.GOOGLE_FIT_ENABLED, false);
    }

    public boolean isSyncedWithGoogleFit() {
        return getPreferences().getBoolean(AppConfig.GOOGLE_FIT_SYNC, false);
    }

    protected void setGoogleFitNotSynchronized() {
        getPreferences().put(AppConfig.GOOGLE_FIT_SYNC, false);
    }

    /**
     * Each action switch below is stored as a boolean and read back with a default of false, so
     * every action starts disabled.
     */
    public void setSecurityCircleState(boolean enabled) {
        getPreferences().put(AppConfig.SECURITY_CIRCLE, enabled);
    }

    public void setFindPhoneState(boolean enabled) {
        getPreferences().put(AppConfig.FIND_PHONE, enabled);
    }

    public void setCallState(boolean enabled) {
        getPreferences().put(AppConfig.CALL, enabled);
    }

    public void setPlayMusicState(boolean enabled) {
        getPreferences().put(AppConfig.PLAY_MUSIC, enabled);
    }

    public void setTakePhotoState(boolean enabled) {
        getPreferences().put(AppConfig.TAKE_PHOTO, enabled);
    }

    public void setRejectCallState(boolean enabled) {
        getPreferences().put(AppConfig.REJECT_CALL, enabled);
    }

    public void setStartAppState(boolean enabled) {
        getPreferences().put(AppConfig.START_APP, enabled);
    }

    public void setMeasureState(boolean enabled) {
        getPreferences().put(AppConfig.START_MEASURE, enabled);
    }

    public boolean isSecurityCircleEnabled() {
        return getPreferences().getBoolean(AppConfig.SECURITY_CIRCLE, false);
    }

    public boolean isFindPhoneEnabled() {
        return getPreferences().getBoolean(AppConfig.FIND_PHONE, false);
    }

    public boolean isPlayMusicEnabled() {
        return getPreferences().getBoolean(AppConfig.PLAY_MUSIC,false);
    }

    public boolean isTakePhotoEnabled() {
        return getPreferences().getBoolean(AppConfig.TAKE_PHOTO, false);
    }

    public boolean isRejectCallEnabled() {
        return getPreferences().getBoolean(AppConfig.REJECT_CALL, false);
    }

    public boolean isStartAppEnabled() {
        return getPreferences().getBoolean(AppConfig.START_APP, false);
    }

    public boolean isMeasureEnabled() {
        return getPreferences().getBoolean(AppConfig.START_MEASURE, false);
    }

    public boolean isCallEnabled() {
        return getPreferences().getBoolean(AppConfig.CALL,false);
    }

    public void setPoliceSirenSwitch(boolean enabled){
        getPreferences().put(AppConfig.POLICE_SIREN, enabled);
    }

    public boolean isPoliceSirenEnabled(){
        return getPreferences().getBoolean(AppConfig.POLICE_SIREN, false);
    }

}
