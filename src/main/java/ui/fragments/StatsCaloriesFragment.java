/*
 * Draws calories as a bar chart built from activity records that have non-zero steps.
 * getDataFromDatabase supplies the records for a time window, and dataLoaded passes a list to a
 * background GroupDataTask. That task groups the records by the current data range and scales each
 * group into calories, then draws the chart on the main thread and hides the progress bar.
 * Deleting a record removes it from the database and reloads the screen; clicking one does
 * nothing.
 */
package ui.fragments;

import activeandroid.Model;
import activeandroid.query.Select;

import adapters.CaloriesStatsAdapter;

import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.github.mikephil.charting.charts.BarChart;
import com.github.mikephil.charting.data.BarData;
import com.github.mikephil.charting.data.BarEntry;
import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.R;

import database.MiBandActivityData;

import java.util.ArrayList;
import java.util.List;

import ui.charts.BarChartDrawer;
import ui.charts.CaloriesChartDrawer;
import ui.charts.ChartEntry;
import ui.charts.GroupableChartEntry;

public class StatsCaloriesFragment extends BaseStatsFragment<MiBandActivityData, CaloriesStatsAdapter.ViewHolder> {
    private BarChart statsChart;
    private CaloriesStatsAdapter adapter;
    private BarChartDrawer chartDrawer;
    private GroupDataTask task;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        chartDrawer = new CaloriesChartDrawer(getActivity());

        View view = inflater.inflate(R.layout.base_stats_fragment, container, false);
        statsChart = (BarChart) view.findViewById(R.id.stats_chart);
        initViews(view);

        refresh();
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

    @Override
    public void modelClicked(MiBandActivityData item) {
    }

    @Override
    public void modelDeleted(MiBandActivityData item) {
        item.delete();
        refresh();
    }

    CaloriesStatsAdapter getAdapter() {
        if (adapter == null) {
            adapter = new CaloriesStatsAdapter(this, getContext());
        }
        return adapter;
    }

    View getChartView() {
        return statsChart;
    }

    /**
     * start and end are divided by 1000, so millisecond bounds are compared with a timestamp
     * column counted in seconds; for example, 1,700,000,000,000 ms becomes 1,700,000,000. Both
     * bounds are exclusive, rows with zero steps are left out, and the newest rows come first.
     */
    List<MiBandActivityData> getDataFromDatabase(long start, long end) {
        return new Select()
                .from(getModelClass())
                .where("timestamp > ?" +
                        " and timestamp < ?" +
                        " and steps != 0", start / 1000, end / 1000)
                .orderBy("timestamp DESC")
                .execute();
    }

    void dataLoaded(List<MiBandActivityData> data) {
        // An earlier task still running is cancelled, as onDetach cancels only the latest.
        if (task != null) {
            task.cancel(true);
        }
        task = new GroupDataTask(this);
        task.execute(data);
    }

    Class<? extends Model> getModelClass() {
        return MiBandActivityData.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.calories);
    }

    private BarData getData(List<? extends GroupableChartEntry> activityEntries) {
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> yVals = new ArrayList<BarEntry>();

        // Groups the records according to the fragment's current data range. Each bar's x index is
        // its label's position in xVals, so bars and labels stay paired in order.
        List<ChartEntry> groupedEntries = getDataRange().groupResults(activityEntries);

        for (ChartEntry chartEntry : groupedEntries) {
            xVals.add(chartEntry.getLabel());
            // Each group's value is multiplied by AppConfig.DUMB_CALORIES_CONSTANT and narrowed to
            // float, so a group value v is drawn as a bar of height v times that factor.
            float calories = (float) (chartEntry.getValue() * AppConfig.DUMB_CALORIES_CONSTANT);
            yVals.add(new BarEntry(calories, xVals.size() - 1));
        }

        return chartDrawer.getData(xVals, yVals);
    }

    private void drawChart(BarData data) {
        // Loads the bold font from assets on every draw and applies it to the bar value labels
        // before setupChart renders the chart with the white color resource.
        Typeface mTf = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Bold.ttf");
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

    /**
     * getData runs on a background thread and drawChart runs on the main thread once the task
     * finishes. A task cancelled through dataLoaded or onDetach gets onCancelled instead of
     * onPostExecute, so it never draws.
     */
    private static class GroupDataTask extends AsyncTask<List<MiBandActivityData>, Void, BarData> {
        StatsCaloriesFragment fragment;

        public GroupDataTask(StatsCaloriesFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected BarData doInBackground(List<MiBandActivityData>[] params) {
            return fragment.getData(params[0]);
        }

        @Override
        protected void onPostExecute(BarData data) {
            fragment.drawChart(data);
        }
    }
}
