/*
 * Callback that hands a selected date to its listener.
 */
package ui.interfaces;

import java.util.Date;

public interface DateSelectedListener {
    void dateSelected(Date date);
}
