/*
 * Shows heart-rate sessions as a bar chart and a list, opens a session's details on click, and
 * exports readings to a file. Loading works as for the other stats screens: getDataFromDatabase
 * gives sessions for a window, and dataLoaded hands them to a background GroupDataTask that groups
 * them and draws on the main thread. For export, a menu choice stores the format in typeToExport
 * and shows a bottom sheet. When a range is picked there, dateSelected sends it by fragment tag to
 * exportSelectedData. That method loads the sessions for the range, flattens their readings and
 * writes CSV or TCX, then offers a share action if the file was saved.
 */
package ui.fragments;

import activeandroid.Model;
import activeandroid.query.Select;

import adapters.HeartRateStatsAdapter;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.StrictMode;
import android.support.annotation.Nullable;
import android.support.design.widget.Snackbar;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.elmebex.mimhr.R;

import database.ExportData;
import database.HeartRateEntry;
import database.SessionEntry;
import database.calculations.DataRange;

import java.lang.reflect.Method;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import ui.activities.SessionDetailsActivity;
import ui.charts.BarChartDrawer;
import ui.charts.ChartEntry;
import ui.charts.GroupableChartEntry;
import ui.charts.HeartRateChartDrawer;

public class StatsHeartRateFragment extends BaseStatsFragment<SessionEntry, HeartRateStatsAdapter.ViewHolder> {
    private BarChart statsChart;
    private HeartRateStatsAdapter adapter;
    private BarChartDrawer chartDrawer;
    /**
     * Made once in onCreateView and shown under the tag "export"; dateSelected uses that tag to
     * tell an export range apart from an ordinary range change.
     */
    private StatsOptionsFragment bottomSheetExportFragment;
    /**
     * Set by exportDataBtnClicked before the sheet is shown and read later in exportDataSet, so
     * the format picked last is the one written.
     */
    private String typeToExport;
    private GroupDataTask task;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        chartDrawer = new HeartRateChartDrawer(getActivity());

        View view = inflater.inflate(R.layout.base_stats_fragment, container, false);
        statsChart = (BarChart) view.findViewById(R.id.stats_chart);
        initViews(view);

