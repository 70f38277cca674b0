/*
 * Base for Mi Band device classes that turns band notifications into EventBus events and sends
 * commands by writing characteristics through one shared BLE IO object. Subclasses attach the
 * step, battery and heart-rate listeners to their characteristics through the abstract setters,
 * and each listener posts events filtered to plausible ranges. A single heart-rate measurement
 * buffers readings from the continuous scan and ends after more than seven readings, on the
 * buffer's average callback, or when a 15-second timer fires. A firmware update reads the file,
 * picks an updater by device name, and records running state and progress in two fields that its
 * callback updates. In-process broadcasts carrying a characteristic UUID and bytes are written to
 * the band until disconnect unregisters the receiver.
 */
package miband;

import android.app.NotificationManager;
import android.bluetooth.BluetoothGattCharacteristic;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.NotificationCompat;
import android.support.v4.content.LocalBroadcastManager;
import android.util.Log;
import android.widget.Toast;

import ble.MiBandDevice;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;
import com.elmebex.mimhr.firmware_update.Firmware;
import com.elmebex.mimhr.firmware_update.FirmwareHelpers;
import com.elmebex.mimhr.firmware_update.FirmwareUpdate;
import com.elmebex.mimhr.firmware_update.FirmwareUpdateMiBand4;
import com.elmebex.mimhr.firmware_update.FirmwareUpdateStatusCallback;

import database.MiBandAlarm;
import database.MiBandAlarmsManager;

import helpers.PreferencesHelper;
import helpers.VibrationHelper;

import java.util.GregorianCalendar;
import java.util.List;
import java.util.UUID;
import java.util.concurrent.TimeUnit;

import miband.api.MiBand;
import miband.api.MiBandInterface;
import miband.api.MiBandUUID;
import miband.api.Protocol;
import miband.api.bleIO.BleCallback;
import miband.api.bleIO.MiBandBleIO;
import miband.api.bleIO.listeners.BatteryLevelNotifyListener;
import miband.api.bleIO.listeners.HeartRateNotifyListener;
import miband.api.bleIO.listeners.NotifyListener;
import miband.api.bleIO.listeners.RealTimeStepsNotifyListener;
import miband.events.BandBatteryLevel;
import miband.events.BandFirmwareVersion;
import miband.events.FirmwareUpdateStateChangeEvent;
import miband.events.HeartRateMeasuredEvent;
import miband.events.SingleHeartRateMeasuredEvent;
import miband.events.StepsMeasuredEvent;
import miband.heartrate.HeartRateList;
import miband.heartrate.HeartRateMeasuredListener;

import org.greenrobot.eventbus.EventBus;

public abstract class BaseMiBand implements MiBandInterface {
	private static final String TAG = "ContentValues";

	protected Context context;

	/**
	 * Package.toString() yields "package " followed by the package name, so the action is that
	 * text, a dot and the full class name; a sender must build the action string the same way or
	 * the receiver never fires.
	 */
	protected IntentFilter filter = new IntentFilter(MiBand.class.getPackage() + "." + MiBand.class.getName());
	/**
	 * Expects a UUID under the extra "CHARACTERISTICS" and a byte array under "VALUE", and writes
	 * them as they are with no callback, so the sender never learns the result of the write.
	 */
	BroadcastReceiver alertReceiver = new BroadcastReceiver() {

		@Override
		public void onReceive(Context context, Intent intent) {
			Bundle dataToWrite = intent.getExtras();
			UUID characteristics = (UUID) dataToWrite.get("CHARACTERISTICS");
			byte[] value = dataToWrite.getByteArray("VALUE");
			getIO().writeCharacteristic(characteristics, value, null);
		}
	};

	private final MiBandBleIO miBandBleIO;

	/**
	 * Set only by the update callback; startFirmwareUpdate refuses a second update while this is
	 * true.
	 */
	private boolean firmwareUpdateInProgress = false;
	private int firmwareUpdateProgress;

