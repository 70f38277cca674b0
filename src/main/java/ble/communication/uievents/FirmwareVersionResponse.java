/*
 * Event holding a firmware version string; the constructor overwrites the empty default, even with
 * null.
 */
package ble.communication.uievents;

public class FirmwareVersionResponse extends Event {

    public String version = "";

    public FirmwareVersionResponse(String version) {
        super();
        this.version = version;
    }



}
