/*
 * Exports a session's heart-rate entries to the public Downloads directory, either as CSV lines or
 * as a TCX XML document with summary totals. Filenames come from the session start time in UTC.
 * saveToFile picks the first unused name by adding a numeric suffix, and it returns the written
 * path or null.
 */
package database;

import android.Manifest;
import android.annotation.SuppressLint;
import android.app.Activity;
import android.content.Context;
import android.content.pm.PackageManager;
import android.os.Environment;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

public class ExportData {
    /**
     * Must be an Activity whenever the storage permission is missing, because saveToFile casts it
     * for the permission request.
     */
    private Context context;

    public ExportData(Context context) {
        this.context = context;
    }

    public String exportSessionToCSV(SessionEntry sessionEntry) {
        return exportSessionToCSV(sessionEntry.items(), "" + getFilename(sessionEntry.start));
    }

    /**
     * Each line is the formatted time, a comma and the bpm value; there is no header row, and an
     * empty list writes an empty file.
     */
    public String exportSessionToCSV(List<HeartRateEntry> results, String fileName) {
        StringBuilder sb = new StringBuilder();

        for (HeartRateEntry entry: results) {
            String timestamp = formatDate(entry.timestamp);
            sb.append(timestamp)
                    .append(",")
                    .append(entry.heartRate)
                    .append("\n");
        }

        String output = sb.toString();

        return saveToFile(fileName, ".csv", output);
    }

    /**
     * Elements are appended in order: header, Id, Lap, summary totals, the Track opening tag, the
     * trackpoints, then the closing tags. The summary must come before the points because the
     * points are built separately and appended afterwards.
     */
    public String exportSessionToTCX(List<HeartRateEntry> results, String fileName, String startDate, float avgHR, long duration) {
        // TCX file for garmin.
        // This format specifically asks for these more root specific tags.

        String begin = "<?xml version=\"1.0\" encoding=\"UTF-8\"?>\n" +
                "<TrainingCenterDatabase\n" +
                "xsi:schemaLocation=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2 http://www.garmin.com/xmlschemas/TrainingCenterDatabasev2.xsd\"\n" +
                "xmlns:ns5=\"http://www.garmin.com/xmlschemas/ActivityGoals/v1\"\n" +
                "xmlns:ns3=\"http://www.garmin.com/xmlschemas/ActivityExtension/v2\"\n" +
                "xmlns:ns2=\"http://www.garmin.com/xmlschemas/UserProfile/v2\"\n" +
                "xmlns=\"http://www.garmin.com/xmlschemas/TrainingCenterDatabase/v2\"\n" +
                "xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\" xmlns:ns4=\"http://www.garmin.com/xmlschemas/ProfileExtension/v1\">\n" +
                "<Activities>\n" +
                "<Activity Sport=\"Other\">\n";

        String end = "</Track>\n" +
                "</Lap>\n" +
                "</Activity>\n" +
                "</Activities>\n" +
                "</TrainingCenterDatabase>\n";


        StringBuilder finalTCX = new StringBuilder();
        finalTCX.append(begin);
        // The same startDate string serves as both the activity Id and the lap StartTime.
        finalTCX.append("<Id>" + startDate + "</Id>\n");

        finalTCX.append("<Lap StartTime=\"" + startDate + "\">\n");


        StringBuilder points = new StringBuilder();
        // Starts at 0, so an empty list reports a maximum of 0.
        long maxHr = 0;

        for (HeartRateEntry entry: results) {
            points.append("<Trackpoint>\n")
                    .append("<Time>").append(formatDate(entry.timestamp)).append("</Time>\n");
            points.append("<HeartRateBpm>\n")
                    .append("<Value>").append(entry.heartRate).append("</Value>\n")
                    .append("</HeartRateBpm>\n")
                    .append("</Trackpoint>\n");

            if (entry.heartRate > maxHr) maxHr = entry.heartRate;
        }
        String optionalTags = "<TotalTimeSeconds>" + duration + "</TotalTimeSeconds>\n" +
                "<AverageHeartRateBpm>\n" +
                "<Value>" + (int) avgHR +"</Value>\n" +
                "</AverageHeartRateBpm>\n" +
                "<MaximumHeartRateBpm>\n" +
                "<Value>" + maxHr +"</Value>\n" +
                "</MaximumHeartRateBpm>\n" +
                "<Track>\n";

        finalTCX.append(optionalTags);
        finalTCX.append(points);
        finalTCX.append(end);

        String output = finalTCX.toString();

        return saveToFile(fileName, ".tcx", output);
    }

