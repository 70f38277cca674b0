/*
 * Immutable event carrying one flag that tells whether cadence is enabled.
 */
package ui.events;

public class CadenceStatusChanged {
    private final boolean enabled;

    public CadenceStatusChanged(boolean enabled) {
        this.enabled = enabled;
    }

    public boolean isEnabled() {
        return enabled;
    }
}
