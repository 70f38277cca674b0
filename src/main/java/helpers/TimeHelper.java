package helpers;

import android.content.Context;
import android.view.View;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.Locale;

import ui.view_elements.settings_elements.SettingsElement;

/**
 * Date labels and the bounds of the day, week and month ranges used by the stats screens. Ranges
 * run from the first millisecond of their first day to the last millisecond of their last day.
 */
public class TimeHelper {

    public static String getReadeableDate(long timeInMillis) {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm", Locale.getDefault()).format(new Date(timeInMillis));
    }

    public static String getReadeableTime(long timeInMillis) {
        return new SimpleDateFormat("HH:mm:ss", Locale.getDefault()).format(new Date(timeInMillis));
    }

    /**
     * Calendar counts Sunday = 1 .. Saturday = 7; the result counts Monday = 1 .. Sunday = 7.
     */
    public static int translateDayOfWeek(int calendarDay) {
        return (calendarDay + 5) % 7 + 1;
    }

    public static Date getBegginingOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        startOfDay(calendar);
        return calendar.getTime();
    }

    public static Date getEndOf(Date date) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(date);
        startOfDay(calendar);
        calendar.add(Calendar.DAY_OF_YEAR, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * The current week begins on the locale's first day of the week.
     */
    public static Date getStartOfWeek() {
        Calendar calendar = Calendar.getInstance();
        startOfDay(calendar);
        calendar.set(Calendar.DAY_OF_WEEK, calendar.getFirstDayOfWeek());
        return calendar.getTime();
    }

    public static Date getEndOfWeek() {
        Calendar calendar = Calendar.getInstance();
        calendar.setTime(getStartOfWeek());
        calendar.add(Calendar.WEEK_OF_YEAR, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    public static Date getStartOfMonth() {
        Calendar calendar = Calendar.getInstance();
        startOfDay(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        return calendar.getTime();
    }

    public static Date getEndOfMonth() {
        return getEndOfMonth(System.currentTimeMillis());
    }

    /**
     * Last millisecond of the month that holds the given time.
     */
    public static Date getEndOfMonth(long timeInMillis) {
        Calendar calendar = Calendar.getInstance();
        calendar.setTimeInMillis(timeInMillis);
        startOfDay(calendar);
        calendar.set(Calendar.DAY_OF_MONTH, 1);
        calendar.add(Calendar.MONTH, 1);
        calendar.add(Calendar.MILLISECOND, -1);
        return calendar.getTime();
    }

    /**
     * The same label a settings row shows for an interval, e.g. 90 gives "1 h 30 min".
     */
    public static String timeInMinutesToText(Context context, int minutes) {
        // SettingsElement builds this text; a row without a view lends its method here.
        return new SettingsElement(context, null) {
            @Override
            public void setup(View containerView) {
            }

            String text(int time) {
                return timeInMinutesToText(time);
            }
        }.text(minutes);
    }

    private static void startOfDay(Calendar calendar) {
        calendar.set(Calendar.HOUR_OF_DAY, 0);
        calendar.set(Calendar.MINUTE, 0);
        calendar.set(Calendar.SECOND, 0);
        calendar.set(Calendar.MILLISECOND, 0);
    }
}
