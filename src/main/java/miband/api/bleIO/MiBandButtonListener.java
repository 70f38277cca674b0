/*
 * Turns button notifications from the band into phone actions, chosen by how many taps arrive
 * within a five-second window. Each notification counts one tap. The first tap of a window
 * schedules a timer task; when it fires, the task compares the count with per-action tap counts
 * from preferences, runs each matching action whose feature flag is on, and resets the count. The
 * actions run on the timer's thread and range from dialling, alarms and audio focus to broadcasts
 * for other screens and an alert text posted to a web API. The find-phone and music actions keep
 * on/off state in fields, so a second trigger undoes the first.
 */
package miband.api.bleIO;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationListener;
import android.location.LocationManager;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Looper;
import android.os.Vibrator;
import android.provider.Settings;
import android.support.v4.app.ActivityCompat;
import android.telecom.TelecomManager;
import android.telephony.TelephonyManager;
import android.util.Log;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import database.ContactsEntry;
import database.ContactsEntryForCallFragment;
import database.StartAppEntry;

import helpers.PreferencesHelper;
import helpers.VibrationHelper;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.util.List;
import java.util.Timer;
import java.util.TimerTask;

import miband.api.MiBandUUID;
import miband.api.bleIO.listeners.NotifyListener;

import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.RequestBody;

import org.json.JSONArray;
import org.json.JSONObject;

import ui.activities.CameraActivity;

/**
 * The tap count and toggle states live in the instance, so every notification for one band must
 * reach the same instance for counting and toggling to work.
 */
public class MiBandButtonListener implements NotifyListener {
    private final String TAG = "MiBandButtonListener";
    private final Context context;
    /**
     * Taps in the current window; the timer task sets it back to 0 once it has chosen the actions.
     */
    private int tappedCount = 0;
    /**
     * 0 or 1; flipped by each playMusic call, so odd calls request audio focus and even calls
     * abandon it.
     */
    private int playMusicState = 0;
    /**
     * 0 or 1; findPhone starts the alarm when 0 and stops it when 1.
     */
    private int findPhoneState = 0;
    private MediaPlayer findPhoneMediaPlayer;
    private MediaPlayer safetyMediaPlayer;
    /**
     * abandonAudioFocus has to be given the same listener instance that requested focus, so that
     * instance is stored here.
     */
    private AudioManager.OnAudioFocusChangeListener focusListener;
    /**
     * Set by sendPhoneVibration so that the second findPhone trigger can cancel the repeating
     * pattern.
     */
    Vibrator vibrator;
    String name;

    public MiBandButtonListener(Context context) {
        this.context = context;
    }

    /**
     * Registers a new instance for the button characteristic, so each call starts with a tap count
     * of zero and both toggles off.
     */
    public static void init(Context context, MiBandBleIO miBandIO) {
        MiBandButtonListener instance = new MiBandButtonListener(context);
        miBandIO.setNotifyListener(MiBandUUID.UUID_CHARACTERISTIC_10_BUTTON, instance);
    }

