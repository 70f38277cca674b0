package ui.fragments;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.elmebex.mimhr.R;

import ui.view_elements.settings_elements.LanguageAssistance;

/**
 * A simple {@link MihrFragment} subclass.
 * Use the {@link LanguagesFragment#newInstance} factory method to
 * create an instance of this fragment.
 */
public class LanguagesFragment extends MihrFragment {



    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        View view = inflater.inflate(R.layout.fragment_languages, container, false);
        // LanguageAssistance is given the inflated view; only its construction happens here.
        new LanguageAssistance(getActivity(), view);
        return view;
    }


    @Override
    public void onResume() {
        super.onResume();
        // Set on every resume so the text is set each time the screen returns.
        this.setPremiumText(getString(R.string.language_free));
    }

    public static LanguagesFragment newInstance() {
        return new LanguagesFragment();
    }

    @Override
    public String getTitle() {
        return getString(R.string.language_title);
    }
}