	public BaseMiBand(Context context, MiBandBleIO miBandBleIO) {
		this.context = context;
		this.miBandBleIO = miBandBleIO;
		// Registered in-process only, so other apps' broadcasts never reach the band.
		LocalBroadcastManager.getInstance(context).registerReceiver(alertReceiver, filter);

		// Only the average callback matters here: it ends the single scan with the averaged value,
		// while each per-reading callback is ignored.
		heartRateBufferList.setAverageListener(new HeartRateMeasuredListener() {
			@Override
			public void heartRateMeasured(int heartRate) {

			}

			@Override
			public void heartRateAverageMeasured(int heartRate) {
				endSingleHeartRateScan(heartRate);
			}
		});
	}

	/**
	 * Reports the NO constant rather than the last progress once an update ends or fails, because
	 * the progress field is not reset at those points.
	 */
	@Override
	public int getFirmwareUpdateProgress() {
		if (firmwareUpdateInProgress) {
			return firmwareUpdateProgress;
		} else {
			return FirmwareUpdateStateChangeEvent.NO;
		}
	}

	/**
	 * Shared by the notify listener, the 15-second timer and endSingleHeartRateScan; readings are
	 * added only while singleScanActive is true.
	 */
	private HeartRateList heartRateBufferList = new HeartRateList();
	private boolean singleScanActive;

	public abstract void setRealTimeStepsNotifyListener(RealTimeStepsNotifyListener listener);

	protected RealTimeStepsNotifyListener stepsListener = new RealTimeStepsNotifyListener() {
		@Override
		public void onNotify(int steps) {
			Log.d(TAG, "STEPS NOW: " + steps);
			broadcastSteps(steps);
		}
	};

	protected BatteryLevelNotifyListener batteryListener = new BatteryLevelNotifyListener() {
		@Override
		public void onNotify(int level, int status) {
			Log.d(TAG, "BATTERY NOW: " + level + "% (" + status + ")");
			broadcastBatteryLevel(level, status);
		}
	};


	/**
	 * Every valid reading is posted. During a single scan it is also buffered, and the eighth
	 * buffered reading ends the scan with that last reading, not an average: with readings 70 to
	 * 77, the scan ends on 77.
	 */
	protected HeartRateNotifyListener heartRateNotifyListener = new HeartRateNotifyListener() {
		@Override
		public void onNotify(int heartRate) {
			Log.d(TAG, "Heart rate in listener: " + heartRate);
			broadcastHeartRate(heartRate);
			if (singleScanActive) {
				heartRateBufferList.add(heartRate);
				if (shouldFinishSingleMeasurement()) {
					endSingleHeartRateScan(heartRate);
				}
			}
		}
	};


	public abstract void setHeartRateScanListener(HeartRateNotifyListener listener);

