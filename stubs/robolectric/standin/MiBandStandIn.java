// Stand-in for a Mi Band (a device, not rebuilt): a band that the app's BLE scan sees and whose GATT
// connection Robolectric's Bluetooth shadows accept. It offers the characteristics of the app's
// MiBandUUID, acknowledges every write, answers every read and answers the app's commands from the
// app's own Protocol values and from what its caller gives it: battery, firmware version, heart
// rates, steps, activity minutes and button presses.
package standin;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanResult;
import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import java.io.ByteArrayOutputStream;
import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Calendar;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Queue;
import java.util.Random;
import java.util.Set;
import java.util.TreeMap;
import java.util.UUID;
import java.util.concurrent.ConcurrentLinkedQueue;
import java.util.zip.CRC32;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

import miband.Utils;
import miband.api.MiBandUUID;
import miband.api.Protocol;

import org.apache.commons.lang3.ArrayUtils;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowBluetoothManager;

public class MiBandStandIn {
    private static final long TICK_MILLIS = 1000;

    /** One write the app made: the characteristic and the bytes. */
    public static class Write {
        public final UUID uuid;
        public final byte[] value;

        Write(UUID uuid, byte[] value) {
            this.uuid = uuid;
            this.value = value;
        }
    }

    public final BluetoothDevice device;
    public final List<Write> writes = new ArrayList<>();
    public final Queue<Integer> heartRates = new ConcurrentLinkedQueue<>();
    /** Activity minutes (minute start in ms → category, intensity, steps, heart rate). */
    public final Map<Long, byte[]> activity = new TreeMap<>();
    public volatile int steps;
    /** The last file the band took through its upload path, once its checksum matched. */
    public byte[] uploadedFile;
    /** When the upload data reaches this many bytes, the band reports the upload failed. */
    public int failUploadAt = -1;

    private final String name;
    private final Handler handler = new Handler(Looper.getMainLooper());
    private final Map<UUID, BluetoothGattCharacteristic> characteristics = new TreeMap<>();
    private final Set<UUID> notifying = new HashSet<>();
    private final Random random = new Random();
    private BluetoothGatt gatt;
    private BluetoothGattCallback app;
    private boolean connected;
    private boolean away;
    private boolean measuring;
    private boolean stepsOn;
    private int batteryLevel = 80;
    private boolean charging;
    private String firmwareVersion = "1.0.1.81";
    private byte[] authNumber;
    private byte[] pairedKey;
    private boolean authAnswered;
    private int uploadSize;
    private byte[] uploadCrc;
    private ByteArrayOutputStream upload = new ByteArrayOutputStream();

