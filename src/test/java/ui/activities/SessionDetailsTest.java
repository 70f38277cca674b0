/*
 * Drives the app through one recorded measurement into a session's detail screen. It checks that
 * the reading list and the chart match the stored readings, and that the heart-rate checkbox
 * controls only the bars. It then checks that the CSV and TCX exports are written to the downloads
 * directory. Write permission and a mounted storage state are set first because both exports write
 * there. The CSV file is then shared through the snackbar action, and the chooser it starts must
 * carry the file's URI.
 */
package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Intent;
import android.net.Uri;
import android.os.Environment;
import android.os.Looper;
import android.support.v7.widget.RecyclerView;
import android.widget.CheckBox;
import android.widget.ListView;

import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;
import com.github.mikephil.charting.charts.CombinedChart;

import database.ExportData;
import database.HeartRateEntry;
import database.SessionEntry;

import java.io.File;
import java.nio.file.Files;
import java.time.Instant;
import java.util.ArrayList;
import java.util.List;
import java.util.TimeZone;
import java.util.concurrent.TimeUnit;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowPausedAsyncTask;

import testsupport.AppRun;
import ui.fragments.StatsTest;

@RunWith(RobolectricTestRunner.class)
public class SessionDetailsTest {

    @Test
    public void aSessionShowsItsReadingsAndExportsThemToShare() throws Exception {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);
        AppRun run = new AppRun();
        MainActivity main = StatsTest.measureAndOpenHeartRateStats(run);
        // The day before is asked for; its rows are loaded, but not yet shown, when the row on show
        // is tapped. The load is held until the main looper is done, and then run at once.
        List<Runnable> loads = new ArrayList<>();
        // While the override is on, each queued background task is added to the list instead of
        // running, so the stats list still holds the current day's row when its first row is
        // tapped.
        ShadowPausedAsyncTask.overrideExecutor(loads::add);
        main.findViewById(R.id.prev_data_range).performClick();
        shadowOf(Looper.getMainLooper()).idleFor(100, TimeUnit.MILLISECONDS);
        // The override is cleared before the captured loads run, so any task they queue goes
        // through the normal executor.
        ShadowPausedAsyncTask.overrideExecutor(null);
        loads.forEach(Runnable::run);
        ((RecyclerView) main.findViewById(R.id.stats_list_view)).findViewHolderForAdapterPosition(0).itemView.performClick();
        // Lets the app's queued work run before the current activity is read as the details
        // screen.
        run.host.run(1000);

        SessionDetailsActivity details = (SessionDetailsActivity) run.host.currentActivity();
        // The first stored session is the one just measured; its readings are the expected values
        // for both the list and the chart.
        List<HeartRateEntry> readings = SessionEntry.getAll().get(0).items();
        assertEquals(readings.size(), ((ListView) details.findViewById(R.id.session_heart_rate_list)).getCount());
        CombinedChart chart = details.findViewById(R.id.heart_rate_chart);
        // The first bar equals the first reading's rate exactly (delta 0), so the bars follow the
        // order of the readings.
        assertEquals(readings.get(0).heartRate, chart.getBarData().getDataSets().get(0).getEntries().get(0).getVal(), 0);
        ((CheckBox) details.findViewById(R.id.heart_rate_checkbox)).setChecked(false);
        // Unchecking the box empties the first bar data set, yet the first line data set still has
        // one entry per reading, so the box hides only the heart-rate bars.
        assertEquals(0, chart.getBarData().getDataSets().get(0).getEntries().size());
        assertEquals(readings.size(), chart.getLineData().getDataSets().get(0).getEntries().size());

        // On a phone set to another zone, the times are still written in UTC, as RFC 3339 has them.
        TimeZone zone = TimeZone.getDefault();
        TimeZone.setDefault(TimeZone.getTimeZone("Europe/Berlin"));
        shadowOf(details).clickMenuItem(R.id.export_to_csv);
        // The zone is restored right after the click, so only what the export reads during the
        // click sees the other zone, and later tests do not inherit it.
        TimeZone.setDefault(zone);
        run.host.run(500);
        File[] files = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS).listFiles();
        // Exactly one file in downloads means the CSV export wrote a single file; the TCX lookup
        // below reuses its name.
        assertEquals(1, files.length);
        List<String> lines = Files.readAllLines(files[0].toPath());
        assertEquals(readings.size(), lines.size());
        // Each CSV line is the reading's time as an ISO-8601 instant in whole seconds, a comma,
        // then the rate; for example, a timestamp of 1500000000123 ms becomes 1500000000 seconds,
        // so the milliseconds are dropped.
        assertEquals(Instant.ofEpochSecond(readings.get(0).timestamp / 1000) + "," + readings.get(0).heartRate, lines.get(0));
        // The snackbar shown after the export has an action that starts a share chooser, which
        // wraps the share intent in EXTRA_INTENT.
        details.getWindow().getDecorView().findViewById(android.support.design.R.id.snackbar_action).performClick();
        Intent share = shadowOf(details).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Uri.fromFile(files[0]), share.getParcelableExtra(Intent.EXTRA_STREAM));

        shadowOf(details).clickMenuItem(R.id.export_to_tcx);
        run.host.run(500);
        // The session's TCX file, beside the CSV, starts at the session's start.
        File tcx = new File(files[0].getParent(), files[0].getName().replace(".csv", ".tcx"));
        // The expected start comes from the app's own date formatter, so this check does not fix
        // the TCX date format itself.
        String start = new ExportData(details).formatDate(SessionEntry.getAll().get(0).start);
        assertTrue(new String(Files.readAllBytes(tcx.toPath())).contains("<Id>" + start + "</Id>"));
    }
}