    public String exportSessionToTCX(SessionEntry sessionEntry) {
        // The millisecond difference becomes whole seconds by integer division; for example, 90500
        // ms gives 90.
        long duration =  (sessionEntry.end - sessionEntry.start) / 1000;
        int avgHR = sessionEntry.getAverageHeartRate();
        return exportSessionToTCX(sessionEntry.items(), "" + getFilename(sessionEntry.start), formatDate(sessionEntry.start), avgHR, duration);
    }

    @SuppressLint("SimpleDateFormat")
    public String formatDate(long timestamp) {
        // format the date in UTC with the zone offset appended ("Z", RFC 3339)
        Calendar calendarTemp = Calendar.getInstance(TimeZone.getDefault());
        calendarTemp.setTimeInMillis(timestamp);
        calendarTemp.setTimeZone(TimeZone.getTimeZone("UTC"));

        DateFormat format3339 = new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ssXXX");
        format3339.setTimeZone(TimeZone.getTimeZone("UTC"));
        return format3339.format(calendarTemp.getTime());
    }

    /**
     * Builds day-month-year-hour-minute-second in UTC without zero padding, so 9:04:07 appears as
     * 9-4-7. The month is the short name in the default locale.
     */
    public String getFilename(Long timestamp) {
        Calendar calendarTemp = Calendar.getInstance(TimeZone.getDefault());
        calendarTemp.setTimeInMillis(timestamp);
        calendarTemp.setTimeZone(TimeZone.getTimeZone("UTC"));

        Integer day = calendarTemp.get(Calendar.DAY_OF_MONTH);
        String month = calendarTemp.getDisplayName(Calendar.MONTH, Calendar.SHORT, Locale.getDefault());
        Integer year = calendarTemp.get(Calendar.YEAR);
        Integer hour = calendarTemp.get(Calendar.HOUR_OF_DAY);
        Integer minute = calendarTemp.get(Calendar.MINUTE);
        Integer second = calendarTemp.get(Calendar.SECOND);

        String filename = day + "-" + month + "-" + year + "-" + hour + "-" + minute + "-" + second;
        return filename;
    }

    private String saveToFile(String fileName, String extension, String output) {
        // requestPermissions does not wait for the user's answer, so the write below is attempted
        // at once whether or not permission is granted.
        if (ContextCompat.checkSelfPermission(this.context,
                Manifest.permission.WRITE_EXTERNAL_STORAGE)
                == PackageManager.PERMISSION_DENIED) {
            ActivityCompat.requestPermissions((Activity) context,
                    new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                    0);
        }

        if (isExternalStorageWritable()) {
            File file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName + extension);

            // Tries name.ext, then name(1).ext, name(2).ext and so on until a path does not exist.
            int fileIndex = 1;
            while (file.exists()) {
                file = new File(Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS), fileName + "(" + fileIndex + ")" + extension);
                fileIndex++;
            }

            // The loop above guarantees this holds, so the write always runs once storage is
            // mounted.
            if (!file.exists()) {
                try {
                    file.createNewFile();
                    BufferedWriter outputStream  = new BufferedWriter(new FileWriter(file));
                    try {
                        outputStream.write(output);
                    } finally {
                        outputStream.close();
                    }
                    // Returns the full path on success. An IOException, or storage that is not
                    // mounted, falls through to null.
                    return file.getPath();
                } catch (IOException e) {
                    // write failed, return null below
                }
            }
        }

        return null;
    }

    private boolean isExternalStorageWritable() {
        String state = Environment.getExternalStorageState();
        // Only the fully mounted state counts as writable; read-only mounts return false.
        return Environment.MEDIA_MOUNTED.equals(state);
    }

}
