/*
 * Lists the available tap actions and opens the settings screen for the one the user picks.
 * getData builds the rows from parallel arrays of icons and titles. onCreateView places them in a
 * RecyclerView once and registers this fragment as the click listener. itemClicked maps a row
 * position to a fragment held by the main activity and pushes it. Because of this mapping, the row
 * order in getData and the case order in itemClicked must stay aligned.
 */
package ui.fragments;

import adapters.TapsManagerAdapter;
import adapters.TapsManagerInformation;

import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;

import com.elmebex.mimhr.R;

import java.util.ArrayList;
import java.util.List;

public class TapsManagerFragment extends MihrFragment implements TapsManagerAdapter.ClickListener {
    private static final String TAG = TapsManagerFragment.class.getSimpleName();

    public static TapsManagerFragment newInstance() {
        return new TapsManagerFragment();
    }

    View view;
    LinearLayout tapsManagerList;
    RecyclerView recyclerView;

    TapsManagerAdapter adapter;

    FloatingActionButton floatingActionButton;

    @Override
    public void onResume() {
        super.onResume();
        // Refreshed on every resume, so the premium note stays current when the user returns to
        // this screen.
        setPremiumText(getString(R.string.taps_manager_free));
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached: the list and adapter are built only on the first call, and later
        // calls reuse them.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_taps_manager, container, false);
            tapsManagerList = (LinearLayout) view.findViewById(R.id.taps_manager_list);
            recyclerView = (RecyclerView) view.findViewById(R.id.taps_manager_list_view);
            floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
            adapter = new TapsManagerAdapter(getActivity(), getData());
            adapter.setClickListener(this);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
        }
        return view;
    }

    /**
     * Builds a fresh list on each call; the titles are fixed English strings, not string
     * resources.
     */
    public static List<TapsManagerInformation> getData() {
        List<TapsManagerInformation> data = new ArrayList<>();
        int[] icons = {R.drawable.ic_baseline_music_note_24px,
                R.drawable.ic_baseline_photo_camera_24px,
                R.drawable.ic_baseline_call_end_24px,
                R.drawable.ic_favorite_blue_24dp,
                R.drawable.ic_baseline_search_24dp,
                R.drawable.ic_baseline_android_24px,
                R.drawable.ic_group_black_24dp,
                R.drawable.ic_baseline_call_24px};
        String[] titles = {"Play music", "Take photo", "Reject call", "Measure", "Find phone", "Start App", "Security Circle", "Call"};

        // The loop stops at the shorter array, so a missing icon or title drops the trailing rows
        // instead of throwing; both arrays now hold eight entries.
        for (int i = 0; i < titles.length && i < icons.length; i++) {
            TapsManagerInformation current = new TapsManagerInformation();
            current.iconId = icons[i];
            current.title = titles[i];
            data.add(current);
        }
        return data;
    }

    @Override
    public String getTitle() {
        return "Taps manager";
    }

    @Override
    public void itemClicked(View view, int position) {

        // Positions follow the title order: 0 is Play music and 7 is Call; "Measure" opens
        // startMeasureFragment and "Security Circle" opens safetyCircleFragment. A position
        // outside 0 to 7 does nothing.
        switch (position) {
            case 0:
                getMainActivity().pushFragment(getMainActivity().playMusicFragment);
                break;
            case 1:
                getMainActivity().pushFragment(getMainActivity().takePhotoFragment);
                break;
            case 2:
                getMainActivity().pushFragment(getMainActivity().rejectCallFragment);
                break;
            case 3:
                getMainActivity().pushFragment(getMainActivity().startMeasureFragment);
                break;
            case 4:
                getMainActivity().pushFragment(getMainActivity().findPhoneFragment);
                break;
            case 5:
                getMainActivity().pushFragment(getMainActivity().startAppFragment);
                break;
            case 6:
                getMainActivity().pushFragment(getMainActivity().safetyCircleFragment);
                break;
            case 7:
                getMainActivity().pushFragment(getMainActivity().callFragment);
                break;
        }
    }
}
