/*
 * Shows step counts for the chosen range as a bar chart on top of BaseStatsFragment, which
 * supplies the list, the progress overlay and the current DataRange. getDataFromDatabase reads
 * non-zero step rows for a time window. dataLoaded passes them to a background GroupDataTask,
 * which groups them by the DataRange into BarData. On the main thread the task then draws the
 * chart and hides the overlay. A running task is cancelled when a newer load starts or the
 * fragment detaches.
 */
package ui.fragments;

import activeandroid.Model;
import activeandroid.query.Select;

import adapters.StepsStatsAdapter;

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
import com.elmebex.mimhr.R;

import database.MiBandActivityData;

import java.util.ArrayList;
import java.util.List;

import ui.charts.BarChartDrawer;
import ui.charts.ChartEntry;
import ui.charts.GroupableChartEntry;
import ui.charts.StepsChartDrawer;

public class StatsStepsFragment extends BaseStatsFragment<MiBandActivityData, StepsStatsAdapter.ViewHolder> {

    private BarChart statsChart;
    private BarChartDrawer chartDrawer;
    private StepsStatsAdapter adapter;
    private GroupDataTask task;

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, @Nullable ViewGroup container, @Nullable Bundle savedInstanceState) {
        // The drawer is created before refresh, because building and drawing chart data both use
        // it.
        chartDrawer = new StepsChartDrawer(getActivity());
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

    @Override
    StepsStatsAdapter getAdapter() {
        // Created lazily on first request and reused afterwards, so every caller gets the same
        // adapter.
        if (adapter == null) {
            adapter = new StepsStatsAdapter(this, getContext());
        }
        return adapter;
    }

    @Override
    View getChartView() {
        return statsChart;
    }

    @Override
    List<MiBandActivityData> getDataFromDatabase(long from, long to) {
        // Rows store timestamps in seconds while from and to are milliseconds, hence the division;
        // for example 90,500 ms becomes 90 s after integer division. Both bounds are exclusive,
        // zero-step rows are left out, and the newest rows come first.
        return new Select().from(getModelClass())
                .where("timestamp > ? and  timestamp < ? and steps != 0", from / 1000, to / 1000)
                .orderBy("timestamp DESC").execute();
    }

    @Override
    void dataLoaded(List<MiBandActivityData> data) {
        // A new task is started per load; an earlier one still running is cancelled, as onDetach
        // cancels only the latest.
        if (task != null) {
            task.cancel(true);
        }
        task = new GroupDataTask(this);
        task.execute(data);
    }

    @Override
    Class<? extends Model> getModelClass() {
        return MiBandActivityData.class;
    }

    @Override
    public String getTitle() {
        return getString(R.string.steps);
    }

    /**
     * Labels and bars are paired by index: each bar's x position is the index of the label just
     * added, so the first group is at 0, the second at 1, and so on.
     */
    private BarData getData(List<? extends GroupableChartEntry> activityEntries) {
        ArrayList<String> xVals = new ArrayList<>();
        ArrayList<BarEntry> yVals = new ArrayList<>();

        List<ChartEntry> groupedEntries = getDataRange().groupResults(activityEntries);
        for(ChartEntry chartEntry : groupedEntries) {
            xVals.add(chartEntry.getLabel());
            yVals.add(new BarEntry(chartEntry.getValue(), xVals.size() - 1));
        }
        return chartDrawer.getData(xVals, yVals);
    }

    private void drawChart(BarData data) {
        Typeface mTf = Typeface.createFromAsset(getActivity().getAssets(), "OpenSans-Bold.ttf");
        data.setValueTypeface(mTf);
        chartDrawer.setupChart(statsChart, data, getResources().getColor(R.color.white));
        // The progress overlay is hidden 200 ms after chart setup, posted to the main looper so
        // the view is touched on the UI thread.
        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                statsChartProgressBarContainer.setVisibility(View.GONE);
            }
        }, 200);

    }

    /**
     * Grouping runs in doInBackground off the main thread and drawing runs in onPostExecute on it;
     * once cancelled, AsyncTask skips onPostExecute, so an outdated result is never drawn.
     */
    private static class GroupDataTask extends AsyncTask<List<MiBandActivityData>, Void, BarData> {

        StatsStepsFragment fragment;

        public GroupDataTask(StatsStepsFragment fragment) {
            this.fragment = fragment;
        }

        @Override
        protected BarData doInBackground(List<MiBandActivityData>[] lists) {
            return fragment.getData(lists[0]);
        }

        @Override
        protected void onPostExecute(BarData barData) {
            fragment.drawChart(barData);
        }
    }


}
