/*
 * A started Android service that keeps a Bluetooth LE link to a band. It scans, connects
 * automatically to the device whose address is saved in preferences, runs the band's initial
 * setup, and turns band events from EventBus into status broadcasts for the rest of the app.
 * Requests arrive as intents in onStartCommand and are dispatched by handleActionType. Work that
 * needs a connected band is posted to a background HandlerThread, or held as a single pending
 * runnable until the next setup succeeds. The flags connecting, scanInProgress and
 * initialSetupFinished gate scanning, connecting and status broadcasts. A repeating AlarmManager
 * alarm sends EVENT_RECONNECT back through ServiceBroadcastReceiver until
 * characteristicsDiscovered cancels it.
 */
package ble;

import static ble.RequestKeys.ARG_ACTION_DATA;
import static ble.RequestKeys.ARG_ACTION_EVENT;
import static ble.RequestKeys.SERVICE_REQUEST;

import android.annotation.SuppressLint;
import android.app.AlarmManager;
import android.app.PendingIntent;
import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.BluetoothLeScanner;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;
import android.content.Context;
import android.content.Intent;
import android.os.Handler;
import android.os.HandlerThread;
import android.os.IBinder;

import ble.communication.BroadcastSender;
import ble.communication.ServiceBroadcastReceiver;
import ble.communication.ServiceRequestType;
import ble.communication.ServiceStatusType;
import ble.communication.uievents.ActivitySyncFinished;
import ble.gattmanager.GattManager;

import com.elmebex.mimhr.MIMHRApplication;

import database.MiBandAlarm;
import database.MiBandAlarmsManager;

import helpers.BluetoothHelper;
import helpers.PermissionHelper;
import helpers.PreferencesHelper;

import java.util.ArrayList;
import java.util.ConcurrentModificationException;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import miband.ActivitySynchronizationReceiver;
import miband.MeasurementsManager;
import miband.MiBandBridge;
import miband.Utils;
import miband.api.MiBandInterface;
import miband.api.bleIO.BleCallback;
import miband.api.bleIO.MiBandBleIO;
import miband.events.BandBatteryLevel;
import miband.events.BandFirmwareVersion;
import miband.events.FirmwareUpdateStateChangeEvent;
import miband.events.HeartRateMeasuredEvent;
import miband.events.SingleHeartRateMeasuredEvent;
import miband.events.StepsMeasuredEvent;

import org.greenrobot.eventbus.EventBus;
import org.greenrobot.eventbus.Subscribe;

import ralrenia.RalreniaManager;

public class BleCommunicationService extends Service {
    /**
     * Base reconnect alarm interval of 60 000 ms. getReconnectInterval adds one of these per
     * attempt and caps the total at ten times this value.
     */
    private static final long RECONNECT_INTERVAL = 1 * 60 * 1000;
    /**
     * A scan runs for 10 000 ms, after which stopScanProcedure runs on the background handler.
     */
    private static final long SCAN_LENGTH = 10 * 1000;
    /**
     * After 10 000 ms, the connection timeout clears connecting and tries to scan again.
     */
    private static final int CONNECTION_TIMEOUT = 10 * 1000;

    /**
     * Preference key for the saved device's name. The two keys below hold the saved MAC address
     * and the persisted heart-rate scan flag.
     */
    public static String KNOWN_DEVICE_NAME = "known_device_name";
    private static String KNOWN_DEVICE_MAC_ADDRESS = "known_device_mac_address";
    private static String HEART_RATE_SCAN_ACTIVE = "heart_rate_scan_active";

    /**
     * Background looper for BLE work, scan stop timers and connection timeouts. Everything posted
     * to handler runs serially, in posting order, off the main thread.
     */
    private HandlerThread handlerThread;
    /**
     * Created in onCreate without a looper argument, so it is bound to the service's main thread.
     * It drives the five-second status loop and is emptied in onDestroy.
     */
    private Handler statusHandler;
    /**
     * Set by startScan and cleared by stopScanProcedure, so a second scan cannot start while one
     * is running.
     */
    private boolean scanInProgress;
    private Handler handler;
    private BluetoothLeScanner leScanner;
    private ScanCallback leScanCallback;
    /**
     * Legacy callback, used only below Lollipop, where getScanCallback returns null.
     */
    private BluetoothAdapter.LeScanCallback scanCallback;
    /**
     * Bands seen during the current scan. It is used to skip duplicates and to build the
     * found-devices broadcast, and startScan replaces it with a new list on each scan.
     */
    private List<BluetoothDevice> miBandDevices;