	/**
	 * The start, continue and stop commands are fixed byte sequences written to the same
	 * heart-rate characteristic, with no completion callback.
	 */
	@Override
	public void startHeartRateScan() {
		getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID, Protocol.CONTINOUS_HEART_RATE_SCAN_START, null);
	}

	@Override
	public void continueHeartRateScan() {
		getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID, Protocol.CONTINOUS_HEART_RATE_SCAN_CONTINUE, null);
	}

	@Override
	public void stopHeartRateScan() {
		getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_HEART_RATE_UUID, Protocol.CONTINOUS_HEART_RATE_SCAN_STOP, null);
	}

	@Override
	public void startVibration(byte[] protocol) {
		getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION, protocol, null);
	}

	@Override
	public void changeLanguage(byte[] protocol) {
		getIO().writeCharacteristic(MiBandUUID.CONFIGURATION_LANGUAGE, protocol, null);
	}

	@Override
	public MiBandBleIO getIO() {
		return miBandBleIO;
	}

	/**
	 * Any exception from unregistering is printed and swallowed, so disconnect returns normally
	 * after the BLE link is closed.
	 */
	@Override
	public void disconnect() {
		this.getIO().disconnect();
		try {
			LocalBroadcastManager.getInstance(context).unregisterReceiver(alertReceiver);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Builds a new wrapper on each call from the device of the GATT connection that is currently
	 * open.
	 */
	@Override
	public MiBandDevice getMiBandDevice() {
		return new MiBandDevice(getIO().getGattManager().getConnectedGatt().getDevice());
	}

	/**
	 * new Handler() binds to the calling thread's Looper, so this must run on a thread that has
	 * one. It uses the same buffer and flag as the notify listener.
	 */
	@Override
	public void scanSingleHeartRate() {
		this.singleScanActive = true;
		this.heartRateBufferList.clear();
		this.startHeartRateScan();

		new Handler().postDelayed(new Runnable() {
			@Override
			public void run() {
				// If the scan already ended through eight readings or the average callback, the
				// buffer has been cleared and singleScanActive is false, so the timer does
				// nothing. Otherwise it takes the integer average of what arrived: 70, 71 and 73
				// give 214 / 3 = 71.
				if (!heartRateBufferList.isEmpty()) {
					int sum = 0;
					for (Integer i : heartRateBufferList) {
						sum += i;
					}
					endSingleHeartRateScan(sum / heartRateBufferList.size());
				} else if (singleScanActive) {
					// No reading came: the scan stops without one.
					singleScanActive = false;
					stopHeartRateScan();
				}
			}
		}, 15000);
	}

	/**
	 * Writes alarms one at a time in list order; an empty list sends nothing to the band.
	 */
	@Override
	public void setAlarms(List<MiBandAlarm> alarms) {
		for (MiBandAlarm alarm : alarms) {
			setAlarmInBand(alarm);
		}
	}

	protected abstract void setAlarmInBand(MiBandAlarm alarm);

	protected void setNormalNotifyListener(NotifyListener listener) {
		getIO().setNotifyListener(MiBandUUID.CHARACTERISTIC_NOTIFICATION_UUID, listener);
	}

	protected void setCustomNotifyListener(UUID characteristicUUID, NotifyListener listener) {
		getIO().setNotifyListener(characteristicUUID, listener);
	}

	/**
	 * Does a one-shot read so the listener gets the current value, then subscribes for later
	 * changes. Byte index 1 is passed as the level and index 2 as the status, so each payload
	 * needs at least three bytes. A failed read is ignored.
	 */
	protected void setBatteryLevelNotifyListener(final BatteryLevelNotifyListener listener) {
		getIO().readCharacteristic(MiBandUUID.CHARACTERISTIC_BATTERY_LEVEL_UUID, new BleCallback() {
			@Override
			public void onSuccess(Object data) {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) data;
				listener.onNotify(characteristic.getValue()[1], characteristic.getValue()[2]);
			}

			@Override
			public void onFail(int errorCode, String msg) {
			}
		});

		getIO().setNotifyListener(MiBandUUID.CHARACTERISTIC_BATTERY_LEVEL_UUID, new NotifyListener() {
			@Override
			public void onNotify(byte[] data) {
				listener.onNotify(data[1], data[2]);
			}
		});
	}

	/**
	 * One-shot read with the same byte layout as the battery listener; on failure nothing is
	 * posted.
	 */
	protected void readBattery() {
		getIO().readCharacteristic(MiBandUUID.CHARACTERISTIC_BATTERY_LEVEL_UUID, new BleCallback() {
			@Override
			public void onSuccess(Object data) {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) data;
				broadcastBatteryLevel(characteristic.getValue()[1], characteristic.getValue()[2]);
			}

			@Override
			public void onFail(int errorCode, String msg) {
			}
		});
	}

	/**
	 * The raw value is decoded with the platform default charset.
	 */
	protected void readFirmwareVersion() {
		getIO().readCharacteristic(MiBandUUID.CHARACTERISTIC_FW_VERSION_UUID, new BleCallback() {
			@Override
			public void onSuccess(Object data) {
				BluetoothGattCharacteristic characteristic = (BluetoothGattCharacteristic) data;
				broadcastFirmwareVersion(new String(characteristic.getValue()));
			}

			@Override
			public void onFail(int errorCode, String msg) {
			}
		});
	}

	/**
	 * md5 comes back null when the file could not be loaded, and the update then fails with a
	 * toast. An MD5 that is not in the known-firmware table falls back to the label "default
	 * firmware" and a CRC16 computed over the file's own bytes.
	 */
	@Override
	public void startFirmwareUpdate(String filePath) {
		if (!firmwareUpdateInProgress)
		{
			final FirmwareHelpers firmwareHelpers = new FirmwareHelpers();
			final Firmware firmware = new Firmware();
			String md5 = firmware.setFirmwareFile(filePath);
			FirmwareHelpers.getCRC16(firmware.getFwFileData());
			boolean fwChecked = false;
			if (md5 != null) {
				Object[] fwInfo = firmwareHelpers.getFirmwareInfo(md5);
				if (fwInfo == null)
					fwInfo = new Object[]{"default firmware", FirmwareHelpers.getCRC16(firmware.getFwFileData())};
				if (fwInfo != null) {
					firmware.setFirmwareVersion((String) fwInfo[0]);
					firmware.setCrc16((Integer) fwInfo[1]);
					fwChecked = true;
				}
			}
			if (fwChecked) {
				// Notification id 0 is reused by every callback, so each state replaces the
				// previous notification instead of adding a new one.
				final NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
				final NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context);

				// Running state is set on start and cleared on both end and failure, which lets a
				// later call start another update.
				FirmwareUpdateStatusCallback firmwareUpdateStatusCallback = new FirmwareUpdateStatusCallback() {
					@Override
					public void onFirmwareUpdateStart() {
						firmwareUpdateInProgress = true;
						firmwareUpdateProgress = 0;

						EventBus.getDefault().post(new FirmwareUpdateStateChangeEvent(FirmwareUpdateStateChangeEvent.IN_PROGRESS));

						mBuilder.setContentTitle(context.getString(R.string.firmware_update_in_progress))
								.setContentText(context.getString(R.string.firmware_update_new_version_will_be) + " " + firmware.getFirmwareVersion())
								.setSmallIcon(R.drawable.ic_notification_icon);
						mNotifyManager.notify(0, mBuilder.build());
					}

					@Override
					public void onFirmwareUpdateEnd() {
						firmwareUpdateInProgress = false;

						EventBus.getDefault().post(new FirmwareUpdateStateChangeEvent(FirmwareUpdateStateChangeEvent.DONE));

						mBuilder.setContentTitle(context.getString(R.string.firmware_update_done))
								.setContentText(context.getString(R.string.firmware_update_new_version_is) + " " + firmware.getFirmwareVersion());
						mNotifyManager.notify(0, mBuilder.build());
					}

					@Override
					public void onFirmwareUpdateFail() {
						firmwareUpdateInProgress = false;

						EventBus.getDefault().post(new FirmwareUpdateStateChangeEvent(FirmwareUpdateStateChangeEvent.FAIL));

						mBuilder.setContentTitle("Firmware update filed!").setContentText("Try again.");
						mNotifyManager.notify(0, mBuilder.build());
					}

					@Override
					public void onProgressChange(int progress) {
						// The progress value is stored for getFirmwareUpdateProgress and also
						// posted as the event's state value.
						firmwareUpdateProgress = progress;
						EventBus.getDefault().post(new FirmwareUpdateStateChangeEvent(progress));
					}
				};

                // Matching is case-insensitive on the name prefix; any other name uses the generic
                // updater. The updater object is not kept, so the callback is the only link back
                // to this class.
                if(this.getMiBandDevice().getName().toLowerCase().startsWith("mi smart band 4") ) {
					new FirmwareUpdateMiBand4(this.getIO(), firmware, firmwareUpdateStatusCallback);
				} else {
					new FirmwareUpdate(this.getIO(), firmware, firmwareUpdateStatusCallback);
				}
			} else {
				EventBus.getDefault().post(new FirmwareUpdateStateChangeEvent(FirmwareUpdateStateChangeEvent.FAIL));

				Toast.makeText(context, context.getString(R.string.firmware_update_firmware_not_valid), Toast.LENGTH_LONG).show();
			}
		}
		else {
			// A second request while an update is running only shows a toast; the running update
			// is left untouched.
			Toast.makeText(context, context.getString(R.string.firmware_update_pending), Toast.LENGTH_LONG).show();

		}
	}

	@Override
	public void startWatchfaceUpload(String path) {

	}

	/**
	 * Clears the flag first so readings that arrive before the stop command takes effect are no
	 * longer buffered. Then it posts the result, empties the buffer and stops the scan.
	 */
	private void endSingleHeartRateScan(int heartRate) {
		Log.d(TAG, "End SHR");
		this.singleScanActive = false;
		this.broadcastSingleHeartRate(heartRate);
		this.heartRateBufferList.clear();
		this.stopHeartRateScan();
	}

	/**
	 * Strictly greater than seven, so the scan ends once the eighth reading is added.
	 */
	private boolean shouldFinishSingleMeasurement() {
		return this.heartRateBufferList.size() > 7;
	}

	/**
	 * Only values from 0 to 249 are posted; anything outside that range is dropped without notice.
	 */
	private void broadcastSingleHeartRate(int heartRate) {
		if (heartRate >= 0 && heartRate < 250) {
			EventBus.getDefault().post(new SingleHeartRateMeasuredEvent(heartRate));
		}
	}

	private void broadcastHeartRate(int heartRate) {
		if (heartRate >= 0 && heartRate < 250) {
			EventBus.getDefault().post(new HeartRateMeasuredEvent(heartRate));
		}
	}

	/**
	 * Negative counts are dropped; zero is still posted.
	 */
	private void broadcastSteps(int steps) {
		if (steps >= 0) {
			EventBus.getDefault().post(new StepsMeasuredEvent(steps));
		}
	}

	/**
	 * The application singleton is updated before the event is posted, so subscribers that read
	 * the singleton see the new level.
	 */
	private void broadcastBatteryLevel(int level, int statusCode) {
		MIMHRApplication.getInstance().setBatteryLevel(level);
		EventBus.getDefault().post(new BandBatteryLevel(level, statusCode));
	}

	/**
	 * Same order as the battery case: the singleton is updated first, then the event is posted.
	 */
	protected void broadcastFirmwareVersion(String firmwareVersion) {
		MIMHRApplication.getInstance().setFirmwareVersion(firmwareVersion);
		EventBus.getDefault().post(new BandFirmwareVersion(firmwareVersion));
	}

	protected void enableRealtimeStepsNotify() {
		getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_CONTROL_POINT_UUID, Protocol.ENABLE_REALTIME_STEPS_NOTIFY, null);
	}

	protected void disableRealtimeStepsNotify() {
		getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_CONTROL_POINT_UUID, Protocol.DISABLE_REALTIME_STEPS_NOTIFY, null);
	}

	/**
	 * Sends every stored alarm to the band again, using the subclass's setAlarmInBand.
	 */
	protected void setAlarmsAfterConnection() {
		setAlarms(MiBandAlarmsManager.getAllAlarms());
	}

	protected PreferencesHelper getPreferences() {
		return MIMHRApplication.getInstance().getPreferences();
	}

	/**
	 * Vibrates when the flag is absent or true, then stores false on every call, so only the first
	 * run after the flag is cleared vibrates.
	 */
	protected void checkFirstRun() {
		if (getPreferences().getBoolean("first_run", true)) {
			VibrationHelper.sendDefaultVibrationToBand(context);
		}

		getPreferences().put("first_run", false);
	}

	/**
	 * The current local time is encoded with seconds precision and written without a completion
	 * callback.
	 */
	protected void setCurrentTime() {
		GregorianCalendar cal = Utils.createCalendar();
		byte[] date = Utils.getTimeBytes(cal, TimeUnit.SECONDS);
		getIO().writeCharacteristic(MiBandUUID.CHARACTERISTIC_CURRENT_TIME, date, null);
	}

}
