package miband.api;

import android.content.Context;
import android.os.Handler;
import android.util.Log;

import java.security.GeneralSecurityException;
import java.util.Arrays;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import miband.UserInfo;
import miband.Utils;
import miband.api.bleIO.BleCallback;
import miband.api.bleIO.MiBandBleIO;
import miband.api.bleIO.MiBandButtonListener;
import miband.api.bleIO.listeners.NotifyListener;

/**
 * Mi Band 2. Activity fetch, steps, heart rate and alarms work as on MiBand4; what differs is the
 * key exchange on the auth characteristic and the vibration, which is the one the caller chose.
 *
 * Auth: the random number is requested ({0x02, 0x08}); the band answers {0x10, 0x02, 0x01} and 16
 * random bytes, which go back AES encrypted with the key ({0x03, 0x08, ...}); {0x10, 0x03, 0x01}
 * means authorized. A band not yet paired with the key gets it ({0x01, 0x08, key}) after
 * AUTH_TIMEOUT, is tapped by the wearer and answers {0x10, 0x01, 0x01}, and the request starts
 * over.
 */
public class MiBand2 extends MiBand4 {

    private static final String TAG = MiBand2.class.getSimpleName();
    private static final int AUTH_TIMEOUT = 5000;
    private static final byte[] SECRET_KEY = {'M', 'i', 'B', 'a', 'n', 'd', '2', '-',
            'p', 'a', 'i', 'r', '-', 'k', 'e', 'y'};

    private boolean authorized;
    private BleCallback setupCallback;

    private NotifyListener authListener = new NotifyListener() {
        @Override
        public void onNotify(byte[] value) {
            Log.d(TAG, "Auth response: " + UserInfo.bytesToHex(value));
            if (value[0] != MiBandUUID.AUTH_RESPONSE || value[2] != MiBandUUID.AUTH_SUCCESS) {
                return;
            }
            if (value[1] == MiBandUUID.AUTH_SEND_KEY) {
                writeAuth(MiBandUUID.AUTH_REQUEST_RANDOM_AUTH_NUMBER, new byte[]{});
            } else if (value[1] == MiBandUUID.AUTH_REQUEST_RANDOM_AUTH_NUMBER) {
                try {
                    Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
                    cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(SECRET_KEY, "AES"));
                    writeAuth(MiBandUUID.AUTH_SEND_ENCRYPTED_AUTH_NUMBER,
                            cipher.doFinal(Arrays.copyOfRange(value, 3, 19)));
                } catch (GeneralSecurityException e) {
                    Log.e(TAG, "Error authenticating Mi Band 2", e);
                }
            } else if (value[1] == MiBandUUID.AUTH_SEND_ENCRYPTED_AUTH_NUMBER && !authorized) {
                authorized = true;
                Log.i(TAG, "Auth finished");
                setupAfterAuth();
            }
        }
    };

    public MiBand2(Context context, MiBandBleIO io) {
        super(context, io);
    }

    @Override
    public void doInitialSetup(BleCallback callback) {
        setupCallback = callback;
        setCustomNotifyListener(MiBandUUID.CHARACTERISTIC_MIBAND2_AUTH, authListener);
        writeAuth(MiBandUUID.AUTH_REQUEST_RANDOM_AUTH_NUMBER, new byte[]{});

        new Handler().postDelayed(new Runnable() {
            @Override
            public void run() {
                if (!authorized) {
                    Log.d(TAG, "Sending the key, tap the band");
                    writeAuth(MiBandUUID.AUTH_SEND_KEY, SECRET_KEY);
                }
            }
        }, AUTH_TIMEOUT);
    }

    @Override
    public void startVibration(byte[] protocol) {
        getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION, protocol, null);
    }

    @Override
    public void disconnect() {
        authorized = false;
        super.disconnect();
    }

    private void writeAuth(byte command, byte[] data) {
        byte[] value = Utils.join(new byte[]{command, MiBandUUID.AUTH_BYTE}, data);
        getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_MIBAND2_AUTH, value, null);
    }

    private void setupAfterAuth() {
        readFirmwareVersion();
        readBattery();
        setCurrentTime();
        setHeartRateScanListener(heartRateNotifyListener);
        setAlarmsAfterConnection();
        setRealTimeStepsNotifyListener(stepsListener);
        setBatteryLevelNotifyListener(batteryListener);
        checkFirstRun();
        MiBandButtonListener.init(context, getIO());
        setupCallback.onSuccess(null);
    }
}
