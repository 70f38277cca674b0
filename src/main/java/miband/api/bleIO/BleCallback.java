/*
 * Two-method contract for reporting success or failure of Bluetooth operations.
 */
package miband.api.bleIO;

public interface BleCallback {
    void onSuccess(Object object);
    void onFail(int error, String description);
}
