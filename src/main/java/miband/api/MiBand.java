/*
 * Drives a Mi Band over BLE on top of BaseMiBand and a MiBandBleIO. doInitialSetup reads the
 * user-info characteristic and then runs setupMiBand, which writes user info, alarms and time,
 * reads firmware and battery, registers notification listeners and pairs. syncActivity registers
 * activityListener, lowers connection latency and writes the fetch command; the band then streams
 * 11-byte headers and sample packets on one characteristic. Samples collect in activityData until
 * the next header, when saveData stamps them a minute apart, stores the new ones in one
 * transaction, acknowledges the block and records the sync time. Every second header ends the sync
 * and posts ActivitySyncFinished on the EventBus.
 */
package miband.api;

import activeandroid.ActiveAndroid;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.Context;
import android.content.SharedPreferences;
import android.util.Base64;
import android.util.Log;

import ble.communication.uievents.ActivitySyncFinished;

import com.elmebex.mimhr.MIMHRApplication;

import database.MiBandActivityData;
import database.MiBandAlarm;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.GregorianCalendar;
import java.util.List;

import miband.BaseMiBand;
import miband.MiBandDateConverter;
import miband.UserInfo;
import miband.Utils;
import miband.api.bleIO.BleCallback;
import miband.api.bleIO.MiBandBleIO;
import miband.api.bleIO.listeners.HeartRateNotifyListener;
import miband.api.bleIO.listeners.NotifyListener;
import miband.api.bleIO.listeners.RealTimeStepsNotifyListener;

import org.greenrobot.eventbus.EventBus;

public class MiBand extends BaseMiBand {
    /**
     * Key in the application-wide preferences for the end time of the last stored block, in epoch
     * milliseconds; it is kept apart from the "service_prefs" store used by preferences().
     */
    private static final String LAST_SYNC_KEY = "miBand_last_sync_key";
    /**
     * Written to the band by setupMiBand when "user_info" holds no stored value.
     */
    private static UserInfo defaultUserInfo = new UserInfo(20271234, 1, 32, 160, 40, "", 0);
    private static final String TAG = MiBand.class.getSimpleName();
    /**
     * Byte count taken from the latest header (bytes 9 and 10, multiplied by 4 for type-1 data)
     * and sent back in the next acknowledgement.
     */
    private int dataUntilNextHeader;
    /**
     * Time of the first sample after the latest header; saveData clones it so that the field keeps
     * pointing at the block start for the acknowledgement.
     */
    private GregorianCalendar startTimestamp;

    /**
     * Tells headers from samples by length alone: exactly 11 bytes is a header, and any other
     * length is parsed as sample data.
     */
    private NotifyListener activityListener = new NotifyListener() {
        @Override
        public void onNotify(byte[] data) {
            Log.d(TAG, "Activity data received");
            int activityMetadataLength = 11;
            if (data.length == activityMetadataLength) {
                handleActivityMetadata(data);
            } else {
                bufferActivityData(data);
            }
        }
    };

    /**
     * Samples received since the last header; saveData clears the list after storing them.
     */
    private List<MiBandActivityData> activityData = new ArrayList<>();
    /**
     * Running total of payload bytes, counted as packet length minus the leading byte, and reset
     * to zero once a block is saved.
     */
    private int bytesTransfered = 0;
    /**
     * Toggles on each header: the first header sets it, and the next one clears it and ends the
     * sync, so a later syncActivity again stops on its second header.
     */
    private boolean finishOnNextMeta = false;

    public MiBand(Context context, MiBandBleIO io) {
        super(context, io);
    }

