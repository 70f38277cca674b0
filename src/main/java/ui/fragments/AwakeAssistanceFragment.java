/*
 * Shows the awake assistance settings screen: it inflates the layout and hands the view and
 * activity to a new AwakeAssistance element. On every resume it sets the premium text, and
 * getTitle supplies the screen title.
 */
package ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmebex.mimhr.R;

import ui.view_elements.settings_elements.AwakeAssistance;

public class AwakeAssistanceFragment extends MihrFragment {
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_awake_assistance, container, false);
        // The created AwakeAssistance is not kept in a field; it only receives the activity and
        // the inflated view.
        new AwakeAssistance(getActivity(), view);
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Set in onResume, so the text is reapplied each time the fragment comes back into view.
        setPremiumText(getString(R.string.awake_assistance_free));
    }

    public static AwakeAssistanceFragment newInstance() {
        return new AwakeAssistanceFragment();
    }

    @Override
    public String getTitle() {
        return getString(R.string.awake_assistance);
    }
}
