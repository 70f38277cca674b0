/*
 * Marker event with no payload, built by EventFactory for STATUS_SYNC_FINISHED.
 */
package ble.communication.uievents;

public class ActivitySyncFinished extends Event {

    public ActivitySyncFinished() {

    }


}
