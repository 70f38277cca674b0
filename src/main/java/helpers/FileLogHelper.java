package helpers;

import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Locale;

/**
 * Appends timestamped lines to a text file chosen by the subclass.
 */
public abstract class FileLogHelper {

    protected abstract File getLogFile();

    /**
     * Writes "yyyy-MM-dd HH:mm:ss message" as one line; a failed write is printed and dropped.
     */
    public void log(String message) {
        String time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.getDefault()).format(new Date());
        try (FileWriter writer = new FileWriter(getLogFile(), true)) {
            writer.append(time).append(' ').append(message).append('\n');
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}
