/*
 * Chooses a band class on first use and forwards each band call to it through one MiBandInterface.
 * The choice rests on whether the connected GATT exposes the Mi Band 2 auth characteristic and on
 * the device name. The chosen object is cached in currentMiBand until disconnect clears it, and
 * the next call then chooses again.
 */
package miband;

import android.content.Context;
import android.support.v4.content.LocalBroadcastManager;

import ble.MiBandDevice;

import database.MiBandAlarm;

import java.util.List;

import miband.api.MiBand;
import miband.api.MiBand2;
import miband.api.MiBand4;
import miband.api.MiBandInterface;
import miband.api.MiBandUUID;
import miband.api.bleIO.BleCallback;
import miband.api.bleIO.MiBandBleIO;
import miband.events.FirmwareUpdateStateChangeEvent;

//class used to choose current MiBand and delegate all methods.
//there is no difference when you try to communicate with MiBand, MiBand2 or MiBand4
public class MiBandBridge implements MiBandInterface {

    private final MiBandBleIO miBandBleIO;
    private final Context context;
    private BaseMiBand currentMiBand;

    public MiBandBridge(Context context, MiBandBleIO miBandBleIO) {
        this.miBandBleIO = miBandBleIO;
        this.context = context;
    }

    public MiBandBleIO getIO() {
        return miBandBleIO;
    }

    public void startHeartRateScan() {
        getCurrentMiBand().startHeartRateScan();
    }

    public void continueHeartRateScan() {
        getCurrentMiBand().continueHeartRateScan();
    }

    public void stopHeartRateScan() {
        getCurrentMiBand().stopHeartRateScan();
    }

    public void doInitialSetup(BleCallback callback) {
        getCurrentMiBand().doInitialSetup(callback);
    }

    public void startVibration(byte[] protocol) {
        getCurrentMiBand().startVibration(protocol);
    }

    public void disconnect() {
        // Delegates first, then drops the cached band so a later connection, possibly to another
        // model, is detected afresh.
        getCurrentMiBand().disconnect();
        this.currentMiBand = null;
    }

    @Override
    public void startFirmwareUpdate(String filePath) {
        getCurrentMiBand().startFirmwareUpdate(filePath);
    }

    @Override
    public int getFirmwareUpdateProgress() {
        // Progress is read from the band only when the auth characteristic is present; otherwise
        // FirmwareUpdateStateChangeEvent.NO is returned without creating a band object.
        return isMiBand2() ? getCurrentMiBand().getFirmwareUpdateProgress() : FirmwareUpdateStateChangeEvent.NO;
    }

    private MiBandInterface getCurrentMiBand() {
        if (currentMiBand == null) {
            // MiBand2 is created first because isMiBand4() reads the name from the cached band's
            // device; with no cached band it always returns false. A Mi Band 4 replaces it, which
            // then stops taking alerts, or each alert would reach the band twice.
            if (isMiBand2()) {
                currentMiBand = new MiBand2(context, miBandBleIO);
                if (isMiBand4()) {
                    LocalBroadcastManager.getInstance(context).unregisterReceiver(currentMiBand.alertReceiver);
                    currentMiBand = new MiBand4(context, miBandBleIO);
                }
            } else {
                // Without the auth characteristic the MiBand class is used, which includes the
                // case where no band is connected and isMiBand2 returns false.
                currentMiBand = new MiBand(context, miBandBleIO);
            }
        }
        return currentMiBand;
    }

    public boolean isMiBand2() {
        boolean result = false;
        try {
            // A present auth characteristic selects the Mi Band 2 path, and a Mi Band 4 is only
            // chosen after this check passes.
            if (getIO().getCharacteristic(MiBandUUID.CHARACTERISTIC_MIBAND2_AUTH) != null) {
                result = true;
            }
        } catch (NullPointerException e) {
            //band is not connected, so it is not reported as mi band 2
        }
        return result;
    }

    public boolean isMiBand4() {
        // Reads the cached band rather than creating one, so it returns false until
        // getCurrentMiBand has stored a band; the name match ignores case.
        if (currentMiBand != null && currentMiBand.getMiBandDevice() != null) {
            String name = currentMiBand.getMiBandDevice().getName();
            if (name != null) {
                return name.toLowerCase().startsWith("mi smart band 4");
            }
        }

        return false;
    }

    @Override
    public String getVersion() {
        return getCurrentMiBand().getVersion();
    }

    @Override
    public MiBandDevice getMiBandDevice() {
        return getCurrentMiBand().getMiBandDevice();
    }

    @Override
    public void scanSingleHeartRate() {
        getCurrentMiBand().scanSingleHeartRate();
    }

    @Override
    public void setAlarms(List<MiBandAlarm> alarms) {
        getCurrentMiBand().setAlarms(alarms);
    }

    @Override
    public void syncActivity() {
        getCurrentMiBand().syncActivity();
    }

    @Override
    public void changeLanguage(byte[] protocol) {
        getCurrentMiBand().changeLanguage(protocol);
    }

    @Override
    public void startWatchfaceUpload(String pathName) {
        getCurrentMiBand().startWatchfaceUpload(pathName);
    }
}
