/*
 * Single-method callback interface; implementers supply onClientReady, which takes no arguments
 * and returns nothing.
 */
package googlefit;

public interface GoogleFitReadyCallback {
    void onClientReady();
}
