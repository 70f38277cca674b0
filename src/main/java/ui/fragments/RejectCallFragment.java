/*
 * Turns the reject-call feature on or off and stores a button tap count for it in preferences.
 * onCreateView inflates the layout once and reuses it. It restores the switch and the row
 * visibility from the stored state, then attaches a listener that saves each toggle. When the
 * switch is turned on without the needed runtime permissions, the listener requests them and turns
 * the switch back off; otherwise it shows or hides the tap-count row. The inner ButtonTappedCount
 * displays the stored count and edits it through a number picker dialog. permissionGranted
 * rechecks the switch after a grant.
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

public class RejectCallFragment extends MihrFragment {
    private final static String TAG = RejectCallFragment.class.getSimpleName();
    /**
     * Request code that goes with the reject-call permission request so its result can be told
     * apart from other requests.
     */
    public final static int REJECT_CALL_PERMISSIONS_REQUEST = 6358;

    public static RejectCallFragment newInstance() {
        return new RejectCallFragment();
    }

    View view;
    SwitchCompat rejectCallSwitch;
    TextView buttonTappedCountTextView;
    LinearLayout changeButtonTappedCountContainer;

    public void permissionGranted() {
        // Works only when the switch is unchecked, as it is after a request. Checking it runs the
        // listener again, which saves true and, if the permissions are now allowed, reveals the
        // tap-count row.
        rejectCallSwitch.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setPremiumText(getString(R.string.reject_call_free));
        // Only premium users can flip the switch. Free users still see the stored state, which
        // this method leaves unchanged.
        rejectCallSwitch.setEnabled(MIMHRApplication.getInstance().isPremium());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The view is cached in a field, so later calls skip inflating, the initial state, the
        // listener and the tap-count element, and return the same view.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_reject_call, container, false);

            rejectCallSwitch = (SwitchCompat) view.findViewById(R.id.reject_call_switch);
            buttonTappedCountTextView = (TextView) view.findViewById(R.id.tapped_count);
            changeButtonTappedCountContainer = (LinearLayout) view.findViewById(R.id.change_button_tapped_count_container);

            // Applied before the listener exists, so setting the initial checked state does not
            // save it again or request permissions.
            if (MIMHRApplication.getInstance().isRejectCallEnabled()) {
                changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                rejectCallSwitch.setChecked(true);
            } else {
                changeButtonTappedCountContainer.setVisibility(View.GONE);
                rejectCallSwitch.setChecked(false);
            }

            rejectCallSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The state is saved before the permission check. If permission is missing,
                    // false is saved after the switch reset below.
                    MIMHRApplication.getInstance().setRejectCallState(isChecked);
                    if (isChecked && !PermissionHelper.areRejectCallPermissionsAllowed(getContext())) {
                        PermissionHelper.requestRejectCallPermissions(getMainActivity(), REJECT_CALL_PERMISSIONS_REQUEST);
                        // Unchecking from inside the listener does not run it again, so false is
                        // stored here; the count row stays hidden until permission arrives.
                        rejectCallSwitch.setChecked(false);
                        MIMHRApplication.getInstance().setRejectCallState(false);
                    } else if (isChecked) {
                        changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                    } else {
                        changeButtonTappedCountContainer.setVisibility(View.GONE);
                    }
                }
            });

            // Not kept in a field. The element works on this fragment's count label and row
            // through the enclosing instance.
            new ButtonTappedCount(getContext(), view);
        }

        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_reject_call);
    }

    public class ButtonTappedCount extends SettingsElement {
        public ButtonTappedCount(Context context, View view) {
            super(context, view);
        }

        @Override
        public void setup(View view) {
            // Shows the stored count, which defaults to 3 here, not 1 as on the play-music screen.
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
            // Given no parent view because it becomes the dialog's content through setView below.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_tapped_count, null);

            final NumberPicker buttonTappedCount = (NumberPicker) view.findViewById(R.id.button_tapped_count_picker);
            // The picker allows 1 to 25 and starts at the stored value, which is 3 if nothing has
            // been saved.
            buttonTappedCount.setMinValue(1);
            buttonTappedCount.setMaxValue(25);
            buttonTappedCount.setValue(getButtonTappedCount());

            builderSingle.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The label is refreshed by reading the value back from preferences after
                    // saving. Dismissing with Cancel saves nothing.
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
            // Must stay the same key that getButtonTappedCount reads.
            getPreferences().put("reject_call_tapped_count", tappedCount);
        }

        private int getButtonTappedCount() {
            return getPreferences().getInt("reject_call_tapped_count", 3);
        }
    }

}
