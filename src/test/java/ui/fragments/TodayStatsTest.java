/*
 * Checks the today cards against activity data held by the band fake, and checks the
 * pull-to-refresh sync. The test sets the last sync 20 minutes back, gives the band 40 one-minute
 * records, and lets StatsTest.measureAndOpenToday run the app. It then recomputes, from the stored
 * rows, the steps, calories and heart-rate figures the cards must show. pullDown drags the refresh
 * layout and draws frames until its spinner stops. The last fetch-start write sent to the band
 * must ask for data from the minute after the newest stored row.
 */
package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.os.SystemClock;
import android.support.v4.widget.SwipeRefreshLayout;
import android.view.MotionEvent;
import android.view.View;
import android.widget.TextView;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import database.HeartRateEntry;
import database.MiBandActivityData;

import helpers.TimeHelper;

import java.lang.reflect.Field;
import java.util.Arrays;
import java.util.Date;
import java.util.List;

import miband.Utils;
import miband.api.MiBandUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import standin.PhoneHost;
import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class TodayStatsTest {

    @Test
    public void todayShowsTheSyncedStepsAndCaloriesAndPullingSyncsOnFromTheLastMinute() throws Exception {
        AppRun run = new AppRun();
        // Rounds the current time down to a whole minute, for example 12:34:56.789 to
        // 12:34:00.000, so each record key below falls on a minute boundary.
        long minute = System.currentTimeMillis() / 60000 * 60000;
        // The app last synced 20 minutes ago; the band holds 40 minutes of 50 steps.
        MIMHRApplication.getInstance().getPreferences().put("last_sync_key", minute - 20 * 60000L);
        for (int i = 1; i <= 40; i++) {
            run.band.activity.put(minute - i * 60000L, new byte[]{1, 20, 50, 70});
        }
        MainActivity main = StatsTest.measureAndOpenToday(run);
        // The hourly alarm's first run fetched the minutes from the last sync on.
        List<MiBandActivityData> rows = MiBandActivityData.getByDates(0, Integer.MAX_VALUE);
        // The first stored row is the last sync point itself, in seconds, so only the 20 newest
        // minutes were fetched, not all 40.
        assertEquals((minute - 20 * 60000L) / 1000, rows.get(0).getTimestamp());
        // The minute after the newest stored row, in milliseconds; the next fetch must start here.
        long synced = rows.get(rows.size() - 1).getTimestamp() * 1000 + 60000;
        long dayStart = TimeHelper.getBegginingOf(new Date()).getTime();
        int steps = 0;
        for (int i = 1; i <= 20; i++) {
            // Only minutes after midnight count toward today. At 00:10, only i = 1 to 9 qualify,
            // giving 450 steps rather than 1000.
            steps += minute - i * 60000L > dayStart ? 50 : 0;
        }
        assertEquals(String.valueOf(steps), value(main, R.id.today_steps));
        // Calories are steps times 0.038828 kcal, cut to whole kcal.
        assertEquals((int) (steps * 0.038828) + " kcal", value(main, R.id.today_calories));
        long sum = 0;
        long min = Long.MAX_VALUE;
        long max = 0;
        List<HeartRateEntry> readings = HeartRateEntry.getAll();
        for (HeartRateEntry reading : readings) {
            sum += reading.heartRate;
            min = Math.min(min, reading.heartRate);
            max = Math.max(max, reading.heartRate);
        }
        // The mean uses long division, so readings of 70 and 73 show as 71 bpm.
        assertEquals(sum / readings.size() + " bpm", value(main, R.id.today_heart_rate));
        TextView minMax = main.findViewById(R.id.today_heart_rate).findViewById(R.id.subtitle);
        assertEquals("Min " + min + " bpm, max " + max + " bpm", minMax.getText().toString());

        // The refresh layout sits three parents above the steps card; changing the card nesting
        // changes this lookup.
        SwipeRefreshLayout refresh = (SwipeRefreshLayout) main.findViewById(R.id.today_steps).getParent().getParent().getParent();
        pullDown(refresh, run.host);
        byte[] start = null;
        for (byte[] write : run.band.written(MiBandUUID.MIBAND2.CHARACTERISTIC_FETCH_DATA_UUID)) {
            // Earlier fetches made by the hourly alarm are also in the list, so the last matching
            // write is the one the pull sent.
            start = write.length > 2 && write[0] == 1 ? write : start;
        }
        assertEquals(synced, Utils.fromTimeBytes(Arrays.copyOfRange(start, 2, start.length)).getTimeInMillis());
        assertFalse(refresh.isRefreshing());
        // No new minutes were added, so the refresh leaves the steps unchanged.
        assertEquals(String.valueOf(steps), value(main, R.id.today_steps));
    }

    private static String value(MainActivity main, int card) {
        return ((TextView) main.findViewById(card).findViewById(R.id.mainValue)).getText().toString();
    }

    /** The wearer pulls the list down; the frames drawn meanwhile end the spinner's animation. */
    private static void pullDown(View view, PhoneHost host) throws Exception {
        long now = SystemClock.uptimeMillis();
        float x = view.getWidth() / 2f;
        // All events share one timestamp. The finger moves from y 10 to 1000 in 100-pixel steps,
        // far enough to pass the layout's refresh trigger.
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, 10, 0));
        for (int y = 20; y <= 1000; y += 100) {
            view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_UP, x, 1000, 0));
        // The drawing time that animations read during draw has no public setter, so it is written
        // through the hidden attach-info fields.
        Field attachInfo = View.class.getDeclaredField("mAttachInfo");
        attachInfo.setAccessible(true);
        Object info = attachInfo.get(view);
        Field drawingTime = info.getClass().getDeclaredField("mDrawingTime");
        drawingTime.setAccessible(true);
        Canvas canvas = new Canvas(Bitmap.createBitmap(view.getWidth(), view.getHeight(), Bitmap.Config.ARGB_8888));
        // Thirty frames with 100 ms run between them give the spinner's animation three seconds of
        // clock.
        for (int frame = 0; frame < 30; frame++) {
            drawingTime.setLong(info, SystemClock.uptimeMillis());
            view.getRootView().draw(canvas);
            host.run(100);
        }
    }
}