    @Override
    public void doInitialSetup(final BleCallback callback) {
        // On a successful read, a NullPointerException from the characteristic or from setup turns
        // into onFail(-1); on a failed read the caller still gets onSuccess.
        getUserInfo(new BleCallback() {
            @Override
            public void onSuccess(Object data) {
                try {
                    Log.d(TAG, "USER INFO SUCCESS");
                    BluetoothGattCharacteristic chara = (BluetoothGattCharacteristic) data;

                    // saveUserInfo only parses and logs these bytes; setupMiBand writes the value
                    // from preferences or the default instead.
                    saveUserInfo(chara.getValue());
                    setupMiBand();
                    callback.onSuccess(null);
                } catch (NullPointerException e){
                    e.printStackTrace();
                    Log.d(TAG, "USER INFO Exc");
                    callback.onFail(-1, "user info or setup failed");
                }

            }
            @Override
            public void onFail(int errorCode, String msg) {
                // On a failed read, setup still runs with the stored or default user info, and the
                // caller is told that setup is done.
                setupMiBand();
                callback.onSuccess(null);
            }
        });
    }

    @Override
    public String getVersion() {
        return "1";
    }

    @Override
    public void setHeartRateScanListener(final HeartRateNotifyListener listener) {
        getIO().setNotifyListener(MiBandUUID.NOTIFICATION_HEART_RATE_MEASUREMENT, new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                Log.d("HR", "HEART RATE IN NOTIFY LISTENER" + Arrays.toString(data));
                // Byte 1 of the notification holds the rate, masked to an unsigned 0 to 255; a
                // 0x90 byte gives 144, not -112.
                int heartRate = data[1] & 0xFF;
                listener.onNotify(heartRate);
            }
        });
    }

    @Override
    public void setRealTimeStepsNotifyListener(final RealTimeStepsNotifyListener listener) {
        NotifyListener stepsListener = new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
                Log.d(TAG, Arrays.toString(data));
                // Other lengths are dropped silently. The four bytes are little-endian; {0x10,
                // 0x27, 0x00, 0x00} gives 0x2710 = 10000 steps.
                if (data.length == 4) {
                    int steps = data[3] << 24 | (data[2] & 0xFF) << 16 | (data[1] & 0xFF) << 8
                            | (data[0] & 0xFF);
                    listener.onNotify(steps);
                }
            }
        };
        getIO().setNotifyListener(MiBandUUID.CHARACTERISTIC_REALTIME_STEPS_UUID, stepsListener);
    }

    @Override
    protected void setAlarmInBand(MiBandAlarm alarm) {
        byte[] data = alarm.getDataForMiBand1();
        // The write has no callback, so a failed alarm write is not reported.
        getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_CONTROL_POINT_UUID, data, null);
    }


    @Override
    public void continueHeartRateScan() {
        getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID,
                Protocol.CONTINOUS_HEART_RATE_SCAN_START, null);
    }

    @Override
    public void syncActivity() {
        // The listener must be in place before the fetch command, or the first header could arrive
        // with nobody to receive it.
        setActivityListener();
        // Fast connection parameters are used while data streams; ackActivitySync and the final
        // header switch back to high latency.
        setLowLatency();
        getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_CONTROL_POINT_UUID,
                Protocol.COMMAND_FETCH_DATA, new BleCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        Log.d(TAG, "Fetching data started");
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        Log.d(TAG, "Fetching data failed");
                    }
                });
    }

    private void setActivityListener() {
        getIO().setNotifyListener(MiBandUUID.CHARACTERISTIC_ACTIVITY_DATA_UUID, activityListener);
    }

    private void setUserInfo(UserInfo userInfo) {
        // The device address goes into the user-info bytes, so nothing is written when no device
        // is known.
        BluetoothDevice device = getIO().getGattManager().getConnectedGatt().getDevice();
        if (device != null) {
            byte[] data = userInfo.getBytes(device.getAddress());
            Log.d(TAG, "USER INFO TO SET MAC: " + device.getAddress());
            Log.d(TAG, "USER INFO TO SET: " + Arrays.toString(data));
            getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_USER_INFO_UUID, data, null);
        }
    }

    private void getUserInfo(final BleCallback callback) {
        getIO().readCharacteristic(MiBandUUID.CHARACTERISTIC_USER_INFO_UUID, new BleCallback() {
            @Override
            public void onSuccess(Object data) {
                callback.onSuccess(data);
            }

            @Override
            public void onFail(int errorCode, String msg) {
                Log.d(TAG, msg);
                callback.onFail(errorCode, msg);
            }
        });
    }

    private void saveUserInfo(byte[] array) {
        if (UserInfo.fromByteData(array) != null) {
            Log.d(TAG, "save user info:" + UserInfo.fromByteData(array));
        } else {
            Log.d(TAG, "User info null");
        }
    }

    /**
     * Reads a Base64 string under "user_info" in "service_prefs"; an empty or missing string falls
     * back to defaultUserInfo, and otherwise the decoded bytes are parsed by
     * UserInfo.fromByteData.
     */
    private UserInfo getUserInfo() {
        String userInfoString = preferences().getString("user_info", "");
        UserInfo info;
        if (userInfoString.length() > 0) {
            byte[] array = Base64.decode(userInfoString, Base64.DEFAULT);
            info = UserInfo.fromByteData(array);
        } else {
            Log.d(TAG, "Fallback to default user info");
            info = defaultUserInfo;
        }
        return info;
    }

    /**
     * This method sequentially performs several instructions to communicate with the MiBand
     */
    private void setupMiBand() {
        // User info is the first write of the setup sequence; the alarms, time and reads that
        // follow are queued on the same IO.
        setUserInfo(getUserInfo());
        setAlarmsAfterConnection();
        setCurrentTime();
        readFirmwareVersion();
        readBattery();
        setHeartRateScanListener(heartRateNotifyListener);
        setRealTimeStepsNotifyListener(stepsListener);
        setBatteryLevelNotifyListener(batteryListener);
        setActivityListener();
        checkFirstRun();
        // The normal notification gets a listener that ignores every payload.
        setNormalNotifyListener(new NotifyListener() {
            @Override
            public void onNotify(byte[] data) {
            }
        });
        // The pair result is ignored, so setup counts as done whether or not pairing succeeds.
        pair(new BleCallback() {
            @Override
            public void onSuccess(Object data) {
            }

            @Override
            public void onFail(int errorCode, String msg) {
            }
        });
    }

    private void pair(final BleCallback callback) {
        BleCallback ioCallback = new BleCallback() {
            @Override
            public void onSuccess(Object data) {
                BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) data;
                Log.d("", "pair result " + Arrays.toString(characteristic.getValue()));
                // Pairing counts as successful only when the read-back value is the single byte
                // 0x02; any other length or value goes to onFail(-1).
                if (characteristic.getValue().length == 1 && characteristic.getValue()[0] == (byte) 0x02) {
                    callback.onSuccess(null);
                } else {
                    callback.onFail(-1, "respone values no succ!");
                }
            }

            @Override
            public void onFail(int errorCode, String msg) {
                callback.onFail(errorCode, msg);
            }
        };
        getIO().writeAndRead(MiBandUUID.CHARACTERISTIC_PAIR_UUID, Protocol.PAIR, ioCallback);
    }

    private SharedPreferences preferences() {
        return context.getSharedPreferences("service_prefs", Context.MODE_PRIVATE);
    }

    /**
     * Builds a 9-byte acknowledgement: opcode 0x0a, six time bytes of the block start, then the
     * count as little-endian bytes; 300 becomes 0x2C, 0x01. Counts above 65535 lose their high
     * bits.
     */
    private void ackActivitySync(int bytesTransferred,
                                 Calendar calendar) {
        byte[] ackTime = MiBandDateConverter.calendarToRawBytes(calendar);

        byte[] ackChecksum = new byte[2];
        ackChecksum[0] = (byte) (bytesTransferred & 0xff);
        ackChecksum[1] = (byte) ((bytesTransferred >> 8) & 0xff);

        byte[] ack = new byte[9];
        ack[0] = 0x0a;
        ack[1] = ackTime[0];
        ack[2] = ackTime[1];
        ack[3] = ackTime[2];
        ack[4] = ackTime[3];
        ack[5] = ackTime[4];
        ack[6] = ackTime[5];
        ack[7] = ackChecksum[0];
        ack[8] = ackChecksum[1];

        getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_CONTROL_POINT_UUID, ack, null);
        // High latency is restored after every acknowledged block, so later blocks in the same
        // sync run at the slower interval.
        setHighLatency();
    }

    /**
     * Byte 0 of a sample packet is skipped and the rest is split into fixed-size samples. With
     * 4-byte samples a 17-byte packet gives four samples at offsets 1, 5, 9 and 13. Packets whose
     * length is not a multiple of the sample size plus one are discarded, though their bytes are
     * still counted in bytesTransfered.
     */
    private void bufferActivityData(byte[] value) {
        int len = value.length;
        bytesTransfered += len - 1;
        int packetLength;
        if (hasExtendedActivityData()) {
            packetLength = 4;
        } else {
            packetLength = 3;
        }
        if (len % packetLength == 1) {
            for (int i = 1; i < len; i += packetLength) {
                if (hasExtendedActivityData()) {
                    MiBandActivityData sample = readData(value[i], value[i + 1], value[i + 2], value[i + 3]);
                    activityData.add(sample);
                } else {
                    // Short samples carry no heart rate, so 0 is stored for it.
                    MiBandActivityData sample = readData(value[i], value[i + 1], value[i + 2], (byte) 0);
                    activityData.add(sample);
                }
            }
        }
    }

    /**
     * Each byte is masked to an unsigned 0 to 255 value before it is stored.
     */
    private MiBandActivityData readData(byte category, byte intensity, byte steps, byte heartrate) {
        MiBandActivityData data = new MiBandActivityData();
        data.setCategory(category & 0xff);
        data.setRawIntensity(intensity & 0xff);
        data.setSteps(steps & 0xff);
        data.setHeartRate(heartrate & 0xff);
        return data;
    }

    /**
     * Does nothing when no samples are buffered, so no acknowledgement is sent and the sync time
     * is unchanged for an empty block.
     */
    private void saveData() {
        if (!activityData.isEmpty()) {
            GregorianCalendar timestamp = (GregorianCalendar) startTimestamp.clone();
            GregorianCalendar lastSuccessfulSyncTime = getLastSuccessfulSyncTime();
            ActiveAndroid.beginTransaction();
            try {
                for (MiBandActivityData data : activityData) {
                    // Samples are one minute apart from the block start: starting at 10:00, three
                    // samples get 10:00, 10:01 and 10:02, and 10:03 is saved as the last sync
                    // time.
                    data.setTimestamp((int) (timestamp.getTimeInMillis() / 1000));
                    timestamp.add(Calendar.MINUTE, 1);
                    // The check runs after the one-minute step, so a sample is saved when the end
                    // of its minute is later than the last sync time; older samples get a
                    // timestamp but are not stored.
                    if (timestamp.getTimeInMillis() > lastSuccessfulSyncTime.getTimeInMillis()) {
                        Log.d(TAG, "ACT DATA - category: " + data.getCategory() + " steps: " + data.getSteps() + " hr: " + data.getHeartRate() + " i: " + data.getRawIntensity() + " timestamp: " + data.getGroupingTimestamp());
                        data.save();
                    }
                }
                // Without this call, endTransaction rolls back every save in the block.
                ActiveAndroid.setTransactionSuccessful();
            } finally {
                ActiveAndroid.endTransaction();
            }
            activityData.clear();
            // Sends the byte count and start time of the block just stored, both taken from the
            // header that opened it, before the new header overwrites them.
            ackActivitySync(dataUntilNextHeader, startTimestamp);
            bytesTransfered = 0;
            saveLastSynchronizationTime(timestamp);
        }
    }

    /**
     * Stores and acknowledges the previous block before parsing, because the fields it needs are
     * replaced below. Bytes 1 onward hold the start time, byte 0 the data type, and bytes 7 to 10
     * two little-endian counts; for type 1 they are multiplied by the sample size, so a count of
     * 60 minutes becomes 240 bytes.
     */
    private void handleActivityMetadata(byte[] data) {
        saveData();
        startTimestamp = MiBandDateConverter.rawBytesToCalendar(data, 1);

        int dataType = data[0];
        int totalDataToRead = (data[7] & 0xff) | ((data[8] & 0xff) << 8);
        int bytesToRead = totalDataToRead * (dataType == 1 ? getBytesPerMinuteOfActivityData() : 1);
        this.dataUntilNextHeader = (data[9] & 0xff) | ((data[10] & 0xff) << 8);
        dataUntilNextHeader = dataUntilNextHeader * (dataType == 1 ? getBytesPerMinuteOfActivityData() : 1);
        if (finishOnNextMeta) {
            finishOnNextMeta = false;
            setHighLatency();
            // On the second header the stop command is written and the finished event is posted,
            // and no further block is acknowledged in this sync.
            getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_CONTROL_POINT_UUID, Protocol.COMMAND_STOP_SYNC_DATA, null);
            finishSynchronization();
        } else {
            finishOnNextMeta = true;
        }
    }

    private int getBytesPerMinuteOfActivityData() {
        return hasExtendedActivityData() ? 4 : 3;
    }

    private void finishSynchronization() {
        EventBus.getDefault().post(new ActivitySyncFinished());
    }

    private boolean hasExtendedActivityData() {
        // Always true, so samples are always 4 bytes with a heart-rate byte, and the 3-byte
        // branches elsewhere never run.
        return true;
    }

    private void setLowLatency() {
        setLatency(getLowLatency());
    }

    private void setHighLatency() {
        setLatency(getHighLatency());
    }

    private void setLatency(byte[] bytes) {
        getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_BLE_PARAMS_UUID, bytes, null);
    }

    private byte[] getHighLatency() {
        int minConnectionInterval = 460;
        int maxConnectionInterval = 500;
        int latency = 0;
        int timeout = 500;
        int advertisementInterval = 0;
        return getLatency(minConnectionInterval, maxConnectionInterval, latency, timeout, advertisementInterval);
    }

    private byte[] getLowLatency() {
        int minConnectionInterval = 39;
        int maxConnectionInterval = 49;
        int latency = 0;
        int timeout = 500;
        int advertisementInterval = 0;
        return getLatency(minConnectionInterval, maxConnectionInterval, latency, timeout, advertisementInterval);
    }

    /**
     * Packs the values into 12 bytes, each as a little-endian 16-bit pair, with bytes 8 and 9 set
     * to zero; 460 becomes 0xCC, 0x01.
     */
    private byte[] getLatency(int minConnectionInterval, int maxConnectionInterval, int latency, int timeout, int advertisementInterval) {
        return new byte[]{
                (byte) (minConnectionInterval & 0xff),
                (byte) ((minConnectionInterval >> 8) & 0xff),
                (byte) (maxConnectionInterval & 0xff),
                (byte) ((maxConnectionInterval >> 8) & 0xff),
                (byte) (latency & 0xff),
                (byte) ((latency >> 8) & 0xff),
                (byte) (timeout & 0xff),
                (byte) ((timeout >> 8) & 0xff),
                0, 0,
                (byte) (advertisementInterval & 0xff),
                (byte) ((advertisementInterval >> 8) & 0xff)};
    }

    /**
     * A stored value of 0, meaning no sync yet, yields the current time minus one day, so a first
     * sync keeps only about the last 24 hours of samples.
     */
    private GregorianCalendar getLastSuccessfulSyncTime() {
        long timeStampMillis = MIMHRApplication.getInstance().getPreferences().getLong(LAST_SYNC_KEY, 0);
        GregorianCalendar calendar;
        if (timeStampMillis != 0) {
            calendar = Utils.createCalendar();
            calendar.setTimeInMillis(timeStampMillis);
        } else {
            calendar = Utils.createCalendar();
            calendar.add(Calendar.DATE, -1);
        }
        return calendar;
    }

    private void saveLastSynchronizationTime(GregorianCalendar timestamp) {
        // Stores the end of the last sample's minute, whether or not that sample itself was new.
        MIMHRApplication.getInstance().getPreferences().put(LAST_SYNC_KEY, timestamp.getTimeInMillis());
    }

}