    private BluetoothAdapter bluetoothAdapter;
    private GattManager gattManager;
    /**
     * Null until the first connectDevice, which replaces it together with miBandBleIO and
     * gattManager on every connection attempt.
     */
    private MiBandInterface connectedMiBand;
    private MiBandBleIO miBandBleIO;
    private BluetoothManager bluetoothManager;

    private MeasurementsManager measurementsManager;
    /**
     * True from gattManager.connect until characteristicsDiscovered or the connection timeout.
     * While set, it blocks startScan and new connects, and the periodic connection-state broadcast
     * is skipped.
     */
    private boolean connecting;
    private String knownDeviceName;
    private String knownDeviceMacAddress;

    private BroadcastSender sender;
    /**
     * Incremented on each EVENT_RECONNECT and reset to 0 by stopReconnectTimer; it lengthens the
     * alarm interval.
     */
    private int reconnectAttempts;

    /**
     * Address-to-device map that is never cleared, so it collects every band seen across scans.
     * connectDevice(String) looks up addresses here.
     */
    private HashMap<String,BluetoothDevice> devices;

    /**
     * Holds at most one pending request. A later runIfMiBandConnected call made while disconnected
     * overwrites an earlier one that has not yet run.
     */
    private Runnable afterConnectionCallback;
    /**
     * False while doInitialSetup is running; the status loop only reports connection state once
     * this is true.
     */
    private boolean initialSetupFinished;

    @Override
    public void onCreate() {
        super.onCreate();
        // Registers the @Subscribe methods below for band events; onDestroy unregisters them.
        EventBus.getDefault().register(this);
        statusHandler = new Handler();

        // The adapter is fetched only when the helper runs the runnable. If it does not,
        // bluetoothAdapter stays null and startScan does nothing.
        BluetoothHelper.runIfBluetoothAvailable(new Runnable() {
            @Override
            public void run() {
                bluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
                bluetoothAdapter = bluetoothManager.getAdapter();
            }
        });

        sender = new BroadcastSender(this);

        handlerThread = new HandlerThread("HandlerThread");
        handlerThread.start();
        handler = new Handler(handlerThread.getLooper());

        devices = new HashMap<String, BluetoothDevice>();
        // A copy-on-write list, so scan callbacks can add devices while broadcastFoundDevices
        // iterates. startScan replaces it with a new one on each scan.
        miBandDevices = new CopyOnWriteArrayList<BluetoothDevice>();
        scanCallback = new BluetoothAdapter.LeScanCallback() {
            @Override
            public void onLeScan(BluetoothDevice bluetoothDevice, int rssi, byte[] bytes) {
                if (bluetoothDevice != null)
                    checkIfMiBandDevice(bluetoothDevice);
            }
        };

        // An initial IO and GATT pair exists so isConnected can call gattManager.getConnectedGatt
        // before any connection; connectDevice builds new ones each time.
        measurementsManager = new MeasurementsManager(this);
        miBandBleIO = new MiBandBleIO(this);
        gattManager = new GattManager(miBandBleIO);
        miBandBleIO.setGattManager(gattManager);

        // Loaded before startScan so a band found during this first scan can be recognised by
        // isKnownDevice and connected automatically.
        knownDeviceMacAddress = preferences().getString(KNOWN_DEVICE_MAC_ADDRESS, null);
        knownDeviceName = preferences().getString(KNOWN_DEVICE_NAME, null);
        startScan();
        postStateUpdateToUI();
    }

    /*
       Periodically sends the service's status to controllers and views.
     */
    private void postStateUpdateToUI(){
        //Send an update every 5 seconds to refresh the views.
        statusHandler.removeCallbacksAndMessages(null);
        // The runnable reschedules itself through postStateUpdateToUI, which first removes all
        // pending callbacks, so only one five-second loop is ever queued.
        statusHandler.postDelayed(new Runnable() {
            @Override
            public void run() {
                // Connection state is skipped while connecting or before setup completes; the
                // heart-rate scan flag is sent on every tick.
                if (!connecting && initialSetupFinished) {
                    broadcastConnectionState();
                }
                broadcastHeartRateScanActive();
                postStateUpdateToUI();
            }
        }, 5000);
    }


    @Override
    public void onDestroy() {
        // Disconnects while still registered, so the final connection-state and device broadcasts
        // are sent before the EventBus registration ends.
        disconnect();
        EventBus.getDefault().unregister(this);
        statusHandler.removeCallbacksAndMessages(null);
        // quitSafely still runs messages that are already due but drops delayed ones, such as a
        // pending scan stop or connection timeout.
        handlerThread.quitSafely();
        super.onDestroy();
    }

