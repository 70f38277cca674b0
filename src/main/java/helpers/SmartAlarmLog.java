/*
 * Writes messages to a file in the public Downloads directory only while the "smart_alarm_log"
 * preference is on. A single instance is created lazily in getInstance, and the base class does
 * the writing through the file that getLogFile supplies.
 */
package helpers;

import android.os.Environment;

import com.elmebex.mimhr.MIMHRApplication;

import java.io.File;

public class SmartAlarmLog extends FileLogHelper {
    private static SmartAlarmLog instance;

    private SmartAlarmLog() {}

    public static SmartAlarmLog getInstance() {
        if (instance == null) {
            instance = new SmartAlarmLog();
        }

        return instance;
    }

    @Override
    public void log(String message) {
        // The preference is read on every call, so toggling it takes effect for the next message
        // without recreating the logger.
        if (isEnabled()) {
            super.log(message);
        }
    }

    @Override
    protected File getLogFile() {
        File path = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS);
        return new File(path, "smart_alarm_log.txt");
    }

    public boolean isEnabled() {
        // Defaults to false, so nothing is logged until enable(true) stores the flag.
        return MIMHRApplication.getInstance().getPreferences().getBoolean("smart_alarm_log", false);
    }

    public boolean enable(Boolean enable) {
        // Returns whatever the preferences' put returns; a null argument throws when it is
        // unboxed.
        return MIMHRApplication.getInstance().getPreferences().put("smart_alarm_log", enable.booleanValue());
    }
}
