/*
 * Event carrying a firmware version string set at construction.
 */
package miband.events;

public class BandFirmwareVersion {

    public String version = "";

    public BandFirmwareVersion(String version){
        this.version = version;
    }
}