    /** A band with this advertised name ("Mi Smart Band 4", "MI Band 2", "MI1S") and address. */
    public MiBandStandIn(String name, String address) {
        this.name = name;
        BluetoothAdapter adapter = adapter();
        device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::connected);
        for (Field field : ArrayUtils.addAll(MiBandUUID.class.getFields(), MiBandUUID.MIBAND2.class.getFields())) {
            if (field.getType() == UUID.class && !field.getName().contains("SERVICE")
                    && !field.getName().equals("CLIENT_CHARACTERISTIC_CONFIG")
                    && (isMiBand2Family() || !field.getName().contains("AUTH"))) {
                UUID uuid = (UUID) get(field);
                // Every characteristic is made readable, writable and notifying; on a real band
                // each has only some of these, the firmware revision string for one being
                // read-only.
                BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid,
                        BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                                | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                        BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
                characteristic.addDescriptor(new BluetoothGattDescriptor(MiBandUUID.CLIENT_CHARACTERISTIC_CONFIG,
                        BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
                characteristics.put(uuid, characteristic);
            }
        }
        updateReadValues();
    }

    /** Puts the band in range: the app's next scan reports it and its connection attempts are answered. */
    public MiBandStandIn nearby() {
        away = false;
        shadowOf(adapter().getBluetoothLeScanner()).addScanResult(new ScanResult(device, null, -50, 0));
        return this;
    }

    public void setBattery(int level, boolean charging) {
        this.batteryLevel = level;
        this.charging = charging;
        updateReadValues();
        notifyApp(MiBandUUID.CHARACTERISTIC_BATTERY_LEVEL_UUID, battery());
    }

    public void setFirmwareVersion(String version) {
        firmwareVersion = version;
        updateReadValues();
    }

    /** The wearer presses the band's button once. */
    public void pressButton() {
        notifyApp(MiBandUUID.UUID_CHARACTERISTIC_10_BUTTON, new byte[]{4});
    }

    public boolean isConnected() {
        return connected;
    }

    /** What the app wrote to one characteristic, oldest first. */
    public List<byte[]> written(UUID uuid) {
        List<byte[]> values = new ArrayList<>();
        synchronized (writes) {
            for (Write write : writes) {
                if (write.uuid.equals(uuid)) {
                    values.add(write.value);
                }
            }
        }
        return values;
    }

    /** The link drops, as when the band goes out of range; it answers no connection attempt until nearby(). */
    public void goAway() {
        away = true;
        if (gatt != null && connected) {
            shadowOf(gatt).notifyDisconnection(device.getAddress());
        }
    }

    private boolean isMiBand2Family() {
        return !name.toLowerCase().startsWith("mi1") && !name.equalsIgnoreCase("mi");
    }

    private void connected(BluetoothGatt newGatt) {
        // While away, the attempt never gets an answer; on Android a direct connection to an
        // absent device normally ends after a timeout with an error state change.
        if (away) {
            return;
        }
        gatt = newGatt;
        app = shadowOf(newGatt).getGattCallback();
        shadowOf(newGatt).setGattCallback(new Link());
        // All characteristics share this one service, whereas a real band spreads them over
        // several, such as the standard heart-rate service.
        BluetoothGattService service = new BluetoothGattService(MiBandUUID.MIBAND_SERVICE_UUID,
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (BluetoothGattCharacteristic characteristic : characteristics.values()) {
            service.addCharacteristic(characteristic);
            shadowOf(newGatt).allowCharacteristicNotification(characteristic);
        }
        shadowOf(newGatt).addDiscoverableService(service);
        handler.post(() -> shadowOf(newGatt).notifyConnection(device.getAddress()));
    }

    /** Sits between the GATT shadow and the app's callback, as the band's side of the link. */
    private class Link extends BluetoothGattCallback {
        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            boolean nowConnected = newState == BluetoothProfile.STATE_CONNECTED;
            if (nowConnected == connected) {
                return;
            }
            connected = nowConnected;
            ShadowBluetoothManager.reset();
            if (connected) {
                shadowOf(manager()).addDevice(BluetoothProfile.GATT, BluetoothProfile.STATE_CONNECTED, device);
                handler.postDelayed(MiBandStandIn.this::tick, TICK_MILLIS);
            } else {
                notifying.clear();
                measuring = false;
                stepsOn = false;
            }
            // Delivered later, as a real stack does, never inside the app's own call.
            handler.post(() -> app.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            app.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            app.onCharacteristicRead(g, c, status);
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE)) {
                notifying.add(d.getCharacteristic().getUuid());
            }
            app.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            byte[] value = c.getValue() == null ? new byte[0] : c.getValue().clone();
            synchronized (writes) {
                writes.add(new Write(c.getUuid(), value));
            }
            app.onCharacteristicWrite(g, c, status);
            answer(c.getUuid(), value);
        }
    }

    private void answer(UUID uuid, byte[] value) {
        if (uuid.equals(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID)) {
            if (Arrays.equals(value, Protocol.CONTINOUS_HEART_RATE_SCAN_STOP)) {
                measuring = false;
            } else if (Arrays.equals(value, Protocol.CONTINOUS_HEART_RATE_SCAN_START)
                    || Arrays.equals(value, Protocol.CONTINOUS_HEART_RATE_SCAN_CONTINUE)) {
                measuring = true;
            }
        } else if (uuid.equals(MiBandUUID.CHARACTERISTIC_CONTROL_POINT_UUID)) {
            if (Arrays.equals(value, Protocol.ENABLE_REALTIME_STEPS_NOTIFY)) {
                stepsOn = true;
            } else if (Arrays.equals(value, Protocol.DISABLE_REALTIME_STEPS_NOTIFY)) {
                stepsOn = false;
            }
        } else if (uuid.equals(MiBandUUID.CHARACTERISTIC_MIBAND2_AUTH)) {
            answerAuth(value);
        } else if (uuid.equals(MiBandUUID.CHARACTERISTIC_MIBAND4_AUTH) && !authAnswered) {
            authAnswered = true;
            notifyApp(MiBandUUID.CHARACTERISTIC_MIBAND2_AUTH, new byte[]{MiBandUUID.AUTH_RESPONSE,
                    MiBandUUID.AUTH_SEND_ENCRYPTED_AUTH_NUMBER, MiBandUUID.AUTH_BYTE});
        } else if (uuid.equals(MiBandUUID.MIBAND2.CHARACTERISTIC_FETCH_DATA_UUID)) {
            answerFetch(value);
        } else if (uuid.equals(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE)) {
            answerUpload(value);
        } else if (uuid.equals(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE_DATA)) {
            upload.write(value, 0, value.length);
            if (upload.size() == failUploadAt) {
                notifyApp(MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE, new byte[]{0x10, 3, 6});
            }
        } else if (uuid.equals(MiBandUUID.CHARACTERISTIC_USER_INFO_UUID)) {
            characteristics.get(uuid).setValue(value);
        }
    }

