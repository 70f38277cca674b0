/*
 * Drives a band over BLE: after authentication it reads the band's state and sets up its
 * listeners, then fetches stored per-minute activity samples and saves them to the database.
 * doInitialSetup starts authentication twice, once at once and again after AUTH_TIMEOUT unless it
 * is authorized by then. authListener moves through the numbered auth replies and, on the last
 * one, calls the stored callback that runs the setup. Activity sync runs as a loop: syncActivity
 * asks for data since the last saved sync time, handleActivityMetadata takes the start time,
 * handleActivityData buffers numbered packets, and activitySyncFinished saves them and starts
 * another round while the saved time still lags behind now.
 */
package miband.api;

import activeandroid.ActiveAndroid;

import android.bluetooth.BluetoothDevice;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.util.Log;

import ble.communication.uievents.ActivitySyncFinished;
import ble.communication.uievents.ActivitySyncStarted;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MIMHRApplication;

import database.MiBandActivityData;
import database.MiBandAlarm;

import helpers.SmartAlarmLog;

import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;
import java.util.concurrent.TimeUnit;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.SecretKeySpec;

import miband.BaseMiBand;
import miband.UserInfo;
import miband.Utils;
import miband.api.bleIO.BleCallback;
import miband.api.bleIO.MiBandBleIO;
import miband.api.bleIO.MiBandButtonListener;
import miband.api.bleIO.listeners.HeartRateNotifyListener;
import miband.api.bleIO.listeners.NotifyListener;
import miband.api.bleIO.listeners.RealTimeStepsNotifyListener;
import miband.callbacks.BandSyncedCallback;
import miband.smart_alarm.SmartAlarmManager;
import miband.smart_alarm.SmartAlarmReceiver;

import org.apache.commons.lang3.ArrayUtils;
import org.greenrobot.eventbus.EventBus;

public class MiBand4 extends BaseMiBand {

    private static final String TAG = MiBand4.class.getSimpleName();
    private static final String LAST_SYNC_KEY = "last_sync_key";
    /**
     * Milliseconds doInitialSetup waits before the second authentication attempt in startAuth.
     */
    private static final int AUTH_TIMEOUT = 5000;

    /**
     * Set only when the final auth reply arrives and cleared on disconnect; startAuth skips its
     * write while it is true.
     */
    private boolean authorized;
    /**
     * Samples buffered from the current fetch in arrival order; a sample's position in the list
     * becomes its minute offset from startTimestamp when saveData writes them out.
     */
    private List<MiBandActivityData> activityData = new ArrayList<>();
    /**
     * Start time of the current fetch, taken from the 15-byte metadata reply; saveData needs it
     * set whenever samples are buffered.
     */
    private Calendar startTimestamp;
    /**
     * Counter of the last accepted activity packet; -1 means none yet, so the first packet must
     * carry 0.
     */
    private int lastPacketCounter = -1;
    /**
     * Setup callback stored by setAuthListener and called by authListener once auth completes.
     */
    private BandSyncedCallback callback;

    public MiBand4(Context context, MiBandBleIO io) {
        super(context, io);
    }

