/*
 * Shows statistics for a date range in a list and a chart, loading model rows off the main thread.
 * A subclass supplies the adapter, chart view, model class and the query in getDataFromDatabase.
 * It must call initViews with its layout before refresh or the range buttons are used. refresh
 * shows the progress container, waits 100 ms on the main looper, then runs GetEntriesTask, which
 * queries on a background thread. The task hands the list back on the main thread, where it
 * replaces the adapter's data and switches between the list and the no-data message. The range is
 * shifted by one span with the prev/next buttons, or replaced from the options bottom sheet
 * through dateSelected.
 */
package ui.fragments;

import activeandroid.Model;

import adapters.BaseStatsAdapter;

import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.support.annotation.Nullable;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.TextView;

import com.elmebex.mimhr.R;

import database.calculations.DataRange;
import database.calculations.DayDataRange;
import database.calculations.MonthDataRange;

import helpers.TimeHelper;

import java.util.Calendar;
import java.util.List;

import ui.interfaces.StatsOptionsListener;

public abstract class BaseStatsFragment<T extends Model, V extends BaseStatsAdapter.ViewHolder> extends MihrFragment implements StatsOptionsListener {
    /**
     * Null until a range is set; until then getDataRange returns a fresh DayDataRange on each call
     * and does not store it.
     */
    private DataRange dataRange;
    /**
     * Created once in initViews and reused, so showDatePickerDialog can check whether this same
     * instance is already added.
     */
    private StatsOptionsFragment bottomSheetDialogFragment;
    private TextView dataRangeTextView;
    private RecyclerView statsList;
    private TextView noDataMessage;
    /**
     * Made visible by refresh; nothing in this class hides it again, so that is left to
     * subclasses, which can reach it because it is protected.
     */
    protected View statsChartProgressBarContainer;

    @Override
    public void onCreate(@Nullable Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Without this, onCreateOptionsMenu and onOptionsItemSelected are not called, and the
        // options action never appears.
        setHasOptionsMenu(true);
        getMainActivity().setHomeAsBackArrow(true);
    }

