/*
 * Serializable wrapper that lets a list of found bands travel as one intent extra; the list is
 * stored and returned as given.
 */
package ble;

import java.io.Serializable;
import java.util.List;

public class MiBandScanResults implements Serializable {

    private final List<MiBandDevice> miBandDevices;

    public MiBandScanResults(List<MiBandDevice> miBandDevices) {
        this.miBandDevices = miBandDevices;
    }

    public List<MiBandDevice> getMiBandDevices() {
        return this.miBandDevices;
    }
}