    @Override
    public void doInitialSetup(final BleCallback callback) {
        // Runs only from authListener after the last auth reply, so every read, write and listener
        // below reaches an authorized band; the caller's callback fires last.
        BandSyncedCallback syncedCallback = new BandSyncedCallback() {
            @Override
            public void bandSynced(BluetoothDevice device) {
                readFirmwareVersion();
                readBattery();
                setCurrentTime();
                setHeartRateListener();
                setAlarmsAfterConnection();

                setRealTimeStepsNotifyListener(stepsListener);

                setActivityListeners();
                setBatteryLevelNotifyListener(batteryListener);
                checkFirstRun();
                callback.onSuccess(null);
            }
        };
        tryAuth(syncedCallback);

        // The delayed second attempt sends its write only if authorized is still false after
        // AUTH_TIMEOUT.
        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                startAuth(syncedCallback);
            }
        }, AUTH_TIMEOUT);
    }

    @Override
    public void setRealTimeStepsNotifyListener(final RealTimeStepsNotifyListener listener) {
        NotifyListener stepsListener = new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                // Only 13-byte notifications carry steps; bytes 1 and 2 hold the count low byte
                // first, so 0x10, 0x02 gives 0x0210 = 528. Other sizes are dropped.
                if (data.length == 13) {
                    int steps = (data[1] & 0xff) | ((data[2] & 0xff) << 8);
                    listener.onNotify(steps);
                }
            }
        };
        getIO().setNotifyListener(MiBandUUID.CHARACTERISTIC_REALTIME_STEPS_MIBAND2_UUID, stepsListener);
    }

    @Override
    public void setHeartRateScanListener(final HeartRateNotifyListener listener) {
        getIO().setNotifyListener(MiBandUUID.NOTIFICATION_HEART_RATE_MEASUREMENT, new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                // Byte 1 is read unsigned, so 0xB4 gives 180 rather than -76.
                int heartRate = data[1] & 0xff;
                listener.onNotify(heartRate);
            }
        });
    }

    @Override
    public String getVersion() {
        return "2";
    }

    @Override
    public void syncActivity() {
        // Listeners go on first so replies to the writes below are not missed.
        setActivityListeners();

        GregorianCalendar sinceWhen = getLastSuccessfulSyncTime();

        // Reset so the first data packet of this fetch must carry counter 0.
        lastPacketCounter = -1;

        // The request is bytes 1, 1 followed by the since-time to the minute; the FETCH_DATA
        // command is written only after this write succeeds, and ActivitySyncStarted is posted
        // only after that second write succeeds.
        byte[] value = Utils.join(new byte[]{1, 1}, Utils.getTimeBytes(sinceWhen, TimeUnit.MINUTES));

        BleCallback dataCallback = new BleCallback() {
            @Override
            public void onSuccess(Object data) {
                EventBus.getDefault().post(new ActivitySyncStarted());
            }

            @Override
            public void onFail(int errorCode, String msg) {

            }
        };
        BleCallback fetchCallback = new BleCallback() {
            @Override
            public void onSuccess(Object data) {
                getIO().writeCharacteristic(MiBandUUID.MIBAND2.CHARACTERISTIC_FETCH_DATA_UUID,
                        Protocol.MIBAND2.COMMAND_FETCH_DATA, dataCallback);
            }

            @Override
            public void onFail(int errorCode, String msg) {

            }
        };
        getIO().writeCharacteristic(MiBandUUID.MIBAND2.CHARACTERISTIC_FETCH_DATA_UUID, value, fetchCallback);
        log(TAG, "Activity sync started");
    }

    @Override
    public void startVibration(byte[] protocol) {
        // The pattern passed in is ignored; the band always gets Protocol.MIBAND4.VIBRATION.
        super.startVibration(Protocol.MIBAND4.VIBRATION);
    }

    @Override
    public void changeLanguage(byte[] protocol) {
        super.changeLanguage(protocol);
    }

    @Override
    public void startHeartRateScan() {
        super.startHeartRateScan();
        // Step notifications run alongside the heart-rate scan and stop with it.
        enableRealtimeStepsNotify();
    }

    @Override
    public void stopHeartRateScan() {
        super.stopHeartRateScan();
        disableRealtimeStepsNotify();
    }

    @Override
    public void disconnect() {
        // Cleared first so a later startAuth sends its write again.
        authorized = false;
        super.disconnect();
    }

    @Override
    protected void setAlarmInBand(MiBandAlarm alarm) {
        // A smart-wakeup alarm is also handed to SmartAlarmManager; every alarm is then written to
        // the band without a result callback.
        if (alarm.isSmartWakeup()) {
            SmartAlarmManager.setSmartAlarm(context, alarm);
        }
        byte[] data = alarm.getDataForMiBand2();
        getIO().writeCharacteristic(MiBandUUID.CHARACTERISTICS_ALARMS_MIBAND2, data, null);
    }

    private void setAuthListener(BandSyncedCallback callback) {
        // Both auth attempts call this, so the latest callback wins; authListener reads it on the
        // final reply.
        this.callback = callback;
        setCustomNotifyListener(MiBandUUID.CHARACTERISTIC_MIBAND2_AUTH, authListener);
    }

    private byte[] getSecretKey() {
        // placeholder 16-byte auth key
        return new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0, 0};
    }

    private byte[] requestAuthNumber() {
        return new byte[]{};
    }

    /**
     * Encrypts bytes 3 to 18 of a reply, 16 bytes, as one AES block in ECB mode without padding;
     * copyOfRange zero-fills a reply shorter than 19 bytes, and a key that is not 16, 24 or 32
     * bytes long makes init throw InvalidKeyException.
     */
    private byte[] handleAESAuth(byte[] value, byte[] secretKey) throws InvalidKeyException, NoSuchPaddingException, NoSuchAlgorithmException, BadPaddingException, IllegalBlockSizeException {
        byte[] randomNumber = Arrays.copyOfRange(value, 3, 19);

        Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
        SecretKeySpec keySpec = new SecretKeySpec(secretKey, "AES");
        cipher.init(Cipher.ENCRYPT_MODE, keySpec);

        return cipher.doFinal(randomNumber);
    }

    private void setHeartRateListener() {
        setHeartRateScanListener(heartRateNotifyListener);
    }

    /**
     * Registers the auth listener before writing, so the band's reply to this first write is
     * handled.
     */
    private void tryAuth(final BandSyncedCallback callback) {
        setAuthListener(callback);

        getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_MIBAND2_AUTH, requestAuthNumber(), new BleCallback() {
            @Override
            public void onSuccess(Object data) {
                Log.d(TAG, "Auth number success");
            }

            @Override
            public void onFail(int errorCode, String msg) {
                Log.d(TAG, "Auth number failed");
            }
        });
    }

    /**
     * Re-registers the listener, then writes the key only if no earlier attempt has completed.
     */
    private void startAuth(BandSyncedCallback callback) {
        setAuthListener(callback);
        if (!authorized) {
            Log.d(TAG, "Auth should start");
            byte[] sendKey = ArrayUtils.addAll(new byte[]{}, getSecretKey());
            getIO().writeCharacteristic(
                    MiBandUUID.CHARACTERISTIC_MIBAND2_AUTH,
                    sendKey, new BleCallback() {
                        @Override
                        public void onSuccess(Object data) {
                            Log.d(TAG, "Auth init success");
                        }

                        @Override
                        public void onFail(int errorCode, String msg) {
                            Log.d(TAG, "Auth init failed");
                        }
                    }
            );
        } else {
            Log.d(TAG, "Auth not needed. Already authorized.");
        }
    }

    private void setActivityListeners() {
        getIO().setNotifyListener(MiBandUUID.MIBAND2.CHARACTERISTIC_ACTIVITY_DATA_UUID, new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                String values = "";
                // Builds a colon-separated dump of the signed byte values for the log.
                for (byte aData : data)
                    values += String.valueOf(aData) + ":";
                Log.d(TAG, "ACTIVITY data received: " + values);
                handleActivityData(data);
            }
        });
        getIO().setNotifyListener(MiBandUUID.MIBAND2.CHARACTERISTIC_FETCH_DATA_UUID, new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                handleActivityMetadata(data);
            }
        });
    }

    /**
     * Three reply shapes: 15 bytes carry the start time in bytes 7 to 14; 3 bytes end the fetch,
     * where success goes through activitySyncFinished to save samples and anything else ends
     * without saving; any other size also ends without saving.
     */
    private void handleActivityMetadata(byte[] data) {
        // 1 - start timestamp
        // start timestamp is missing if (data.length == 3)
        if (data.length == 15) {
            startTimestamp = Utils.fromTimeBytes(Arrays.copyOfRange(data, 7, data.length));
            long startMillis = startTimestamp.getTimeInMillis();
            SimpleDateFormat format = new SimpleDateFormat();
            String formatted = format.format(startTimestamp.getTime());
            log(TAG, "Should get activity data from: " + formatted + " " + startMillis);
            // If the saved sync time is already within AppConfig.TWO_MINUTES of now, the sync is
            // reported finished here.
            if (!shouldSynchronizeAgain()) {
                finishSynchronization();
            }
        } else if (data.length == 3) {
            if (Arrays.equals(Protocol.MIBAND2.RESPONSE_FINISH_SUCCESS, data)) {
                log(TAG, "Activity data should finish");
                activitySyncFinished();
            } else {
                log(TAG, "Activity data should finish with error");
                finishSynchronization();
            }
        } else {
            finishSynchronization();
            Log.d(TAG, "WRONG ACTIVITY META DATA");
        }
    }

    private void saveData() {
        if (!activityData.isEmpty()) {
            // Cloned so that advancing the minutes leaves startTimestamp unchanged. Each sample
            // gets the next minute in epoch seconds: a 10:00 start with three samples stamps
            // 10:00, 10:01 and 10:02.
            GregorianCalendar timestamp = (GregorianCalendar) startTimestamp.clone();

            // One transaction for all rows; endTransaction in finally commits only if
            // setTransactionSuccessful was reached.
            ActiveAndroid.beginTransaction();
            try {
                for (MiBandActivityData data : activityData) {
                    data.setTimestamp((int) (timestamp.getTimeInMillis() / 1000));
                    timestamp.add(Calendar.MINUTE, 1);
                    Log.d(TAG, "ACT DATA - category: " + data.getCategory() + " steps: " + data.getSteps() + "" + data.getHeartRate() + "" + data.getRawIntensity() + " timestamp: " + data.getGroupingTimestamp());
                    data.save();
                }
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
                log(TAG, "Saved " + activityData.size() + " new activity records");
            }

            // timestamp is now one minute past the last sample (10:03 in the example above), so
            // the next fetch starts right after it.
            saveLastSynchronizationTime(timestamp);

            // Cleared only after the save; an empty buffer leaves the sync time and startTimestamp
            // as they were.
            activityData.clear();
            startTimestamp = null;
        }
    }

    private void saveLastSynchronizationTime(GregorianCalendar timestamp) {
        // Stored as epoch milliseconds; getLastSuccessfulSyncTime reads it back.
        MIMHRApplication.getInstance().getPreferences().put(LAST_SYNC_KEY, timestamp.getTimeInMillis());
    }

    private void handleActivityData(byte[] data) {
        // 0 - packet counter
        // then groups of 4: category, intensity, steps, heart rate
        if (data.length % 4 == 1) {
            // The cast wraps the expected counter like the band's byte: after 127 the next is
            // (byte) 128 = -128, and after 255 it is 0. A gap or repeat ends the round and saves
            // what was buffered.
            if ((byte) (lastPacketCounter + 1) == data[0]) {
                lastPacketCounter++;
                bufferActivityData(data);
            } else {
                activitySyncFinished();
            }
        }
    }

    private void activitySyncFinished() {
        // Reset so a restarted round expects counter 0 again.
        lastPacketCounter = -1;
        // A fetch that brought no samples leaves the last sync time as it is, so it is not asked
        // again.
        boolean gotSamples = !activityData.isEmpty();
        saveData();
        log(TAG, "Activity sync finished");
        // A round that saved samples but is still more than AppConfig.TWO_MINUTES behind now
        // starts another fetch from the newly saved time; otherwise the sync ends.
        if (gotSamples && shouldSynchronizeAgain()) {
            syncActivity();
        } else {
            finishSynchronization();
        }
    }

    private void finishSynchronization() {
        // Listeners learn the sync has ended, then SmartAlarmReceiver gets an ANALYZE_REQUEST
        // broadcast to look at the new data.
        EventBus.getDefault().post(new ActivitySyncFinished());

        notifySmartAlarmManagerAboutNewData();
    }

    private void notifySmartAlarmManagerAboutNewData() {
        Intent intent = new Intent(context, SmartAlarmReceiver.class);
        intent.setAction(SmartAlarmReceiver.ANALYZE_REQUEST);
        context.sendBroadcast(intent);
    }

    private boolean shouldSynchronizeAgain() {
        long currentTime = System.currentTimeMillis();
        // True when the saved sync time plus AppConfig.TWO_MINUTES is still before now; with no
        // saved time, the default of one day ago makes it true.
        return getLastSuccessfulSyncTime().getTimeInMillis() + AppConfig.TWO_MINUTES < currentTime;
    }

    private void bufferActivityData(byte[] value) {
        int len = value.length;
        // Checks the same size rule as handleActivityData; a wrong size here throws instead of
        // being skipped.
        if (len % 4 != 1) {
            throw new AssertionError("Unexpected activity array size: " + len);
        }

        for (int i = 1; i < len; i += 4) {
            // Samples are read four bytes at a time from index 1: category, intensity, steps,
            // heart rate.
            MiBandActivityData sample = readData(value[i], value[i + 1], value[i + 2], value[i + 3]);
            activityData.add(sample);
        }
    }

    private MiBandActivityData readData(byte category, byte intensity, byte steps, byte heartrate) {
        MiBandActivityData data = new MiBandActivityData();
        // Each byte is masked to 0..255 so values above 127 do not turn negative.
        data.setCategory(category & 0xff);
        data.setRawIntensity(intensity & 0xff);
        data.setSteps(steps & 0xff);
        data.setHeartRate(heartrate & 0xff);
        return data;
    }

    private GregorianCalendar getLastSuccessfulSyncTime() {
        long timeStampMillis = MIMHRApplication.getInstance().getPreferences().getLong(LAST_SYNC_KEY, 0);
        GregorianCalendar calendar;
        // 0 is the preference default, meaning no sync yet; the fetch then starts one day before
        // now.
        if (timeStampMillis != 0) {
            calendar = Utils.createCalendar();
            calendar.setTimeInMillis(timeStampMillis);
        } else {
            calendar = Utils.createCalendar();
            calendar.add(Calendar.DAY_OF_MONTH, -1);
        }
        return calendar;
    }

    private void log(String tag, String text) {
        Log.d(tag, text);
        // Every message also goes to SmartAlarmLog.
        SmartAlarmLog.getInstance().log(text);
    }

    private NotifyListener authListener = new NotifyListener() {
        @Override
        public void onNotify(byte[] value) {
            Log.d(TAG, "Auth response: " + UserInfo.bytesToHex(value));
            try {
                // Replies are read as response marker, step, status, and each branch matches one
                // auth step; a reply shorter than 3 bytes throws into the catch below.
                if (value[0] == MiBandUUID.AUTH_RESPONSE && value[1] == MiBandUUID.AUTH_SEND_KEY && (value[2] & 0x0F) == 0x01) {
                    getIO().writeCharacteristic(
                            MiBandUUID.CHARACTERISTIC_MIBAND2_AUTH,
                            requestAuthNumber(),
                            null
                    );
                    Log.i(TAG, "Auth step 2");
                } else if (value[0] == MiBandUUID.AUTH_RESPONSE && (value[1] & 0x0F) == MiBandUUID.AUTH_REQUEST_RANDOM_AUTH_NUMBER && value[2] == MiBandUUID.AUTH_SUCCESS) {
                    int timeInMills = 100;
                    // Step 3 sends five writes to the MIBAND4 auth characteristic 100 ms apart;
                    // the sleeps block the thread delivering this notification for about 400 ms.
                    getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_MIBAND4_AUTH, new byte[]{}, null);
                    Thread.sleep(timeInMills);
                    getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_MIBAND4_AUTH, new byte[]{}, null);
                    Thread.sleep(timeInMills);
                    getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_MIBAND4_AUTH, new byte[]{}, null);
                    Thread.sleep(timeInMills);
                    getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_MIBAND4_AUTH, new byte[]{}, null);
                    Thread.sleep(timeInMills);
                    getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_MIBAND4_AUTH, new byte[]{}, null);
                    Log.i(TAG, "Auth step 3");
                } else if (value[0] == MiBandUUID.AUTH_RESPONSE && (value[1] & 0x0F) == MiBandUUID.AUTH_SEND_ENCRYPTED_AUTH_NUMBER && value[2] == MiBandUUID.AUTH_BYTE) {
                    // Final step: mark the band authorized, start listening for button presses,
                    // and run the setup callback stored by setAuthListener, passing null as the
                    // device.
                    authorized = true;
                    MiBandButtonListener.init(context, getIO());
                    Log.i(TAG, "Auth should finish");
                    if (callback != null) {
                        callback.bandSynced(null);
                    }
                }
            } catch (Exception e) {
                // Any failure, including an interrupted sleep, is only logged; no retry is made
                // here.
                e.printStackTrace();
                Log.e(TAG, "Error authenticating Mi Band 2");
            }
        }
    };

}
