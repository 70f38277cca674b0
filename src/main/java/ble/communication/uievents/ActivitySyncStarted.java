/*
 * Marker event with no payload, signalling that an activity sync started.
 */
package ble.communication.uievents;

public class ActivitySyncStarted extends Event {



    public ActivitySyncStarted() {

    }




}