    /**
     * All eight counts are read on every tap, but the task captures the values read at the first
     * tap, so a preference change made during a window applies from the next window. The bytes in
     * data are not inspected.
     */
    private void buttonClick(byte[] data) {
        int safetyTappedCount = getPreferences().getInt("safety_tapped_count", 7);
        int findPhoneTappedCount = getPreferences().getInt("find_phone_tapped_count", 5);
        int playMusicTappedCount = getPreferences().getInt("play_music_tapped_count", 1);
        int takePhotoTappedCount = getPreferences().getInt("take_photo_tapped_count", 2);
        int rejectCallTappedCount = getPreferences().getInt("reject_call_tapped_count", 3);
        int measureTappedCount = getPreferences().getInt("measure_tapped_count", 4);
        int startAppTappedCount = getPreferences().getInt("start_app_tapped_count", 6);
        int callTappedCount = getPreferences().getInt("call_tapped_count", 8);
        // Any notification counts as a tap, whatever its payload.
        tappedCount++;
        Log.d(TAG, "Click " + Integer.toString(tappedCount) + " times");
        // The first tap starts a window; the action is chosen by the tap count when it ends
        if (tappedCount == 1) {
            Log.d(TAG, "Timer: Start");
            // Each window gets a fresh Timer, and the task cancels it after running so that its
            // thread ends.
            timer = new Timer();
            TimerTask task = new TimerTask() {
                @Override
                public void run() {
                    Log.d(TAG, "Timer: Stop, Click " + tappedCount + " times");
                    // These are independent checks, not else-ifs: two actions set to the same
                    // count both run, in this order. A count that matches none, such as 9 with the
                    // defaults, only resets.
                    if (tappedCount == callTappedCount &&
                            MIMHRApplication.getInstance().isCallEnabled()) {
                        call();
                    }
                    if (tappedCount == findPhoneTappedCount &&
                            MIMHRApplication.getInstance().isFindPhoneEnabled()) {
                        findPhone();
                    }
                    if (tappedCount == measureTappedCount &&
                            MIMHRApplication.getInstance().isMeasureEnabled()) {
                        measure();
                    }
                    if (tappedCount == playMusicTappedCount &&
                            MIMHRApplication.getInstance().isPlayMusicEnabled()) {
                        playMusic();
                    }
                    if (tappedCount == rejectCallTappedCount &&
                            MIMHRApplication.getInstance().isRejectCallEnabled()) {
                        rejectCall();
                    }
                    if (tappedCount == safetyTappedCount &&
                            MIMHRApplication.getInstance().isSecurityCircleEnabled()) {
                        safety();
                    }
                    if (tappedCount == startAppTappedCount &&
                            MIMHRApplication.getInstance().isStartAppEnabled()) {
                        startApp();
                    }
                    if (tappedCount == takePhotoTappedCount &&
                            MIMHRApplication.getInstance().isTakePhotoEnabled()) {
                        takePhoto();
                    }
                    // Resetting here makes the next tap after the actions start a new window.
                    tappedCount = 0;
                    timer.cancel();
                }
            };
            //TODO: Set delay dynamically
            int time = 5000;
            // Example: three taps one second apart all land within 5000 ms of the first, so the
            // task sees 3 and, with the defaults and the flag on, ends the current call.
            timer.schedule(task, time);
        }

    }

    private void call() {
        Log.d(TAG, "call_tapped_count");
        // Only the first stored contact is dialled. An empty list throws inside the try below,
        // so the tap timer's thread goes on.
        try {
            ContactsEntryForCallFragment contactsEntry = ContactsEntryForCallFragment.getAll().get(0);
            String number = contactsEntry.getNumber();
            String dial = "tel:" + number;
            Intent phoneCall = new Intent(Intent.ACTION_CALL, Uri.parse(dial));
            // Starting an activity from a non-activity context needs FLAG_ACTIVITY_NEW_TASK.
            phoneCall.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            MIMHRApplication.getInstance().getApplicationContext().startActivity(phoneCall);
            Log.d(TAG, "Success");
        } catch (Exception e) {
            Log.d(TAG, "Failed: " + e);
        }
    }

    private void findPhone() {
        // First trigger starts band vibration, phone vibration and the looping ringtone together.
        if (findPhoneState == 0) {
            sendVibration();
            sendPhoneVibration();
            playFindPhoneSound();
            findPhoneState = 1;
        } else {
            // The ringtone loops, so it keeps playing until this second trigger stops and releases
            // it.
            if (findPhoneMediaPlayer.isPlaying()) {
                findPhoneMediaPlayer.stop();
                findPhoneMediaPlayer.release();
            }
            if (vibrator != null) {
                vibrator.cancel();
            }
            findPhoneState = 0;
        }
    }

