package miband.events;

/**
 * Requests a firmware update from the file at the given path.
 */
public class StartFirmwareUpdateEvent {
    /**
     * The path is stored as given; nothing checks that the file exists.
     */
    private String filePath;

    public StartFirmwareUpdateEvent(String filePath) {
        this.filePath = filePath;
    }

    public String getFilePath() {
        return filePath;
    }
}