    /**
     * Must run before refresh or changeDataRange, which use the views found here. getAdapter must
     * return the same adapter every time, because refresh fills the data list of whatever instance
     * it returns.
     */
    protected void initViews(View view) {
        statsChartProgressBarContainer = view.findViewById(R.id.stats_chart_progress_bar_container);
        bottomSheetDialogFragment = new StatsOptionsFragment();
        noDataMessage = (TextView) view.findViewById(R.id.no_data_msg);
        statsList = (RecyclerView) view.findViewById(R.id.stats_list_view);
        statsList.setHasFixedSize(true);
        statsList.setLayoutManager(new LinearLayoutManager(getContext()));
        statsList.setAdapter(getAdapter());
        dataRangeTextView = (TextView) view.findViewById(R.id.control_title);
        view.findViewById(R.id.next_data_range).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDataRange(1);
            }
        });
        view.findViewById(R.id.prev_data_range).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                changeDataRange(-1);
            }
        });
    }

    /**
     * Shifts both ends by value units of the range's span, so -1 on a DayDataRange moves to the
     * previous day. The range object is changed in place, even when it is the stored one; when
     * none is stored, a new DayDataRange is shifted and then kept.
     */
    private void changeDataRange(int value) {
        DataRange range = getDataRange();
        Calendar startCal = Calendar.getInstance();
        startCal.setTimeInMillis(range.from);
        Calendar endCal = Calendar.getInstance();
        endCal.setTimeInMillis(range.to);

        startCal.add(range.getSpan(), value);
        endCal.add(range.getSpan(), value);

        range.from = startCal.getTimeInMillis();
        range.to = endCal.getTimeInMillis();

        // Adding a month clamps the day, so an end on 28 February moved by +1 becomes 28 March;
        // the end is then reset to the end of that month, 31 March.
        if (range instanceof MonthDataRange) {
            range.to = TimeHelper.getEndOfMonth(range.to).getTime();
        }

        setDataRange(range);
        refresh();
    }

    private void setDataRange(DataRange range) {
        dataRange = range;
        dataRangeTextView.setText(range.getFormattedText());
    }

    @Override
    public void dateSelected(StatsOptionsFragment fragment, DataRange date) {
        // Unlike setDataRange this does not set the label itself; refresh sets it from the new
        // range.
        dataRange = date;
        refresh();
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        inflater.inflate(R.menu.stats_menu, menu);
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean handled = true;
        if (item.getItemId() == R.id.action_settings) {
            showDatePickerDialog();
        } else {
            handled = super.onOptionsItemSelected(item);
        }

        return handled;
    }

    protected void showDatePickerDialog() {
        try {
            // The check keeps the same dialog instance from being shown twice. show can throw
            // IllegalStateException, for example after the fragment's state is saved; the
            // exception is only printed and the dialog is not shown.
            if (!bottomSheetDialogFragment.isAdded()) {
                bottomSheetDialogFragment.show(getChildFragmentManager(), "options");
            }
        } catch (IllegalStateException e) {
            e.printStackTrace();
        }
    }

    public DataRange getDataRange() {
        return null == dataRange ? new DayDataRange(getActivity()) : dataRange;
    }

    /**
     * The label is updated at once, before any data arrives; the load itself starts 100 ms later
     * on the main thread.
     */
    protected void refresh() {
        statsChartProgressBarContainer.setVisibility(View.VISIBLE);
        dataRangeTextView.setText(getDataRange().getFormattedText());

        new Handler(Looper.getMainLooper()).postDelayed(new Runnable() {
            @Override
            public void run() {
                getEntries(getModelClass(), new OnDataLoadedCallback<T>() {
                    @Override
                    public void onDataLoaded(List<T> data) {
                        // The adapter's data is replaced here, on the main thread, and the adapter
                        // is told about it before its item count is read.
                        getAdapter().getData().clear();
                        getAdapter().getData().addAll(data);
                        getAdapter().notifyDataSetChanged();
                        // The count is read after the new data is in, so an empty result hides the
                        // chart and the list and shows the message.
                        if (getAdapter().getItemCount() == 0) {
                            getChartView().setVisibility(View.GONE);
                            showNoDataMessage();
                        } else {
                            getChartView().setVisibility(View.VISIBLE);
                            showNormalView();
                        }
                        // Subclass hook, called after the views are switched, with the same list
                        // that was given to the adapter.
                        dataLoaded(data);
                    }
                });
            }
        }, 100L);
    }

    private void showNormalView() {
        noDataMessage.setVisibility(View.GONE);
        statsList.setVisibility(View.VISIBLE);
    }

    private void showNoDataMessage() {
        noDataMessage.setVisibility(View.VISIBLE);
        statsList.setVisibility(View.GONE);
    }

    public void getEntries(Class<? extends Model> type, OnDataLoadedCallback<T> callback) {
        // Uses the range that getDataRange returns at the time of the call.
        getEntries(type, getDataRange(), callback);
    }

    /**
     * Each call starts a new task; only refresh puts the loaded entries into the adapter's list.
     */
    public void getEntries(Class<? extends Model> type, DataRange range, OnDataLoadedCallback<T> callback) {
        GetEntriesTask<T> task = new GetEntriesTask<>(type, callback, this);
        task.execute(range);
    }

    abstract BaseStatsAdapter<T, V> getAdapter();

    abstract void dataLoaded(List<T> data);

    /**
     * Runs on the task's background thread, so it must not touch views; from and to are the
     * range's millisecond bounds.
     */
    abstract List<T> getDataFromDatabase(long from, long to);

    abstract Class<? extends Model> getModelClass();

    public abstract void modelClicked(T model);

    public abstract void modelDeleted(T model);

    abstract View getChartView();

    public interface OnDataLoadedCallback<T extends Model> {
        void onDataLoaded(List<T> data);
    }

    /**
     * Static, so it reaches the fragment only through the field it is given.
     */
    private static class GetEntriesTask<T extends Model> extends AsyncTask<DataRange, Void, List<T>> {

        private final OnDataLoadedCallback<T> callback;
        private Class<? extends Model> type;
        private final BaseStatsFragment fragment;

        GetEntriesTask(Class<? extends Model> type, OnDataLoadedCallback<T> callback, BaseStatsFragment fragment) {
            this.callback = callback;
            this.type = type;
            this.fragment = fragment;
        }

        @Override
        protected List<T> doInBackground(DataRange... params) {
            // Only the first range argument is used.
            @SuppressWarnings("unchecked")
            List<T> data = fragment.getDataFromDatabase(params[0].from, params[0].to);

            return data;
        }

        @Override
        protected void onPostExecute(List<T> entries) {
            // Runs on the main thread. A NullPointerException thrown by the callback is printed
            // and not thrown on.
            if (callback != null) {
                try {
                    callback.onDataLoaded(entries);
                } catch (NullPointerException e) {
                    e.printStackTrace();
                }
            }
        }
    }
}
