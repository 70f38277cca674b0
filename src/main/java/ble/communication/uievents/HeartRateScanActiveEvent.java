/*
 * Immutable event telling whether a heart rate scan is active; EventFactory supplies false when
 * the flag is missing.
 */
package ble.communication.uievents;

public class HeartRateScanActiveEvent extends Event {
    private final boolean isActive;

    public HeartRateScanActiveEvent(boolean isActive) {
        this.isActive = isActive;
    }

    public boolean isActive() {
        return isActive;
    }
}
