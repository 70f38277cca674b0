/*
 * Shows today's average heart rate, calories and step count as three cards inside a
 * swipe-to-refresh layout. On every resume, and after every ActivitySyncFinished event,
 * loadTodayData starts two background tasks over the span from the start of today to now. Their
 * results come back on the main thread and fill the cards through initView. Pulling to refresh
 * asks UICommunicationService for an activity sync if the band is connected; the sync-finished
 * event then stops the spinner and reloads. Tapping a card or its show_more view pushes the
 * matching detail fragment.
 */
package ui.fragments;

import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.support.design.widget.Snackbar;
import android.support.v4.content.res.ResourcesCompat;
import android.support.v4.widget.SwipeRefreshLayout;
import android.support.v7.widget.AppCompatImageView;
import android.text.SpannableStringBuilder;
import android.text.style.RelativeSizeSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import ble.communication.uievents.ActivitySyncFinished;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.R;

import database.HeartRateEntry;
import database.MiBandActivityData;
import database.SessionEntry;

import helpers.TimeHelper;

import java.util.Calendar;
import java.util.List;

import miband.UICommunicationService;

import org.greenrobot.eventbus.Subscribe;

public class TodayStatsFragment extends MihrFragment {
    private static final String TAG = TodayStatsFragment.class.getSimpleName();
    SwipeRefreshLayout swipeRefreshLayout;
    View view;

    @Override
    public String getTitle() {
        return getString(R.string.today_stats);
    }

    public static TodayStatsFragment newInstance() {
        return new TodayStatsFragment();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and returned on later calls, so the color scheme
        // and refresh listener are set once per fragment instance; the load methods also find
        // their cards through this field.
        if (view == null) {
            view = inflater.inflate(R.layout.today_stats_fragment, container, false);
            // The cast requires the layout's root to be a SwipeRefreshLayout.
            swipeRefreshLayout = (SwipeRefreshLayout) view;
            swipeRefreshLayout.setColorSchemeColors(getResources().getColor(R.color.colorAccent));
            swipeRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener() {
                @Override
                public void onRefresh() {
                    UICommunicationService uiService = UICommunicationService.getInstance();
                    // A started sync's spinner is stopped by ActivitySyncFinished.
                    if (uiService != null && uiService.isConnected()) {
                        UICommunicationService.getInstance().syncActivity();
                    } else {
                        // With no connected band, no sync starts and no finish event will arrive,
                        // so the spinner has to be stopped here.
                        swipeRefreshLayout.setRefreshing(false);
                        Snackbar.make(getView(), getString(R.string.mi_band_is_not_connected), Snackbar.LENGTH_LONG).show();
                    }
                }
            });
        }