    @Override
    public IBinder onBind(Intent intent) {
        // Binding is not supported; clients talk to the service only through start intents and
        // broadcasts.
        return null;
    }

    @Override
    public int onStartCommand(Intent intent, int flags, int startId) {
        //Refresh the known device in case it has changed.
        knownDeviceMacAddress = preferences().getString(KNOWN_DEVICE_MAC_ADDRESS, null);
        knownDeviceName = preferences().getString(KNOWN_DEVICE_NAME, null);
        // Called on every start command, including sticky restarts.
        MIMHRApplication.getInstance().connectFitnessClient(null);
        // The system restarts a START_STICKY service with a null intent; then only the preferences
        // and the fitness client are refreshed.
        if (intent != null) {
            ServiceRequestType type = (ServiceRequestType) intent.getSerializableExtra(ARG_ACTION_EVENT);
            handleActionType(type, intent);
        }
        return START_STICKY;
    }

    public void broadcastHeartRate(int heartRate) {
        sender.sendBroadcast(ServiceStatusType.STATUS_HEART_RATE, heartRate);
    }

    public void broadcastSteps(int steps) {
        sender.sendBroadcast(ServiceStatusType.STATUS_STEPS, steps);
    }

    /**
     * The pattern bytes are passed through unchanged. If the band is not connected, the call waits
     * as the pending after-connection runnable.
     */
    public void sendVibration(final byte[] bytes){
        runIfMiBandConnected(new Runnable() {
            @Override
            public void run() {
                connectedMiBand.startVibration(bytes);
            }
        });
    }

    /**
     * The disconnect is posted to the background thread while the scan starts at once.
     * stopReconnectTimer resets reconnectAttempts to 0, so the restarted alarm fires immediately
     * and then every 60 s.
     */
    public void reconnect() {
        handler.post(new Runnable() {
            @Override
            public void run() {
                connectedMiBand.disconnect();
            }
        });
        startScan();
        stopReconnectTimer();
        startReconnectTimer();
    }

    public void connectDevice(String macAddress){
        // Adds devices the system already reports as connected to the devices map. An unknown
        // address yields null, which the overload ignores after stopping the scan.
        loadConnectedDevices();
        BluetoothDevice device = devices.get(macAddress);
        connectDevice(device);
    }

