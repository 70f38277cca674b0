/*
 * Keeps the UI's view of the band in a started service: it receives band events from the EventBus,
 * stores connection, battery, firmware and measuring state in fields, and posts a
 * BandConnectionState event whenever the connection changes. UI requests go the other way as typed
 * broadcasts through BroadcastSender, so this service never talks to the band itself. Callers
 * reach it through the static instance set in onCreate, since binding returns null. EventBus
 * registration happens in onStartCommand and is removed in onDestroy.
 */
package miband;

import activeandroid.query.Select;

import android.app.Service;
import android.bluetooth.BluetoothGatt;
import android.content.Intent;
import android.os.IBinder;
import android.util.Log;

import ble.MiBandDevice;
import ble.communication.BroadcastSender;
import ble.communication.ServiceRequestType;
import ble.communication.uievents.BLEDeviceConnected;
import ble.communication.uievents.BLEDeviceDisconnected;
import ble.communication.uievents.BatteryLevelResponse;
import ble.communication.uievents.ConnectionStartedEvent;
import ble.communication.uievents.DeviceReadyEvent;
import ble.communication.uievents.FirmwareVersionResponse;
import ble.communication.uievents.HeartRateScanActiveEvent;

import database.SessionEntry;

import miband.events.BandConnectionState;
import miband.events.DisconnectMiBand;
import miband.events.StartFirmwareUpdateEvent;
import miband.events.StartHeartRateMeasureEvent;
import miband.events.StopHeartRateMeasureEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.EventBusException;
import org.greenrobot.eventbus.Subscribe;

import ralrenia.events.StartPackingWatchfaceEvent;

public class UICommunicationService extends Service {

    public static final String TAG = UICommunicationService.class.getSimpleName();

    /**
     * Last battery values reported; they are kept while miBand is null, though getBatteryLevel
     * returns 0 then.
     */
    int level = 0;
    boolean charging = false;

    String fwVersion = "";

    private MiBandDevice miBand;
    /**
     * Set by UI start and stop requests and overwritten by each HeartRateScanActiveEvent.
     */
    private boolean continuousHeartRateMeasureActive = false;
    private boolean connectionInProgress;

    private BroadcastSender broadcastSender;
    private static UICommunicationService instance;

    public static UICommunicationService getInstance() {
        return instance;
    }

    @Override
    public void onCreate() {
        instance = this;
        broadcastSender = new BroadcastSender(this);
        // Requests the current heart-rate scan status as soon as the service exists.
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_GET_HEART_RATE_SCAN_STATUS);
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        // onStartCommand can run many times; registering again throws EventBusException, which is
        // caught so the later start still issues a scan.
        try {
            EventBus.getDefault().register(this);
        } catch (EventBusException e) {
            e.printStackTrace();
        }