    private void measure(){
        Log.d(TAG, "measure_tapped_count");

        // Only an implicit broadcast with the start.measure action is sent; this class does no
        // measuring itself.
        Intent intent = new Intent("start.measure");
        context.sendBroadcast(intent);

    }

    private void playMusic() {
        Log.d(TAG, "play_music_tapped_count");

        // The listener only logs focus changes. A new instance is built on each call, so the
        // one that requested focus is kept for the abandon call below.
        AudioManager.OnAudioFocusChangeListener afChangeListener = new AudioManager.OnAudioFocusChangeListener() {
            public void onAudioFocusChange(int focusChange) {
                AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

                switch (focusChange) {
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT_CAN_DUCK:
                        Log.d(TAG, "Audiofocu_loss_transient");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS_TRANSIENT:
                        Log.d(TAG, "Audiofocus_losss_transient");
                        break;
                    case AudioManager.AUDIOFOCUS_LOSS:
                        Log.d(TAG, "Audiofocus_loss");
                        break;
                    case AudioManager.AUDIOFOCUS_GAIN:
                        Log.d(TAG, "Audiofocus_gain");
                        break;
                }
            }
        };

        AudioManager am = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);

        // No music is started here; only the audio focus request or release changes.
        if (playMusicState == 0) {
            // Request audio focus for playback
            am.requestAudioFocus(afChangeListener,
                    AudioManager.STREAM_MUSIC,
                    AudioManager.AUDIOFOCUS_GAIN);
            focusListener = afChangeListener;
            playMusicState = 1;
        } else {
            am.abandonAudioFocus(focusListener);
            playMusicState = 0;
        }

    }

    private void rejectCall() {
        Log.d(TAG, "reject_call_tapped_count");

        // From API 28 on the telephony service's endCall is out of reach of the reflection below
        // (its failure would end the tap timer's thread); TelecomManager ends the call there.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.P) {
            ((TelecomManager) context.getSystemService(Context.TELECOM_SERVICE)).endCall();
            return;
        }
        TelephonyManager tm = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
        // This reaches the telephony service's endCall through reflection on getITelephony. Each
        // step prints its own exception and a failed lookup ends the attempt, so no null reaches
        // the next step on the tap timer's thread.
        Class c = null;
        try {
            // Class.forName on the runtime class name gives the concrete class, whose declared
            // methods include non-public ones such as getITelephony.
            c = Class.forName(tm.getClass().getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        Method m = null;
        try {
            m = c.getDeclaredMethod("getITelephony");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }
        // Needed because getITelephony is not public; without it invoke throws
        // IllegalAccessException.
        m.setAccessible(true);
        Object telephonyService = null;
        try {
            telephonyService = m.invoke(tm);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
            return;
        } catch (InvocationTargetException e) {
            e.printStackTrace();
            return;
        }
        try {
            c = Class.forName(telephonyService.getClass().getName());
        } catch (ClassNotFoundException e) {
            e.printStackTrace();
            return;
        }
        try {
            m = c.getDeclaredMethod("endCall");
        } catch (NoSuchMethodException e) {
            e.printStackTrace();
            return;
        }
        m.setAccessible(true);
        try {
            m.invoke(telephonyService);
        } catch (IllegalAccessException e) {
            e.printStackTrace();
        } catch (InvocationTargetException e) {
            e.printStackTrace();
        }
    }

    private void safety() {
        try {
            // getLocation fills the message field. If it throws, or location permission is
            // missing, the plain help text is used instead.
            getLocation();

        } catch(Exception e) {
            Log.d(TAG, e.toString());
            message = context.getString(R.string.help_message);
        }
        // The text is sent even when it is only the plain help message. sendSMS makes a blocking
        // network call, which Android allows only off the main thread; here it runs on the tap
        // timer's thread.
        sendSMS(message);
        sendVibration();
        // The band vibration above fires whether or not the siren is enabled.
        if (MIMHRApplication.getInstance().isPoliceSirenEnabled())
            playPoliceSiren();
    }

    private void startApp() {
        Log.d(TAG, "start_app_tapped_count");
        List<StartAppEntry> startAppEntries = StartAppEntry.getAll();
        // Every saved app is launched in list order; a failure on one entry is logged and the loop
        // moves to the next.
        for(int i = 0; i < startAppEntries.size(); i++) {
            try {
                PackageManager packageManager = context.getPackageManager();
                Intent startApp = packageManager.getLaunchIntentForPackage(startAppEntries.get(i).getPackageName());
                // getLaunchIntentForPackage returns null for packages with no launcher activity or
                // that are not installed, so those entries are skipped.
                if (startApp != null) {
                    startApp.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                    context.startActivity(startApp);
                }
            } catch (Exception e) {
                Log.d(TAG, e.toString());
            }
        }
    }

    private File imageFile;
    private void takePhoto() {
        Log.d(TAG, "take_photo_tapped_count");
        Intent intent = new Intent(context, CameraActivity.class);
        // Needed because context may not be an activity.
        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
        context.startActivity(intent);
        photoTimer = new Timer();
        TimerTask task = new TimerTask() {
            @Override
            public void run() {
                Intent intent = new Intent("take.photo");
                context.sendBroadcast(intent);
                Log.d(TAG, "taken");
            }
        };
        //TODO: Set delay dynamically
        int time = 3000;
        // The photo broadcast is sent 3000 ms after the camera screen is started, so the screen
        // has time to open before it is asked to shoot.
        photoTimer.schedule(task, time);
    }

    private Timer timer = new Timer();
    private Timer photoTimer = new Timer();
    /**
     * Written by getLocation or the fallback in safety, then read by safety as the text to send.
     */
    private String message = "";
    /**
     * Either fine or coarse permission is enough to try. The GPS provider is tried first, then
     * network, and if neither has a last known fix, or neither permission is held, the plain help
     * text is used.
     */
    private void getLocation()
    {

        LocationManager locationManager = (LocationManager) MIMHRApplication.getInstance().getSystemService(Context.LOCATION_SERVICE);
        if (ActivityCompat.checkSelfPermission(MIMHRApplication.getInstance(), android.Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(MIMHRApplication.getInstance(), android.Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {

            LocationListener locationListener = new LocationListener() {
                public void onLocationChanged(Location location) {

                }

                public void onStatusChanged(String provider, int status, Bundle extras) {

                }

                public void onProviderEnabled(String provider) {

                }

                public void onProviderDisabled(String provider) {

                }
            };


            // The listener ignores all updates; only the cached last fix read straight after each
            // request is used.
            locationManager.requestLocationUpdates(LocationManager.GPS_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
            Location location = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
            if (location == null) {
                locationManager.requestLocationUpdates(LocationManager.NETWORK_PROVIDER, 0, 0, locationListener, Looper.getMainLooper());
                location = locationManager.getLastKnownLocation(LocationManager.NETWORK_PROVIDER);
            }
            if (location == null) {
                message = context.getString(R.string.help_message);
            } else {
                Log.d(TAG, location.getLatitude() + "; " + location.getLongitude());
                // The help_location string is formatted with a map query link built from latitude
                // and longitude, e.g. a fix at 52.1, 4.3 gives a query of 52.1,4.3.
                message = String.format(context.getString(R.string.help_location),
                        "http://maps.google.com/?q=" + location.getLatitude() + "," + location.getLongitude());
            }
            // Runs whether or not a fix was found, so no updates stay registered after the method
            // returns.
            locationManager.removeUpdates(locationListener);
        } else {
            message = context.getString(R.string.help_message);
        }
    }


    /**
     * Content type of the SMS request body.
     */
    public static final MediaType JSON
            = MediaType.get("application/json; charset=utf-8");

    private void sendSMS(String message){
        // Every stored contact becomes one recipient of the same message.
        List<ContactsEntry> contactsEntryList = ContactsEntry.getAll();
        Log.d(TAG, "Sending...");

        String url = AppConfig.SMS_API_URL;

        try {
            JSONObject jsonObject = new JSONObject();
            JSONObject messages = new JSONObject();

            JSONObject authentication = new JSONObject();
            authentication.put("producttoken", "YOUR_PRODUCT_TOKEN");
            messages.put("authentication", authentication);

            JSONObject msg = new JSONObject();
            msg.put("from", "MiHR");
            JSONObject body = new JSONObject();
            body.put("content", message);
            msg.put("body", body);

            // With no contacts the to array is empty and the request is still posted.
            JSONArray numbers = new JSONArray();
            for(int i = 0; i < contactsEntryList.size(); i++) {
                numbers.put(new JSONObject().put("number", contactsEntryList.get(i).getNumber()));
            }
            msg.put("to", numbers);
            messages.put("msg", new JSONArray().put(msg));
            jsonObject.put("messages", messages );
            String jsonData = jsonObject.toString();

            OkHttpClient client = new OkHttpClient();
            RequestBody requestBody = RequestBody.create(JSON, jsonData);
            Request request = new Request.Builder()
                    .url(url)
                    .post(requestBody)
                    .build();
            // execute blocks until the server answers; only transport errors reach the catches,
            // and the response is closed without its status or body being read.
            client.newCall(request).execute().close();
        } catch (IOException e) {
            Log.d(TAG, "Failed: " + e);
        } catch (Exception e) {
            Log.d(TAG, "Failed: " + e);
        }
    }

    private void playPoliceSiren() {
        // A siren still playing from an earlier alert is stopped and released first, so each alert
        // starts its own player.
        if (safetyMediaPlayer != null) {
            try {
                if (safetyMediaPlayer.isPlaying()) {
                    safetyMediaPlayer.stop();
                    safetyMediaPlayer.release();
                }
            } catch (IllegalStateException e) {
                e.printStackTrace();
            }
        }
        // MediaPlayer.create returns an already prepared player, so start can follow at once.
        safetyMediaPlayer = MediaPlayer.create(context, R.raw.police);
        safetyMediaPlayer.setLooping(false);
        safetyMediaPlayer.start();

        // Releases the player when the non-looping siren finishes.
        safetyMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });
    }

    /**
     * Uses the device's default ringtone as the find-phone sound.
     */
    private void playFindPhoneSound() {
        Uri sound = Settings.System.DEFAULT_RINGTONE_URI;
        findPhoneMediaPlayer = MediaPlayer.create(context, sound);
        // Looping playback never reaches completion, so the release listener below does not run
        // while it loops; findPhone's second trigger stops it instead.
        findPhoneMediaPlayer.setLooping(true);
        findPhoneMediaPlayer.start();

        findPhoneMediaPlayer.setOnCompletionListener(new MediaPlayer.OnCompletionListener() {
            public void onCompletion(MediaPlayer mp) {
                mp.release();
            }
        });

    }

    private void sendPhoneVibration() {
        vibrator = (Vibrator) MIMHRApplication.getInstance().getSystemService(Context.VIBRATOR_SERVICE);
        // The array alternates wait and vibrate durations in milliseconds; repeat index 2 makes
        // the pattern loop from its third entry until cancel is called.
        vibrator.vibrate(new long[]{0, 500, 110, 500, 110, 450, 110, 200, 110, 170, 40, 450, 110, 200, 110, 170, 40, 500,
                0, 500, 110, 500, 110, 450, 110, 200, 110, 170, 40, 450, 110, 200, 110, 170, 40, 500}, 2);

    }

    private void sendVibration() {
        // Vibrates the band rather than the phone, as confirmation that the action fired.
        VibrationHelper.sendDefaultVibrationToBand(MIMHRApplication.getInstance());
    }

    protected PreferencesHelper getPreferences() {
        return MIMHRApplication.getInstance().getPreferences();
    }

    @Override
    public void onNotify(byte[] data) {
        // Every notification on the button characteristic is treated as one tap.
        buttonClick(data);
    }

}