    /** Mi Band 2: key, random number, encrypted number. Mi Band 4: number request, then its own step. */
    private void answerAuth(byte[] value) {
        byte command = value.length == 0 ? MiBandUUID.AUTH_REQUEST_RANDOM_AUTH_NUMBER : value[0];
        byte[] reply;
        if (command == MiBandUUID.AUTH_SEND_KEY) {
            pairedKey = Arrays.copyOfRange(value, 2, value.length);
            reply = new byte[]{MiBandUUID.AUTH_RESPONSE, MiBandUUID.AUTH_SEND_KEY, MiBandUUID.AUTH_SUCCESS};
        } else if (command == MiBandUUID.AUTH_REQUEST_RANDOM_AUTH_NUMBER) {
            authNumber = new byte[16];
            random.nextBytes(authNumber);
            authAnswered = false;
            reply = Utils.join(new byte[]{MiBandUUID.AUTH_RESPONSE, MiBandUUID.AUTH_REQUEST_RANDOM_AUTH_NUMBER,
                    MiBandUUID.AUTH_SUCCESS}, authNumber);
        } else if (command == MiBandUUID.AUTH_SEND_ENCRYPTED_AUTH_NUMBER) {
            boolean good = pairedKey != null && authNumber != null
                    && Arrays.equals(encrypt(pairedKey, authNumber), Arrays.copyOfRange(value, 2, value.length));
            reply = new byte[]{MiBandUUID.AUTH_RESPONSE, MiBandUUID.AUTH_SEND_ENCRYPTED_AUTH_NUMBER,
                    good ? MiBandUUID.AUTH_SUCCESS : MiBandUUID.AUTH_FAIL};
        } else {
            return;
        }
        notifyApp(MiBandUUID.CHARACTERISTIC_MIBAND2_AUTH, reply);
    }

    /** Activity fetch: the span from the asked minute to now, then the minutes, then "done". */
    private void answerFetch(byte[] value) {
        UUID fetch = MiBandUUID.MIBAND2.CHARACTERISTIC_FETCH_DATA_UUID;
        if (value.length > 2 && value[0] == 1) {
            Calendar since = Utils.fromTimeBytes(Arrays.copyOfRange(value, 2, value.length));
            since.set(Calendar.SECOND, 0);
            since.set(Calendar.MILLISECOND, 0);
            fetchFrom = since.getTimeInMillis();
            int count = (int) ((System.currentTimeMillis() - fetchFrom) / 60000);
            fetchCount = Math.max(count, 0);
            byte[] reply = {0x10, 1, 1, (byte) fetchCount, (byte) (fetchCount >> 8), (byte) (fetchCount >> 16),
                    (byte) (fetchCount >> 24)};
            notifyApp(fetch, Utils.join(reply, Arrays.copyOfRange(value, 2, value.length)));
        } else if (Arrays.equals(value, Protocol.MIBAND2.COMMAND_FETCH_DATA)) {
            int counter = 0;
            for (int minute = 0; minute < fetchCount; minute += 4) {
                ByteArrayOutputStream packet = new ByteArrayOutputStream();
                packet.write(counter++);
                for (int i = minute; i < Math.min(minute + 4, fetchCount); i++) {
                    byte[] sample = activity.get(fetchFrom + i * 60000L);
                    packet.write(sample == null ? new byte[4] : sample, 0, 4);
                }
                notifyApp(MiBandUUID.MIBAND2.CHARACTERISTIC_ACTIVITY_DATA_UUID, packet.toByteArray());
            }
            notifyApp(fetch, Protocol.MIBAND2.RESPONSE_FINISH_SUCCESS);
        }
    }

    private long fetchFrom;
    private int fetchCount;

