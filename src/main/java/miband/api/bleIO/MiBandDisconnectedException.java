/*
 * Checked exception type whose only behavior is passing a message to Exception.
 */
package miband.api.bleIO;

public class MiBandDisconnectedException extends Exception {
    public MiBandDisconnectedException(String msg) {
        super(msg);
    }
}