    /*
      Called when the Mi Band's services were discovered; runs the initial setup.
     */
    public void characteristicsDiscovered(){
        // Clearing connecting re-enables scans and connects, and the reconnect alarm is cancelled
        // because the link is up.
        connecting = false;
        stopReconnectTimer();
        sender.sendBroadcast(ServiceStatusType.STATUS_SERVICES_DISCOVERED);
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Reset before setup so the status loop stops reporting connection state until
                // this setup succeeds.
                initialSetupFinished = false;
                connectedMiBand.doInitialSetup(new BleCallback() {
                    @Override
                    public void onSuccess(Object data) {
                        // On success the order is: mark setup done, announce the ready device,
                        // resume a persisted heart-rate scan, schedule activity sync, then post
                        // any queued request.
                        initialSetupFinished = true;
                        broadcastMiBandReady(connectedMiBand.getMiBandDevice());
                        checkIfHeartRateScanShouldContinue();
                        ActivitySynchronizationReceiver.scheduleActivitySynchronization(getApplicationContext());
                        runAfterConnectionCallback();
                    }

                    @Override
                    public void onFail(int errorCode, String msg) {
                        // A failed setup goes through reconnect, which disconnects, rescans and
                        // restarts the reconnect alarm.
                        reconnect();
                    }
                });
            }
        });
    }

    @Subscribe
    public void heartRateMeasured(HeartRateMeasuredEvent event){
        if (event.fromStatus) return;
        broadcastHeartRateScanActive();
        // The persisted flag decides the reply. When it is active, the value is recorded and a
        // continue request is broadcast; otherwise a stop request is broadcast.
        if (isHeartRateScanActive()){
            measurementsManager.onHeartRateMeasured(event.heartRate);
            //Request more heart rate measurements.
            sender.sendBroadcast(ServiceRequestType.EVENT_HEART_RATE_SCAN_CONTINUE);
        }
        else{
            sender.sendBroadcast(ServiceRequestType.EVENT_HEART_RATE_SCAN_STOP);
        }
    }

    @Subscribe
    public void singleHeartRateMeasured(SingleHeartRateMeasuredEvent event){
            sender.sendBroadcast(ServiceStatusType.STATUS_SINGLE_HEART_RATE, event.heartRate);
    }

    @Subscribe
    public void stepsMeasured(StepsMeasuredEvent event){
        if (event.fromStatus) return;
        // Step events flagged fromStatus are ignored; the rest go to the measurements manager.
        measurementsManager.onStepsMeasured(event.steps);
    }

    private void handleActionType(ServiceRequestType type, final Intent intent) {
        //Scan for bands regardless.
        startScan();

        if (type != null) {
            switch (type) {
                case EVENT_START_SCAN:
                    // Has no further effect in practice: the unconditional startScan above has
                    // either set scanInProgress or failed the same checks.
                    startScan();
                    break;
                case EVENT_CONNECT_DEVICE:
                    // The address comes from ARG_ACTION_DATA. This case and the other
                    // data-carrying cases assume the intent has extras.
                    String address = intent.getExtras().getString(ARG_ACTION_DATA);
                    connectDevice(address);
                    break;
                case EVENT_RECONNECT:
                    startScan();
                    // Each alarm-driven reconnect lengthens the next interval: after the first it
                    // is 2 min, after the second 3 min, reaching the 10 min cap at nine attempts.
                    reconnectAttempts++;
                    resetReconnectTimer();
                    break;
                case EVENT_GET_CONNNECTED_DEVICE:
                    broadcastConnectedDevice();
                    break;
                case EVENT_GET_HEART_RATE_SCAN_STATUS:
                    broadcastHeartRateScanActive();
                    break;
                case EVENT_CHECK_CONNECTION_STATE:
                    broadcastConnectionState();
                    break;
                case EVENT_DISCONNECT_DEVICE:
                    // Also clears the saved device, so later scans no longer connect to it
                    // automatically.
                    disconnectAndForget();
                    break;
                case EVENT_DEVICE_DISCONNECTED:
                    disconnect();
                    break;
                case EVENT_UPDATE_FIRMWARE:
                    runIfMiBandConnected(new Runnable() {
                        // The path is read when the runnable is built, so it is still available if
                        // the runnable waits for a connection.
                        String filePath = intent.getExtras().getString(ARG_ACTION_DATA);

                        @Override
                        public void run() {
                            connectedMiBand.startFirmwareUpdate(filePath);
                        }
                    });
                    break;
                case EVENT_HEART_RATE_SCAN_START:
                    runIfMiBandConnected(new Runnable() {
                        @Override
                        public void run() {
                            connectedMiBand.startHeartRateScan();
                        }
                    });

                    // The flag and the measurement start are recorded even when the band is
                    // offline. After the next successful setup, checkIfHeartRateScanShouldContinue
                    // starts the scan from this persisted flag.
                    setHeartRateScanActive(true);
                    measurementsManager.startedHeartRateMeasure();
                    break;
                case EVENT_HEART_RATE_SCAN_SINGLE:
                    runIfMiBandConnected(new Runnable() {
                        @Override
                        public void run() {
                            connectedMiBand.scanSingleHeartRate();
                        }
                    });
                    break;
                case EVENT_HEART_RATE_SCAN_STOP:
                    runIfMiBandConnected(new Runnable() {
                        @Override
                        public void run() {
                            connectedMiBand.stopHeartRateScan();
                        }
                    });
                    // Clearing the persisted flag also stops heartRateMeasured from recording
                    // values and makes it broadcast stop requests.
                    setHeartRateScanActive(false);
                    measurementsManager.stoppedHeartRateMeasure();
                    broadcastHeartRateScanActive();
                    break;
                case EVENT_HEART_RATE_SCAN_CONTINUE:
                    runIfMiBandConnected(new Runnable() {
                        @Override
                        public void run() {
                            connectedMiBand.continueHeartRateScan();
                        }
                    });
                    break;
                case EVENT_VIBRATE:
                    final byte[] data = intent.getExtras().getByteArray(ARG_ACTION_DATA);
                    sendVibration(data);

                    break;
                case EVENT_SETUP_BAND:
                    runIfMiBandConnected(new Runnable() {
                        @Override
                        public void run() {
                            // Reruns the band setup. On success it starts a heart-rate scan
                            // whatever the persisted flag says; a failure is ignored.
                            connectedMiBand.doInitialSetup(new BleCallback() {
                                @Override
                                public void onSuccess(Object data) {
                                    connectedMiBand.startHeartRateScan();
                                }

                                @Override
                                public void onFail(int errorCode, String msg) {

                                }
                            });
                        }
                    });

                    break;
                case EVENT_REQUEST_FIRMWARE_UPDATE_STATUS:
                    broadcastFirmwareUpdateState();
                    break;
                case EVENT_DISCONNECT_GOOGLE_FIT:
                    MIMHRApplication.getInstance().disconnectFitnessClient();
                    break;
                case EVENT_SET_ALARMS:
                    runIfMiBandConnected(new Runnable() {
                        @Override
                        public void run() {
                            // Alarms are read from storage when the runnable runs, so a queued
                            // request sends the list as it is at connection time.
                            List<MiBandAlarm> alarms = MiBandAlarmsManager.getAllAlarms();
                            connectedMiBand.setAlarms(alarms);
                        }
                    });

                    break;
                case EVENT_GET_ACTIVITY:
                    runIfMiBandConnected(new Runnable() {
                        @Override
                        public void run() {
                            connectedMiBand.syncActivity();
                        }
                    });

                    break;
                case EVENT_CHANGE_LANGUAGE:
                    runIfMiBandConnected(new Runnable() {
                        // The language is read when the runnable is created, so it stays valid if
                        // the runnable waits for a connection.
                        byte[] language = intent.getExtras().getByteArray(ARG_ACTION_DATA);

                        @Override
                        public void run() {
                            connectedMiBand.changeLanguage(language);
                        }
                    });
                    break;
                case EVENT_PACK_WATCHFACE:
                    runIfMiBandConnected(new Runnable() {
                        // Read when the runnable is built; Bundle.getInt gives 0 if the extra is
                        // absent.
                        int watchfaceType = intent.getExtras().getInt(ARG_ACTION_DATA);

                        @Override
                        public void run() {
                            try {
                                // Any exception from watchface generation is printed and
                                // swallowed, so it does not escape into the background handler
                                // thread.
                                RalreniaManager.getInstance(watchfaceType, getApplicationContext()).generateWatchface(connectedMiBand);
                            } catch (Exception e) {
                                e.printStackTrace();
                            }
                        }
                    });

                    break;
            }
        }
    }

    private void runAfterConnectionCallback(){
        // The stored runnable is posted once and then cleared, so each queued request runs after
        // at most one successful setup.
        if (afterConnectionCallback != null){
            try{
                handler.post(afterConnectionCallback);
            }catch (Exception e){
                e.printStackTrace();
            }
            afterConnectionCallback = null;
        }
    }

    private void runIfMiBandConnected(Runnable runnable){
        // Both a bridge object and a live GATT connection are required. A bridge left over from an
        // earlier link does not count if the system reports it disconnected.
        if (connectedMiBand != null && isConnected()){
            handler.post(runnable);
        }
        else{
            // Offline requests start a scan and replace whatever runnable was already pending.
            startScan();
            afterConnectionCallback = runnable;
        }
    }

    private void disconnectAndForget(){
        disconnect();
        forget();
    }

    private void forget(){
        // Null values are written so that later startups and onStartCommand load no known device,
        // and isKnownDevice returns false.
        preferences().put(KNOWN_DEVICE_NAME, null);
        preferences().put(KNOWN_DEVICE_MAC_ADDRESS, null);
        knownDeviceMacAddress = null;
        knownDeviceName = null;
    }

    private void disconnect() {
        // connectedMiBand is null before the first connection, so this only broadcasts state.
        if (connectedMiBand != null) {
            connectedMiBand.disconnect();
        }
        broadcastConnectionState();
        broadcastConnectedDevice();
    }

    private void broadcastHeartRateScanActive() {
        sender.sendBroadcast(ServiceStatusType.STATUS_HEART_RATE_SCAN_ACTIVE, isHeartRateScanActive());
    }

    private void broadcastFirmwareUpdateState() {
        // Nothing is sent when no band has been connected yet.
        if (connectedMiBand != null) {
            sender.sendBroadcast(ServiceStatusType.STATUS_FIRMWARE_UPDATE, connectedMiBand.getFirmwareUpdateProgress());
        }
    }

    /*
        Broadcast whether the Mi Band is currently connected.
     */
    private void broadcastConnectionState(){
        // A NullPointerException, for example when the GATT object goes away between the check and
        // getDevice, is reported as disconnected.
        try {
            if (isConnected()){
                sender.sendBroadcast(ServiceStatusType.STATUS_BLE_DEVICE_CONNECTED,
                        new MiBandDevice(gattManager.getConnectedGatt().getDevice()));
            }
            else{
                sender.sendBroadcast(ServiceStatusType.STATUS_BLE_DEVICE_DISCONNECTED, null);
            }
        }catch (NullPointerException e){
            sender.sendBroadcast(ServiceStatusType.STATUS_BLE_DEVICE_DISCONNECTED, null);
        }
    }

    private boolean isConnected(){
        // Asks the system BluetoothManager for the GATT state of the device on the current
        // connection. It is true only for STATE_CONNECTED; no GATT or no manager means false.
        boolean connected = false;
        BluetoothGatt connectedGatt = gattManager.getConnectedGatt();
        if (connectedGatt != null) {
            int connectionState =
                    BluetoothProfile.STATE_DISCONNECTED;
            if (bluetoothManager != null){
                connectionState = bluetoothManager.getConnectionState(connectedGatt.getDevice(),
                        BluetoothProfile.GATT);
            }
            connected = (connectionState == BluetoothProfile.STATE_CONNECTED);
        }
        return connected;
    }

    private void broadcastConnectedDevice(){
        try {
            // Rereads the saved device so the broadcast reflects the preferences even if another
            // component changed them.
            knownDeviceMacAddress = preferences().getString(KNOWN_DEVICE_MAC_ADDRESS, null);
            knownDeviceName = preferences().getString(KNOWN_DEVICE_NAME, null);

            if (isConnected()) {
                MiBandDevice connectedDevice = new MiBandDevice(gattManager.getConnectedGatt().getDevice());
                // The address and name are replaced with the saved values rather than taken from
                // the GATT device.
                connectedDevice.setAddress(knownDeviceMacAddress);
                connectedDevice.setDeviceName(knownDeviceName);
                sender.sendBroadcast(ServiceStatusType.STATUS_CONNECTED_DEVICE, connectedDevice);
            } else {
                // Sent without a payload when there is no live connection.
                sender.sendBroadcast(ServiceStatusType.STATUS_CONNECTED_DEVICE);
            }
        } catch (NullPointerException e) {
            e.printStackTrace();
            sender.sendBroadcast(ServiceStatusType.STATUS_CONNECTED_DEVICE);
        }
    }

    private void startScan() {
        // A scan starts only with an enabled adapter, no connection in progress or established,
        // location permission granted and no scan already running.
        if ((bluetoothAdapter != null) && bluetoothAdapter.isEnabled() && !connecting && !isConnected()
                && PermissionHelper.isLocationAllowed(getBaseContext()) && !scanInProgress) {
            // A new list lets bands from earlier scans count as new again, so they are rebroadcast
            // and the known band can trigger a connect.
            miBandDevices = new CopyOnWriteArrayList<BluetoothDevice>();
            scanInProgress = true;
            runScanProcedure();

            // The stop is posted to the background handler and runs even if a connection begins
            // first.
            handler.postDelayed(new Runnable() {
                @Override
                public void run() {
                    stopScanProcedure();
                }
            }, SCAN_LENGTH);

            // Devices the system already reports as connected go through the same check as scan
            // results, so a known band that is already linked is also picked up.
            loadConnectedDevices();
        }
    }

    private void stopScanProcedure() {
        // The flag is cleared first, so startScan can run again even if the helper skips the stop.
        scanInProgress = false;
        BluetoothHelper.runIfBluetoothAvailable(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    if (bluetoothAdapter != null) {
                        leScanner = bluetoothAdapter.getBluetoothLeScanner();
                        // Uses the cached callback from getScanCallback, the same instance
                        // startScan passed, so the platform can match and stop that scan.
                        leScanner.stopScan(getScanCallback());
                    }
                } else {
                    if (bluetoothAdapter != null) {
                        bluetoothAdapter.stopLeScan(scanCallback);
                    }
                }
            }
        });
        // Every scan stop, including the one before a connect, broadcasts the list gathered so
        // far.
        broadcastFoundDevices();
    }

    private void broadcastFoundDevices(){
        // The payload is built on the background thread from a snapshot iteration of the
        // copy-on-write list; exceptions are printed and the broadcast is skipped.
        handler.post(new Runnable() {
            @Override
            public void run() {
                try {
                    List<MiBandDevice> miBandDevicesToSend = new ArrayList<>();
                    for (BluetoothDevice device : miBandDevices) {
                        miBandDevicesToSend.add(new MiBandDevice(device));
                    }

                    sender.sendBroadcast(ServiceStatusType.STATUS_FOUND_DEVICES,
                            new MiBandScanResults(miBandDevicesToSend));
                }catch (NullPointerException e){
                    e.printStackTrace();
                }catch (ConcurrentModificationException e){
                    e.printStackTrace();
                }
            }
        });
    }

    private void broadcastMiBandReady(MiBandDevice device){
        sender.sendBroadcast(ServiceStatusType.STATUS_DEVICE_READY, device);
    }

    private void broadcastConnectionStarted(){
        sender.sendBroadcast(ServiceStatusType.STATUS_DEVICE_CONNECTING);
    }

    private void runScanProcedure() {
        BluetoothHelper.runIfBluetoothAvailable(new Runnable() {
            @Override
            public void run() {
                if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
                    leScanner = bluetoothAdapter.getBluetoothLeScanner();
                    ScanSettings.Builder scanSettingsBuilder = new ScanSettings.Builder();
                    scanSettingsBuilder.setScanMode(ScanSettings.SCAN_MODE_LOW_LATENCY);
                    ScanSettings scanSettings = scanSettingsBuilder.build();
                    // No filters are set, so every advertiser is reported and checkIfMiBandDevice
                    // does the filtering. Low-latency mode trades power for faster discovery
                    // during the 10 s window.
                    leScanner.startScan(null, scanSettings, getScanCallback());
                } else {
                    bluetoothAdapter.startLeScan(scanCallback);
                }
            }
        });

    }

    private PreferencesHelper preferences() {
        return MIMHRApplication.getInstance().getPreferences();
    }

    private ScanCallback getScanCallback() {
        if (android.os.Build.VERSION.SDK_INT >= android.os.Build.VERSION_CODES.LOLLIPOP) {
            // Created lazily once and then reused, so start and stop always get the same object.
            // Below Lollipop null is returned and the legacy scanCallback is used instead.
            if (leScanCallback == null) {
                leScanCallback = new ScanCallback() {
                    @Override
                    @SuppressLint("NewApi")
                    public void onScanResult(int callbackType, ScanResult result) {
                        checkIfMiBandDevice(result.getDevice());
                    }
                };
            }
            return leScanCallback;
        } else
            return null;
    }

    private void checkIfHeartRateScanShouldContinue(){
        // The flag lives in preferences, so a heart-rate scan started before a disconnect or
        // service restart resumes after setup.
        if (isHeartRateScanActive()){
            runIfMiBandConnected(new Runnable() {
                @Override
                public void run() {
                    connectedMiBand.startHeartRateScan();
                }
            });
        }
    }

    private void resetReconnectTimer(){
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getReconnectAlarmIntent());
        // Cancelling first means only one repeating alarm exists. The first trigger is one
        // getReconnectInterval from now, then one fires every getReconnectInterval.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + getReconnectInterval(),
                getReconnectInterval(), getReconnectAlarmIntent());
    }

    private long getReconnectInterval(){
        // Example: 0 attempts gives 60 000 ms, 3 gives 240 000 ms, and 9 or more give the 600 000
        // ms cap.
        return Math.min(RECONNECT_INTERVAL + (reconnectAttempts*RECONNECT_INTERVAL),
                RECONNECT_INTERVAL*10);
    }

    private void stopReconnectTimer(){
        // Resetting the count means the next alarm series starts again at the base interval.
        reconnectAttempts = 0;
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        alarmManager.cancel(getReconnectAlarmIntent());
    }

    private void startReconnectTimer(){
        AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
        // The first trigger is now. Setting an alarm with an equal PendingIntent replaces any
        // earlier one, so no duplicate series builds up.
        alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis(),
                getReconnectInterval(), getReconnectAlarmIntent());
    }

    private PendingIntent getReconnectAlarmIntent(){
        // The component, action and request code 0 are the same on every call, so each call yields
        // an equal PendingIntent and cancel matches the alarm set before.
        Intent intent = new Intent(this, ServiceBroadcastReceiver.class);
        intent.setAction(SERVICE_REQUEST);
        intent.putExtra(ARG_ACTION_EVENT, ServiceRequestType.EVENT_RECONNECT);
        return PendingIntent.getBroadcast(this, 0, intent, 0);
    }

    private void setHeartRateScanActive(boolean active){
        // Persisted rather than held in a field, so the scan state survives service restarts and
        // reconnects.
        preferences().put(HEART_RATE_SCAN_ACTIVE, active);
    }

    private boolean isHeartRateScanActive(){
        return preferences().getBoolean(HEART_RATE_SCAN_ACTIVE, false);
    }

    private void loadConnectedDevices(){
        // Each system-connected device goes through the same check as scan results, including the
        // automatic connect.
        List<BluetoothDevice> devices = Utils.getConnectedDevices(this);
        for (BluetoothDevice device : devices){
            checkIfMiBandDevice(device);
        }
    }

    private void checkIfMiBandDevice(BluetoothDevice device){
        if (device != null){
            if (Utils.isMiBand(device)){
                // Duplicates within the current scan are skipped, so each band is broadcast and
                // auto-connected at most once per scan.
                if (!miBandDevices.contains(device)) {
                    miBandDevices.add(device);
                    // Also records the device by address for connectDevice(String), across scans.
                    devices.put(device.getAddress(), device);
                    broadcastFoundDevices();
                    if (isKnownDevice(device)){
                        // Only the saved address triggers a connect. connectDevice then ignores
                        // the request if a connection is already in progress.
                        connectDevice(device);
                    }
                }
            }
        }
    }

    private boolean isKnownDevice(BluetoothDevice device){
        // False when no device is saved.
        return (knownDeviceMacAddress != null && knownDeviceMacAddress.equals(device.getAddress()));
    }

    private void saveKnownDevice(BluetoothDevice device){
        // Saved before the GATT connect starts, so a device chosen by the user becomes the
        // auto-connect target even if this attempt fails.
        preferences().put(KNOWN_DEVICE_NAME, device.getName());
        preferences().put(KNOWN_DEVICE_MAC_ADDRESS, device.getAddress());
        knownDeviceMacAddress = device.getAddress();
        knownDeviceName = device.getName();
    }

    @Subscribe
    public void firmwareUpdateStateChange(FirmwareUpdateStateChangeEvent event){
        if (event.fromStatus) return;
        sender.sendBroadcast(ServiceStatusType.STATUS_FIRMWARE_UPDATE, event.state);
    }

    @Subscribe
    public void batteryLevel(BandBatteryLevel event){
        // A charging value of 1 means charging. The broadcast carries both raw ints, for example
        // level 80 and charging 1 give {80, 1}.
        connectedMiBand.getMiBandDevice().setBatteryLevel(event.level);
        connectedMiBand.getMiBandDevice().setCharging(event.charging==1);
        int[] data = new int[]{event.level, event.charging};
        sender.sendBroadcast(ServiceStatusType.STATUS_BATTERY_LEVEL, data);
    }

    @Subscribe
    public void firmwareVersion(BandFirmwareVersion event){
        sender.sendBroadcast(ServiceStatusType.STATUS_FIRMWARE_VERSION, event.version);
    }

    @Subscribe
    public void onEvent(ActivitySyncFinished event){
        if (event.fromStatus) return;
        sender.sendBroadcast(ServiceStatusType.STATUS_SYNC_FINISHED);
    }

    private void connectDevice(final BluetoothDevice device){
        // Stopping the scan first also broadcasts the found list. The connect itself runs on the
        // background thread.
        stopScanProcedure();
        handler.post(new Runnable() {
            @Override
            public void run() {
                // Checked on the serial background thread, so when two connects are queued, the
                // second sees connecting set and is dropped.
                if (device != null && !connecting) {
                    // Drop any previous connection before connecting again.
                    if (gattManager != null) {
                        gattManager.disconnect();
                    }

                    // Each attempt gets new IO, GATT manager and bridge objects, wired to each
                    // other in this order.
                    miBandBleIO = new MiBandBleIO(BleCommunicationService.this);
                    gattManager = new GattManager(miBandBleIO);
                    miBandBleIO.setGattManager(gattManager);
                    connectedMiBand = new MiBandBridge(BleCommunicationService.this, miBandBleIO);

                    saveKnownDevice(device);
                    connecting = true;

                    gattManager.connect(BleCommunicationService.this, device);
                    //Scan again if the connection hasn't finished within the timeout.
                    handler.postDelayed(new Runnable() {
                        @Override
                        public void run() {
                            // Fires 10 s after every attempt. If the link is already up,
                            // startScan's isConnected check stops a new scan from starting.
                            connecting = false;
                            startScan();
                        }
                    }, CONNECTION_TIMEOUT);
                    // Tells listeners a connection attempt has begun; completion is reported later
                    // from characteristicsDiscovered.
                    broadcastConnectionStarted();
                }
            }
        });
    }
}