    /**
     * Upload path (firmware and watch faces): init with size and CRC32, start, data, check. A Mi
     * Band 2 is told the size alone, answers the start once a sync follows all the data, and
     * takes a CRC16 (CCITT) with the check.
     */
    private void answerUpload(byte[] value) {
        UUID firmware = MiBandUUID.UUID_CHARACTERISTIC_FIRMWARE;
        if ((value.length >= 10 || value.length == 4) && value[0] == 1) {
            int at = value.length == 4 ? 1 : 2;
            uploadSize = (value[at] & 0xff) | (value[at + 1] & 0xff) << 8 | (value[at + 2] & 0xff) << 16;
            uploadCrc = value.length == 4 ? null : Arrays.copyOfRange(value, 6, 10);
            upload = new ByteArrayOutputStream();
            notifyApp(firmware, new byte[]{0x10, 1, 1});
        } else if (value.length == 1 && (value[0] == 3 && uploadCrc != null
                || value[0] == 0 && uploadCrc == null && upload.size() == uploadSize)) {
            notifyApp(firmware, new byte[]{0x10, 3, 1});
        } else if (value.length >= 1 && value[0] == 4) {
            byte[] data = upload.toByteArray();
            // The check command as it should come (Mi Band 2), or the CRC32 the init announced.
            byte[] expected;
            if (uploadCrc == null) {
                int c = 0xffff;
                for (byte b : data) {
                    c ^= (b & 0xff) << 8;
                    for (int i = 0; i < 8; i++) {
                        c = (c & 0x8000) != 0 ? (c << 1 ^ 0x1021) & 0xffff : c << 1 & 0xffff;
                    }
                }
                expected = new byte[]{4, (byte) c, (byte) (c >> 8)};
            } else {
                CRC32 crc = new CRC32();
                crc.update(data);
                long c = crc.getValue();
                expected = new byte[]{(byte) c, (byte) (c >> 8), (byte) (c >> 16), (byte) (c >> 24)};
            }
            boolean good = data.length == uploadSize
                    && Arrays.equals(expected, uploadCrc == null ? value : uploadCrc);
            if (good) {
                uploadedFile = data;
            }
            // The band answers the check a moment later, having verified the file.
            byte[] result = {0x10, 4, (byte) (good ? 1 : 6)};
            handler.postDelayed(() -> notifyApp(firmware, result), 100);
        }
    }

    private void tick() {
        if (!connected) {
            return;
        }
        // Heart rates come only from the heartRates queue, one per tick while measuring; with it
        // empty nothing is sent, where a real band reports what it measures.
        if (measuring && !heartRates.isEmpty()) {
            notifyApp(MiBandUUID.NOTIFICATION_HEART_RATE_MEASUREMENT, new byte[]{0, (byte) (int) heartRates.poll()});
        }
        if (stepsOn) {
            // Only bytes 1–2 get the low 16 bits of steps; the rest stays zero, where a real band
            // also reports distance and calories.
            byte[] data = new byte[13];
            data[0] = 0x0c;
            data[1] = (byte) steps;
            data[2] = (byte) (steps >> 8);
            notifyApp(MiBandUUID.CHARACTERISTIC_REALTIME_STEPS_MIBAND2_UUID, data);
        }
        handler.postDelayed(this::tick, TICK_MILLIS);
    }

    private void notifyApp(UUID uuid, byte[] value) {
        BluetoothGattCharacteristic characteristic = characteristics.get(uuid);
        if (connected && characteristic != null && notifying.contains(uuid)) {
            BluetoothGattCharacteristic sent = new BluetoothGattCharacteristic(uuid,
                    characteristic.getProperties(), characteristic.getPermissions());
            sent.setValue(value);
            app.onCharacteristicChanged(gatt, sent);
        }
    }

    private void updateReadValues() {
        characteristics.get(MiBandUUID.CHARACTERISTIC_BATTERY_LEVEL_UUID).setValue(battery());
        characteristics.get(MiBandUUID.CHARACTERISTIC_FW_VERSION_UUID).setValue(firmwareVersion.getBytes());
    }

    private byte[] battery() {
        // Three bytes only; a real band's battery record also carries charge dates after the level
        // and charging state.
        return new byte[]{0x0f, (byte) batteryLevel, (byte) (charging ? 1 : 0)};
    }

    private static byte[] encrypt(byte[] key, byte[] number) {
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/NoPadding");
            cipher.init(Cipher.ENCRYPT_MODE, new SecretKeySpec(key, "AES"));
            return cipher.doFinal(number);
        } catch (Exception e) {
            return new byte[0];
        }
    }

    private static Object get(Field field) {
        try {
            return field.get(null);
        } catch (IllegalAccessException e) {
            throw new IllegalStateException(e);
        }
    }

    private static BluetoothManager manager() {
        return (BluetoothManager) RuntimeEnvironment.getApplication().getSystemService(Context.BLUETOOTH_SERVICE);
    }

    private static BluetoothAdapter adapter() {
        return manager().getAdapter();
    }
}