        startScan();
        // START_STICKY asks Android to recreate the service after it is killed.
        return START_STICKY;
    }

    @Override
    public IBinder onBind(Intent intent) {
        // No binding is offered; callers use getInstance instead.
        return null;
    }

    @Override
    public void onDestroy() {
        EventBus.getDefault().unregister(this);
    }

    //UI METHODS

    public int getConnectionState() {
        // A connection in progress takes priority. Example: connectionInProgress true with a
        // device set reports STATE_CONNECTING; false with miBand null reports STATE_DISCONNECTED.
        return connectionInProgress ? BluetoothGatt.STATE_CONNECTING : (miBand == null ? BluetoothGatt.STATE_DISCONNECTED : BluetoothGatt.STATE_CONNECTED);
    }

    public boolean isConnected() {
        return getConnectionState() == BluetoothGatt.STATE_CONNECTED;
    }

    public String getMacAddress() {
        return (miBand != null) ? miBand.getAddress() : "";
    }

    public String getFirmwareVersion() {
        // "-" marks no band, while an empty version means none has been reported yet.
        return (miBand != null) ? fwVersion : "-";
    }

    public int getBatteryLevel() {
        return (miBand != null) ? level : 0;
    }

    public boolean isCharging() {
        return charging;
    }

    public SessionEntry getCurrentSessionEntry() {
        if (continuousHeartRateMeasureActive) {
            // Returns the newest session by start time, or null while the table is empty.
            return (SessionEntry) new Select().from(SessionEntry.class).orderBy("start DESC").limit(1).executeSingle();
        }

        return null;
    }

    public boolean isMiBand2() {
        boolean result = false;
        if (miBand != null) {
            // Decides by device name, unlike the bridge's characteristic check; names starting
            // with "mi band hrx" also count, and case is ignored.
            String name = miBand.getName();
            if (name != null) {
                result = name.toLowerCase().startsWith("mi band 2") || name.toLowerCase().startsWith("mi band hrx");
            }
        }

        return result;
    }

    public boolean isMiBand4() {
        if (miBand != null) {
            String name = miBand.getName();
            if (name != null) {
                return name.toLowerCase().startsWith("mi smart band 4");
            }
        }
        return false;
    }

    public boolean isContinuousHeartRateMeasureActive() {
        return continuousHeartRateMeasureActive;
    }

    public void connectMiBand(MiBandDevice miBandDevice) {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_CONNECT_DEVICE, miBandDevice.getAddress());
    }

    public void disconnectGoogleFit() {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_DISCONNECT_GOOGLE_FIT);
    }

    public void stopScan() {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_STOP_SCAN);
    }

    public void startScan() {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_START_SCAN);
    }

    public void startHeartRateScan() {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_HEART_RATE_SCAN_START);
    }

    public void disconnectKnownMiBand() {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_DISCONNECT_DEVICE);
    }

    public void sendVibration(byte[] type) {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_VIBRATE, type);
    }

    public void stopHeartRateMeasure() {
        // The flag is cleared before the stop broadcast, so getters report measuring off before
        // the BLE side answers.
        continuousHeartRateMeasureActive = false;
        stopHeartRateScan();
    }

    public void changeLanguage(byte[] type) {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_CHANGE_LANGUAGE, type);
    }

    public void setAlarms() {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_SET_ALARMS);
    }

    public void syncActivity() {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_GET_ACTIVITY);
    }

    //SERVICE METHODS

    //events sent from UI
    @Subscribe
    public void heartRateMeasureStopped(StopHeartRateMeasureEvent event) {
        stopHeartRateMeasure();
    }

    @Subscribe
    public void heartRateMeasureStarted(StartHeartRateMeasureEvent event) {
        continuousHeartRateMeasureActive = true;
        startHeartRateScan();
    }

    @Subscribe
    public void disconnectMiBand(DisconnectMiBand event) {
        disconnectKnownMiBand();
    }

    @Subscribe
    public void firmwareUpdateStarted(StartFirmwareUpdateEvent event) {
        startFirmwareUpdate(event.getFilePath());
    }

    //events sent from Service
    @Subscribe
    public void onDeviceConnected(BLEDeviceConnected event) {
        miBand = event.getDevice();
        // A null device ends a pending connection; a non-null one leaves connectionInProgress as
        // it is until DeviceReadyEvent or a disconnect clears it.
        if (miBand == null) {
            connectionInProgress = false;
        }
        postBandConnectionState();
    }

    @Subscribe
    public void onDeviceDisconnected(BLEDeviceDisconnected event) {
        this.connectionInProgress = false;
        miBand = null;
        postBandConnectionState();
    }

    @Subscribe
    public void onDeviceReady(DeviceReadyEvent event) {
        this.connectionInProgress = false;
        this.miBand = event.getDevice();
        postBandConnectionState();
    }

    @Subscribe
    public void onConnectionStarted(ConnectionStartedEvent event) {
        this.connectionInProgress = true;
        postBandConnectionState();
    }

    @Subscribe
    public void onHeartRateScanActive(HeartRateScanActiveEvent event) {
        // The BLE side's state replaces the local flag, then the connected device is requested.
        continuousHeartRateMeasureActive = event.isActive();
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_GET_CONNNECTED_DEVICE);
    }

    @Subscribe
    public void onBatteryLevelEvent(BatteryLevelResponse event) {
        level = event.level;
        // A charging value of 1 means charging; any other value means not.
        charging = event.charging == 1;
        // miBand is null before a device is known and after a disconnect.
        if (miBand != null) {
            miBand.setBatteryLevel(event.level);
            miBand.setCharging(event.charging == 1);
            Log.d("MIBAND2", "setBatteryLevel in UI: " + event.level + " GET: " + miBand.getBatteryLevel());
        }
    }

    @Subscribe
    public void onFirmwareVersionEvent(FirmwareVersionResponse event) {
        fwVersion = event.version;
        Log.d("MIBAND2", "VERSION: " + event.version);
    }

    @Subscribe
    public void watchfacePackingStarted(StartPackingWatchfaceEvent event) {
        // The watchface type is boxed to Integer for the broadcast payload.
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_PACK_WATCHFACE, Integer.valueOf(event.getWatchfaceType()));
    }

    private void postBandConnectionState() {
        // The event is built without data here; the state is available from this service's
        // getters.
        EventBus.getDefault().post(new BandConnectionState());
    }

    private void stopHeartRateScan() {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_HEART_RATE_SCAN_STOP);
    }

    private void startFirmwareUpdate(String filePath) {
        broadcastSender.sendBroadcast(ServiceRequestType.EVENT_UPDATE_FIRMWARE, filePath);
    }
}