        return view;
    }

    private void loadTodayData() {
        // from is the start of today as TimeHelper computes it, in milliseconds, and to is the
        // current moment; both tasks share this window.
        long from = TimeHelper.getBegginingOf(Calendar.getInstance().getTime()).getTime();
        long to = Calendar.getInstance().getTimeInMillis();
        LoadHeartRateTask heartRateTask = new LoadHeartRateTask(this, from, to);
        heartRateTask.execute();

        LoadStepsAndCaloriesDataTask actDataTask = new LoadStepsAndCaloriesDataTask(this, from, to);
        actDataTask.execute();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Reloading on each resume refreshes the cards whenever the fragment comes back into view,
        // such as after a detail fragment.
        loadTodayData();
    }

    /**
     * Fills one stat card with its value, title, optional subtitle and themed icon, and hides the
     * card's progress container, so its loading state lasts until a task delivers data. A null
     * subtitle sets the view to GONE. The card and show_more share one click listener. getActivity
     * must be non-null here, which the tasks check before calling in.
     */
    private void initView(View view, CharSequence title, CharSequence value, CharSequence subtitle,
                          int image, View.OnClickListener clickListener) {

        TextView valueView = (TextView) view.findViewById(R.id.mainValue);
        TextView subtitleView = (TextView) view.findViewById(R.id.subtitle);
        TextView titleView = (TextView) view.findViewById(R.id.title);
        Drawable icon = ResourcesCompat.getDrawable(getResources(), image, getActivity().getTheme());

        valueView.setText(value);
        titleView.setText(title);
        if (subtitle != null) {
            subtitleView.setText(subtitle);
            subtitleView.setVisibility(View.VISIBLE);
        } else {
            subtitleView.setVisibility(View.GONE);
        }
        AppCompatImageView imageView = (AppCompatImageView) view.findViewById(R.id.image);
        imageView.setImageDrawable(icon);
        view.findViewById(R.id.progress_container).setVisibility(View.GONE);
        view.findViewById(R.id.cardView).setOnClickListener(clickListener);
        view.findViewById(R.id.show_more).setOnClickListener(clickListener);
    }

    private void loadHeartRateAvgIntoView(int[] heartRate) {
        // heartRate holds average, min and max in that order
        CharSequence sub = null;
        // Min and max appear only if both are non-zero; for {72, 0, 0} the card shows just "72"
        // plus the bpm unit, with no subtitle.
        if (heartRate[1] != 0 && heartRate[2] != 0) {
            sub = String.format(getString(R.string.today_heart_rate_min_max),
                    heartRate[1], heartRate[2]);
        }

        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(String.valueOf(heartRate[0]));
        ssb.append(" ");
        // The three-argument append exists only from API 21, so older devices get the unit at
        // normal size instead of half size.
        if (Build.VERSION.SDK_INT >= 21) {
            ssb.append(getString(R.string.bpm), new RelativeSizeSpan(0.5f), 0);
        } else {
            ssb.append(getString(R.string.bpm));
        }

        initView(view.findViewById(R.id.today_heart_rate), getString(R.string.avg_heart_rate), ssb, sub,
                R.drawable.ic_today_heart_rate, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showHeartRateDetails();
                    }
                });
    }

    private void loadCaloriesIntoView(int calories) {
        SpannableStringBuilder ssb = new SpannableStringBuilder();
        ssb.append(String.valueOf(calories));
        ssb.append(" ");
        if (Build.VERSION.SDK_INT >= 21) {
            ssb.append(getString(R.string.kcal), new RelativeSizeSpan(0.5f), 0);
        } else {
            ssb.append(getString(R.string.kcal));
        }

        // Calories have no subtitle; the unit gets the same half-size span as the heart-rate card
        // on API 21 and above.
        initView(view.findViewById(R.id.today_calories), getString(R.string.today_calories),
                ssb, null, R.drawable.ic_today_calories, new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showCaloriesDetails();
                    }
                });
    }

    private void loadStepsIntoView(int steps) {

        // Steps are shown as a plain number with no unit.
        initView(view.findViewById(R.id.today_steps), getString(R.string.today_steps),
                String.valueOf(steps), null, R.drawable.ic_today_steps,
                new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        showStepsDetails();
                    }
                });
    }

    private void showStepsDetails() {
        getMainActivity().pushFragment(new StatsStepsFragment());
    }

    private void showCaloriesDetails() {
        getMainActivity().pushFragment(new StatsCaloriesFragment());
    }

    private void showHeartRateDetails() {
        getMainActivity().pushFragment(new StatsHeartRateFragment());
    }

    @Subscribe
    public void onEvent(ActivitySyncFinished event) {
        swipeRefreshLayout.setRefreshing(false);
        loadTodayData();
    }

    /**
     * Sums the steps of every activity record in the window and derives calories from that sum;
     * the array is {calories, steps}, the order onPostExecute reads.
     */
    private static class LoadStepsAndCaloriesDataTask extends BaseDataTask<int[]> {

        LoadStepsAndCaloriesDataTask(TodayStatsFragment fragment, long from, long to) {
            super(fragment, from, to);
        }

        @Override
        protected int[] doInBackground(Void... params) {
            // Activity records are queried with the millisecond bounds divided by 1000; an empty
            // list yields 0 steps and 0 calories.
            List<MiBandActivityData> activityDataList = MiBandActivityData.getByDates(from / 1000, to / 1000);
            int steps = 0;
            for (MiBandActivityData data : activityDataList) {
                steps += data.getSteps();
            }

            // Calories are steps times AppConfig.DUMB_CALORIES_CONSTANT, truncated toward zero by
            // the int cast.
            int calories = (int) (steps * AppConfig.DUMB_CALORIES_CONSTANT);
            return new int[]{calories, steps};
        }

        @Override
        protected void onPostExecute(int[] caloriesAndSteps) {
            // The task can finish after the fragment has left its activity; this check skips the
            // view updates, which need getActivity and getResources.
            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.loadCaloriesIntoView(caloriesAndSteps[0]);
                fragment.loadStepsIntoView(caloriesAndSteps[1]);
            }
        }
    }

    private static class LoadHeartRateTask extends BaseDataTask<int[]> {

        LoadHeartRateTask(TodayStatsFragment fragment, long from, long to) {
            super(fragment, from, to);
        }

        @Override
        protected int[] doInBackground(Void... params) {
            // Empty sessions are cleared on the background thread before the heart-rate query
            // runs.
            SessionEntry.clearEmptySessions();
            // Unlike the activity query, heart-rate entries get the millisecond bounds unchanged.
            return HeartRateEntry.getAverageMinAndMaxForDates(from, to);
        }

        @Override
        protected void onPostExecute(int[] heartRates) {
            if (fragment.getActivity() != null && fragment.isAdded()) {
                fragment.loadHeartRateAvgIntoView(heartRates);
            }
        }
    }

    /**
     * Holds the time window and the fragment to update; the task classes are static, so they reach
     * the fragment only through this field.
     */
    abstract static class BaseDataTask<T> extends AsyncTask<Void, Void, T> {
        protected final long from;
        protected final long to;
        protected final TodayStatsFragment fragment;

        BaseDataTask(TodayStatsFragment fragment, long from, long to) {
            this.from = from;
            this.to = to;
            this.fragment = fragment;
        }
    }
}
