package miband.events;

import ble.communication.uievents.Event;

/**
 * Class for message about update progress
 */
public class FirmwareUpdateStateChangeEvent extends Event {
    /**
     * Negative codes mark in-progress or none; 101 and 102 mark done and failure.
     */
    public static final int IN_PROGRESS = -1; //Firmware update is in progress
    public static final int NO = -2;
    public static final int DONE = 101;
    public static final int FAIL = 102;
    /**
     * Defaults to 0, which matches none of the named constants.
     */
    public int state = 0;

    public FirmwareUpdateStateChangeEvent(int updateStatus) {
        this.state = updateStatus;
    }

}
