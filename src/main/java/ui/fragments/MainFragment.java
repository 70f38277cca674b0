/*
 * Hosts three tabs in a bottom navigation bar and swaps the matching child fragment into a
 * container on each selection: position 0 alarms, 1 heart rate, 2 today's stats. The child
 * fragments are created with each new view and kept in fields, so switching tabs reuses the same
 * instances. When no child fragment is present yet, the heart-rate tab is selected at start.
 */
package ui.fragments;

import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentTransaction;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.aurelhubert.ahbottomnavigation.AHBottomNavigation;
import com.aurelhubert.ahbottomnavigation.AHBottomNavigationItem;
import com.elmebex.mimhr.R;

public class MainFragment extends MihrFragment {

    AHBottomNavigation bottomNavigation;

    private HeartRateFragment heartRateFragment;
    private AlarmsFragment alarmsFragment;
    private TodayStatsFragment statsFragment;


    public static MainFragment newInstance() {
        MainFragment fragment = new MainFragment();
        Bundle args = new Bundle();
        fragment.setArguments(args);
        return fragment;
    }

    public MainFragment() {
        // Required empty public constructor
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View rootView = inflater.inflate(R.layout.fragment_main, container, false);
        // Fresh child instances are created every time the view is, so the fields always belong to
        // the current navigation bar.
        this.heartRateFragment = HeartRateFragment.getInstance();
        this.alarmsFragment = AlarmsFragment.newInstance();
        this.statsFragment = TodayStatsFragment.newInstance();
        initBottomNavigation(rootView);
        return rootView;
    }

    public void initBottomNavigation(View rootView) {
        bottomNavigation = (AHBottomNavigation) rootView.findViewById(R.id.bottom_navigation);

        AHBottomNavigationItem hrItem = new AHBottomNavigationItem(R.string.heart_rate, R.drawable.ic_favorite_white_24dp, R.color.colorPrimaryDark);
        AHBottomNavigationItem alarmsItem = new AHBottomNavigationItem(R.string.alarms, R.drawable.ic_alarm_white_24dp, R.color.colorPrimaryDark);
        AHBottomNavigationItem statsItem = new AHBottomNavigationItem(R.string.stats, R.drawable.ic_equalizer_white_24dp, R.color.colorPrimaryDark);

        // Clearing first keeps exactly three items if this runs again on the same bar; the add
        // order fixes the positions that the tab listener and showsHeartRateFragment depend on.
        bottomNavigation.removeAllItems();
        bottomNavigation.addItem(alarmsItem);
        bottomNavigation.addItem(hrItem);
        bottomNavigation.addItem(statsItem);

        bottomNavigation.setForceTint(true);
        bottomNavigation.setOnTabSelectedListener(new AHBottomNavigation.OnTabSelectedListener() {
            @Override
            public boolean onTabSelected(int position, boolean wasSelected) {
                switch (position) {
                    case 0:
                        showFragment(alarmsFragment);
                        break;
                    case 1:
                        showFragment(heartRateFragment);
                        break;
                    case 2:
                        showFragment(statsFragment);
                        break;
                }
                return true;
            }
        });
        // Selecting position 1 fires the listener and shows the heart-rate fragment; the call 200
        // ms later passes false, which in AHBottomNavigation skips the tab listener, so the
        // fragment is not replaced a second time.
        if (getChildFragmentManager().getFragments().size() == 0) {
            bottomNavigation.setCurrentItem(1);
            new Handler().postDelayed(new Runnable(){
                public void run() {
                    bottomNavigation.setCurrentItem(1, false);
                }
            }, 200);
        }
    }

    /**
     * Returns true when the current tab is position 1, the heart-rate tab.
     */
    public boolean showsHeartRateFragment() {
        return bottomNavigation != null && bottomNavigation.getCurrentItem() == 1;
    }

    /**
     * replace removes whatever the container holds and adds the given instance; no back-stack
     * entry is added, and commit only schedules the change.
     */
    private void showFragment(Fragment instance) {
        FragmentTransaction transaction  = getChildFragmentManager().beginTransaction()
                .replace(R.id.fragment_container, instance);
        transaction.commit();
    }

    /**
     * No title is supplied for this container fragment.
     */
    @Override
    public String getTitle() {
        return null;
    }
}