        refresh();
        bottomSheetExportFragment = new StatsOptionsFragment();
        bottomSheetExportFragment.setTitle(getString(R.string.select_data_range_to_export));
        return view;
    }

    @Override
    public void onDetach() {
        super.onDetach();
        getMainActivity().setHomeAsBackArrow(false);
        if (task != null) {
            task.cancel(true);
        }
    }

    HeartRateStatsAdapter getAdapter() {
        if (adapter == null) {
            adapter = new HeartRateStatsAdapter(this, getContext());
        }
        return adapter;
    }

    @Override
    public void modelClicked(SessionEntry item) {
        // A session with no readings does nothing when clicked. Otherwise its id goes to the
        // details screen as a String extra under "session_id".
        if (item.items().size() != 0) {
            Intent i = new Intent(getActivity(), SessionDetailsActivity.class);
            i.putExtra("session_id", String.valueOf(item.getId()));
            startActivity(i);
        }
    }

    @Override
    public void modelDeleted(SessionEntry item) {
        // Removes the session together with its heart-rate readings, then reloads the chart and
        // list.
        item.deleteWithHeartRate();
        refresh();
    }

    View getChartView() {
        return statsChart;
    }

    /**
     * Unlike the calories screen, start and end are compared with the start column as given, with
     * no division. Both bounds are exclusive and the newest sessions come first.
     */
    List<SessionEntry> getDataFromDatabase(long start, long end) {
        return new Select()
                .from(getModelClass())
                .where("start > ?" +
                        " and start < ?", start, end)
                .orderBy("start DESC")
                .execute();
    }

    void dataLoaded(List<SessionEntry> data) {
        // An earlier task still running is cancelled, as onDetach cancels only the latest.
        if (task != null) {
            task.cancel(true);
        }
        task = new GroupDataTask(this);
        task.execute(data);
    }

    Class<? extends Model> getModelClass() {
        return SessionEntry.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.heart_rate);
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.heart_rate_stats_menu, menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Returns true for the two export items; any other item is left to the superclass.
        boolean handled = true;
        if (item.getItemId() == R.id.export_to_csv_i) {
            exportDataBtnClicked("CSV");
        } else if (item.getItemId() == R.id.export_to_tcx_i) {
            exportDataBtnClicked("TCX");
        } else {
            handled = super.onOptionsItemSelected(item);
        }
        return handled;
    }

    @Override
    public void dateSelected(StatsOptionsFragment fragment, DataRange date) {
        // A range picked on the export sheet starts an export; a choice from any other options
        // sheet goes to the base class's range handling.
        if (fragment.getTag().equals(bottomSheetExportFragment.getTag())) {
            exportSelectedData(date);
        } else {
            super.dateSelected(fragment, date);
        }
    }

    private void exportSelectedData(DataRange dataRange) {
        // Readings are gathered oldest session first (the query's list is reversed; the screen's
        // list is not touched), and each session's items are appended as returned.
        getEntries(SessionEntry.class, dataRange, new OnDataLoadedCallback<SessionEntry>() {
            public void onDataLoaded(List<SessionEntry> data) {
                Collections.reverse(data);
                List<HeartRateEntry> allEntries = new ArrayList<>();
                for (SessionEntry session : data) {
                    allEntries.addAll(session.items());
                }
                exportDataSet(allEntries);
            }
        });
    }

    private void exportDataSet(List<HeartRateEntry> allEntries) {
        // One reading counts as no data, the same as none, because the span and the file name need
        // a first and a last reading.
        if (allEntries.size() <= 1) {
            Snackbar.make(getView(), R.string.no_data_to_export,
                    Snackbar.LENGTH_LONG).show();
        } else {
            ExportData exportData = new ExportData(getContext());
            HeartRateEntry firstEntry = allEntries.get(0);
            HeartRateEntry lastEntry = allEntries.get(allEntries.size() - 1);

            // Export span in seconds, treating timestamps as milliseconds; for example, a first
            // reading at 1,000,000 and a last at 1,600,000 give 600.
            long dataLength = (lastEntry.timestamp - firstEntry.timestamp) / 1000;

            // The name combines the formatted timestamps of the first and last readings in their
            // gathered order.
            String filename = "HR DATA " + exportData.getFilename(firstEntry.timestamp) + "_to_" + exportData.getFilename(lastEntry.timestamp);
            String uri = null;

            // Only "CSV" and "TCX" assign uri; any other value leaves it null, which shows the
            // save-failed message.
            switch (typeToExport) {
                case "CSV":
                    uri = exportData.exportSessionToCSV(allEntries, filename);
                    break;
                case "TCX":
                    long sum = 0;
                    for (HeartRateEntry entry : allEntries) {
                        sum += entry.heartRate;
                    }
                    // Integer average that drops any remainder: readings 70, 71 and 72 sum to 213
                    // and average 71, while 70 and 71 give 141 / 2 = 70.
                    long avg = sum / allEntries.size();

                    uri = exportData.exportSessionToTCX(allEntries, filename, exportData.formatDate(firstEntry.timestamp), avg, dataLength);
                    break;
            }

            if (uri != null) {
                Snackbar snackbar = Snackbar.make(getView(), R.string.file_saved_info, Snackbar.LENGTH_LONG);

                final String filePath = uri;
                snackbar.setAction(R.string.share, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        try {
                            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.N) {
                                // allow sharing a file:// uri on newer platforms
                                try {
                                    Method disableMethod = StrictMode.class.getMethod("disableDeathOnFileUriExposure");
                                    disableMethod.invoke(null);
                                } catch (Exception e) {
                                    e.printStackTrace();
                                }
                            }

                            Intent intent = new Intent(android.content.Intent.ACTION_SEND);
                            intent.setType("text/plain");
                            intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
                            intent.putExtra(Intent.EXTRA_STREAM, Uri.parse("file://" + filePath));
                            startActivity(Intent.createChooser(intent, ""));
                        } catch (Exception e) {
                            e.printStackTrace();
                        }
                    }
                });
                snackbar.show();
            } else {
                Snackbar.make(getView(), R.string.file_save_filed,
                        Snackbar.LENGTH_LONG).show();
            }
        }
    }

    private void exportDataBtnClicked(String type) {
        try {
            typeToExport = type;
            // The isAdded check stops the sheet from being shown twice. An IllegalStateException
            // from show, such as after the state has been saved, is caught and printed, with
            // typeToExport already updated.
            if (!bottomSheetExportFragment.isAdded()) {
                bottomSheetExportFragment.show(getChildFragmentManager(), "export");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    private BarData getData(List<? extends GroupableChartEntry> sessionEntries) {
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();

        List<ChartEntry> groupedEntries = getDataRange().groupResults(sessionEntries);

        for (ChartEntry chartEntry : groupedEntries) {
            xVals.add(chartEntry.getLabel());
            // Heart-rate group values are drawn as they are, with no scaling, and each bar's x
            // index matches its label's position.
            yVals.add(new BarEntry(chartEntry.getValue(), xVals.size() - 1));
        }

        return chartDrawer.getData(xVals, yVals);
    }

    private void drawChart(BarData data) {
        Activity activity = getActivity();
        // getActivity() returns null once the fragment is detached; the draw is then skipped, and
        // the progress overlay stays as it was.
        if (activity != null) {
            Typeface mTf = Typeface.createFromAsset(activity.getAssets(), "OpenSans-Bold.ttf");
            data.setValueTypeface(mTf);

            chartDrawer.setupChart(statsChart, data, getResources().getColor(R.color.white));

            // hide the progress bar after a short delay
            new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
                @Override
                public void run() {
                    statsChartProgressBarContainer.setVisibility(View.GONE);
                }
            }, 200);
        }
    }

    /**
     * Same flow as on the calories screen: grouping runs in the background and drawing on the main
     * thread. A cancelled task never reaches drawChart.
     */
    private static class GroupDataTask extends AsyncTask<List<SessionEntry>, Void, BarData> {
        StatsHeartRateFragment fragment;

        public GroupDataTask(StatsHeartRateFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected BarData doInBackground(List<SessionEntry>[] params) {
            return fragment.getData(params[0]);
        }

        @Override
        protected void onPostExecute(BarData data) {
            fragment.drawChart(data);
        }
    }
}
