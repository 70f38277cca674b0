/*
 * A settings screen for the take-photo action, with a switch that turns it on or off and a row,
 * shown only while it is on, for choosing how many button taps trigger it. onCreateView builds the
 * view once, restores the switch and row from the stored state, and attaches the switch listener.
 * onResume enables the switch only for premium users. Turning the switch on without camera
 * permissions requests them and resets it, and permissionGranted sets it back on, which reruns the
 * listener. The inner ButtonTappedCount reads and writes the tap count in preferences.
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

public class TakePhotoFragment extends MihrFragment {
    private static final String TAG = TakePhotoFragment.class.getSimpleName();
    /**
     * Request code passed with the permission request so that the result can be matched to this
     * screen.
     */
    public static final int TAKE_PHOTO_PERMISSIONS_REQUEST = 9974;

    public static TakePhotoFragment newInstance() {
        return new TakePhotoFragment();
    }

    SwitchCompat takePhotoSwitch;
    View view;
    TextView buttonTappedCountTextView;
    LinearLayout changeButtonTappedCountContainer;

    @Override
    public void onResume() {
        super.onResume();
        setPremiumText(getString(R.string.take_photo_free));
        // Re-evaluated on every resume, so a change in premium status shows when the user returns.
        takePhotoSwitch.setEnabled(MIMHRApplication.getInstance().isPremium());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached: state and listeners are set up only on the first call, and later
        // calls return the same view, so the stored on/off state is read only once.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_take_photo, container, false);

            takePhotoSwitch = (SwitchCompat) view.findViewById(R.id.take_photo_switch);
            buttonTappedCountTextView = (TextView) view.findViewById(R.id.tapped_count);
            changeButtonTappedCountContainer = (LinearLayout) view.findViewById(R.id.change_button_tapped_count_container);

            if (MIMHRApplication.getInstance().isTakePhotoEnabled()) {
                changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                takePhotoSwitch.setChecked(true);
            } else {
                changeButtonTappedCountContainer.setVisibility(View.GONE);
                takePhotoSwitch.setChecked(false);
            }

            // The stored state is saved before the permission check; when a request is made,
            // false is saved after the switch is reset, which does not run the listener again.
            takePhotoSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    MIMHRApplication.getInstance().setTakePhotoState(isChecked);
                    if (isChecked && !PermissionHelper.areTakePhotoPermissionsAllowed(getContext()))  {
                        PermissionHelper.requestTakePhotoPermissions(getMainActivity(), TAKE_PHOTO_PERMISSIONS_REQUEST);
                        takePhotoSwitch.setChecked(false);
                        MIMHRApplication.getInstance().setTakePhotoState(false);
                    } else if (isChecked) {
                        changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                    } else {
                        changeButtonTappedCountContainer.setVisibility(View.GONE);
                    }
                }
            });

            new ButtonTappedCount(getContext(), view);


        }
        return view;
    }

    /**
     * Checking the switch runs the listener, which stores true and, now that permissions are
     * allowed, shows the tap-count row.
     */
    public void permissionGranted() {
        takePhotoSwitch.setChecked(true);
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_take_photo);
    }

    /**
     * Inner class so that it can use the fragment's count label and row container directly.
     */
    public class ButtonTappedCount extends SettingsElement {

        public ButtonTappedCount(Context context, View view) {
            super(context, view);
        }

        @Override
        public void setup(View view) {
            // Shows the stored count and makes the whole row open the picker dialog.
            buttonTappedCountTextView.setText(Integer.toString(getButtonTappedCount()));
            changeButtonTappedCountContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTappedCountDialog();
                }
            });
        }

        /**
         * The picker allows 1 to 25 taps and starts at the stored count; OK saves the value and
         * refreshes the label, while Cancel leaves the stored count unchanged.
         */
        private void showTappedCountDialog() {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_tapped_count, null);
            final NumberPicker buttonTappedCount = view.findViewById(R.id.button_tapped_count_picker);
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

        private void setButtonTappedCount(int tappedCount) {
            getPreferences().put("take_photo_tapped_count", tappedCount);
        }

        private int getButtonTappedCount() {
            // Returns 2 until a count has been saved; both methods use the same preference key.
            return getPreferences().getInt("take_photo_tapped_count", 2);
        }
    }
}
