/*
 * Shows a switch that turns measurement on or off and a row for setting how many button taps start
 * a measurement. onCreateView inflates the layout only once and keeps it in the view field, so
 * later calls hand back the same widgets. The switch starts from the state stored on
 * MIMHRApplication, and its listener writes every change back there, asking for permissions and
 * switching back off when they are missing. onResume lets only premium users change the switch.
 * The inner ButtonTappedCount shows the stored tap count and edits it through a number-picker
 * dialog backed by preferences.
 */
package ui.fragments;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;
import android.support.v7.widget.SwitchCompat;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import helpers.PermissionHelper;

import ui.view_elements.settings_elements.SettingsElement;

public class StartMeasureFragment extends MihrFragment {
    /**
     * Request code handed to PermissionHelper together with the main activity when measurement
     * permissions are asked for.
     */
    public static final int START_MEASURE_PERMISSIONS_REQUEST = 1354;
    private static final String TAG = StartMeasureFragment.class.getSimpleName();

    public static StartMeasureFragment newInstance() {
        return new StartMeasureFragment();
    }

    View view;
    SwitchCompat startMeasureSwitch;
    TextView buttonTappedCountTextView;
    LinearLayout changeButtonTappedCountContainer;

    /**
     * Turning the switch on runs its change listener again; with the permissions now present, that
     * stores true and shows the tap-count row. It needs onCreateView to have run first, because
     * startMeasureSwitch is only assigned there.
     */
    public void permissionGranted() {
        startMeasureSwitch.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setPremiumText(getString(R.string.start_measure_free));
        // Runs on every resume, so a change in premium status shows up when the screen comes back;
        // non-premium users still see the switch but cannot toggle it.
        startMeasureSwitch.setEnabled(MIMHRApplication.getInstance().isPremium());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Later calls skip this block, so the listener and ButtonTappedCount are set up only once
        // per fragment instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_start_measure, container, false);

            startMeasureSwitch = (SwitchCompat) view.findViewById(R.id.start_measure_switch);
            buttonTappedCountTextView = (TextView) view.findViewById(R.id.tapped_count);
            changeButtonTappedCountContainer = (LinearLayout) view.findViewById(R.id.change_button_tapped_count_container);


            // The initial state is applied before the listener is attached, so these setChecked
            // calls neither store state nor ask for permissions.
            if (MIMHRApplication.getInstance().isMeasureEnabled()) {
                changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                startMeasureSwitch.setChecked(true);
            } else {
                changeButtonTappedCountContainer.setVisibility(View.GONE);
                startMeasureSwitch.setChecked(false);
            }

            startMeasureSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The state is stored before the permission check. If permissions are missing,
                    // false is stored after the setChecked(false) below, which does not run this
                    // listener again from inside it.
                    MIMHRApplication.getInstance().setMeasureState(isChecked);
                    // Example: the user turns the switch on without permissions; true is stored,
                    // the request goes out, then the switch and the stored state both go back to
                    // false, and the tap-count row keeps its earlier visibility.
                    if (isChecked && !PermissionHelper.areStartMeasurePermissionsAllowed(getContext())) {
                        PermissionHelper.requestStartMeasurePermissions(getMainActivity(), START_MEASURE_PERMISSIONS_REQUEST);
                        startMeasureSwitch.setChecked(false);
                        MIMHRApplication.getInstance().setMeasureState(false);
                    } else if (isChecked) {
                        changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                    } else {
                        changeButtonTappedCountContainer.setVisibility(View.GONE);
                    }

                }
            });

            // Created only after the widget fields above are assigned, because ButtonTappedCount
            // reads buttonTappedCountTextView and changeButtonTappedCountContainer from the
            // enclosing fragment. The object itself is not kept.
            new ButtonTappedCount(getContext(), view);
        }
        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_start_measure);
    }


    /**
     * Settings element for the button tapped count that starts a measurement
     */
    public class ButtonTappedCount extends SettingsElement {

        public ButtonTappedCount(Context context, View view) {
            super(context, view);
        }

        @Override
        public void setup(final View view) {

            // Shows the saved count as plain digits. The whole row is the tap target for editing
            // it.
            buttonTappedCountTextView.setText(Integer.toString(getButtonTappedCount()));

            changeButtonTappedCountContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTappedCountDialog();
                }
            });
        }

        /**
         * Builds a dialog whose picker is limited to 1 through 25 and starts at the stored count.
         * OK saves the picked value and refreshes the label; Cancel only closes the dialog.
         * Example: the stored count is 4, the user picks 7 and taps OK, so the preference becomes
         * 7 and the label reads "7".
         */
        private void showTappedCountDialog() {
            final AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_tapped_count, null);

            final NumberPicker buttonTappedCount = (NumberPicker) view.findViewById(R.id.button_tapped_count_picker);
            buttonTappedCount.setMinValue(1);
            buttonTappedCount.setMaxValue(25);
            buttonTappedCount.setValue(getButtonTappedCount());

            builderSingle.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setButtonTappedCount(buttonTappedCount.getValue());
                    buttonTappedCountTextView.setText(Integer.toString(getButtonTappedCount()));
                }
            });
            builderSingle.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    dialog.dismiss();
                }
            });
            builderSingle.setView(view);
            builderSingle.show();
        }

        /**
         * This key must match the one read in getButtonTappedCount.
         */
        private void setButtonTappedCount(int value) {
            getPreferences().put("measure_tapped_count", value);
        }

        /**
         * Returns 4 until a count has been saved.
         */
        private int getButtonTappedCount() {
            return getPreferences().getInt("measure_tapped_count", 4);
        }
    }

}
