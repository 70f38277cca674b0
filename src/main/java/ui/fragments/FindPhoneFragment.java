/*
 * Settings screen for the find-phone feature: a switch turns it on or off, and while it is on, a
 * row shows how many taps are needed and lets the user change that number. The view is built once
 * and cached, so later onCreateView calls return it unchanged. Turning the switch on saves the
 * state; if find-phone permissions are missing, it requests them with
 * FIND_PHONE_PERMISSIONS_REQUEST and turns the switch back off, and permissionGranted turns it on
 * again. The switch is enabled only for premium users, checked on each resume, and the tap count
 * is kept in preferences under find_phone_tapped_count.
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

public class FindPhoneFragment extends MihrFragment {
    View view;
    LinearLayout changeButtonTappedCountContainer;
    TextView buttonTappedCountTextView;
    SwitchCompat findPhoneSwitch;

    public static final int FIND_PHONE_PERMISSIONS_REQUEST = 6789;
    private static final String TAG = FindPhoneFragment.class.getSimpleName();

    public static FindPhoneFragment newInstance() {
        return new FindPhoneFragment();
    }

    public void permissionGranted() {
        // Runs the switch listener, which saves the on state and, once permissions are present,
        // shows the tap-count row.
        findPhoneSwitch.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setPremiumText(getString(R.string.find_phone_free));
        // Checked again on every resume; the saved on/off state is left as it is.
        findPhoneSwitch.setEnabled(MIMHRApplication.getInstance().isPremium());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_find_phone, container, false);

            findPhoneSwitch = (SwitchCompat) view.findViewById(R.id.find_phone);
            buttonTappedCountTextView =  (TextView) view.findViewById(R.id.tapped_count);
            changeButtonTappedCountContainer = (LinearLayout) view.findViewById(R.id.change_button_tapped_count_container);

            // The saved state is applied before the listener is attached, so restoring it does not
            // save it again or request permissions.
            if (MIMHRApplication.getInstance().isFindPhoneEnabled()) {
                changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                findPhoneSwitch.setChecked(true);
            } else {
                changeButtonTappedCountContainer.setVisibility(View.GONE);
                findPhoneSwitch.setChecked(false);
            }

            findPhoneSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The state is saved first. If permissions are missing, false is saved after
                    // setChecked(false), which does not run the listener again from inside it.
                    MIMHRApplication.getInstance().setFindPhoneState(isChecked);
                    // Only switching on checks permissions; switching off just hides the row.
                    if (isChecked && !PermissionHelper.areFindPhonePermissionsAllowed(getContext())) {
                        PermissionHelper.requestFindPhonePermissions(getMainActivity(), FIND_PHONE_PERMISSIONS_REQUEST);
                        findPhoneSwitch.setChecked(false);
                        MIMHRApplication.getInstance().setFindPhoneState(false);
                    } else if (isChecked){
                        changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                    } else {
                        changeButtonTappedCountContainer.setVisibility(View.GONE);
                    }
                }
            });
            // Built after the text view and the container are found, because its setup uses them.
            // It is not kept, so its work is done during construction.
            new ButtonTappedCount(getContext(), view);
        }
        return view;
    }

    public class ButtonTappedCount extends SettingsElement {

        public ButtonTappedCount(Context context, View view) {
            super(context, view);
        }

        @Override
        public void setup(View view) {
            buttonTappedCountTextView.setText(Integer.toString(getButtonTappedCount()));
            changeButtonTappedCountContainer.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showTappedCountDialog();
                }
            });
        }

        private void showTappedCountDialog() {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_tapped_count, null);

            final NumberPicker buttonTappedCount = (NumberPicker) view.findViewById(R.id.button_tapped_count_picker);

            // The count can be 1 to 25 and starts at the stored value; Cancel leaves it unchanged.
            buttonTappedCount.setMinValue(1);
            buttonTappedCount.setMaxValue(25);
            buttonTappedCount.setValue(getButtonTappedCount());
            builderSingle.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setButtonTappedCount(buttonTappedCount.getValue());
                    // The label is read back from preferences after the new count is stored.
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
            getPreferences().put("find_phone_tapped_count", tappedCount);
        }

        private int getButtonTappedCount() {
            // Returns 5 when no count is stored under this key.
            return getPreferences().getInt("find_phone_tapped_count", 5);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_find_phone);
    }
}
