/*
 * Turns the play-music feature on or off and stores a button tap count for it in preferences.
 * onCreateView inflates the layout once and keeps it. It sets the switch from the stored state and
 * then attaches a listener that saves each change. When the switch is turned on without the needed
 * runtime permissions, the listener requests them and turns the switch back off; otherwise it
 * shows or hides the tap-count row. The inner ButtonTappedCount shows the stored count and changes
 * it through a number picker dialog. permissionGranted turns the switch back on after a grant.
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

public class PlayMusicFragment extends MihrFragment {
    private final static String TAG = PlayMusicFragment.class.getSimpleName();
    /**
     * Request code sent along with the permission request so its result can be matched to this
     * screen.
     */
    public final static int PLAY_MUSIC_PERMISSIONS_REQUEST = 3256;

    public static PlayMusicFragment newInstance() {
        return new PlayMusicFragment();
    }

    View view;
    SwitchCompat playMusicSwitch;
    TextView buttonTappedCountTextView;
    LinearLayout changeButtonTappedCountContainer;

    public void permissionGranted() {
        // This has an effect only when the switch is off, which is the state after a request.
        // Checking it runs the listener again, which stores true and, if the permission check now
        // passes, shows the tap-count row.
        playMusicSwitch.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setPremiumText(getString(R.string.play_music_free));
        // Free users see the stored switch state but cannot change it. The checked state itself is
        // not touched here.
        playMusicSwitch.setEnabled(MIMHRApplication.getInstance().isPremium());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // The inflated view is kept in a field and returned unchanged on later calls. Lookups,
        // listeners and the tap-count element are therefore set up only once per fragment
        // instance.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_play_music, container, false);

            playMusicSwitch = (SwitchCompat) view.findViewById(R.id.play_music_switch);
            buttonTappedCountTextView = (TextView) view.findViewById(R.id.tapped_count);
            changeButtonTappedCountContainer = (LinearLayout) view.findViewById(R.id.change_button_tapped_count_container);

            // The initial state is applied before the listener is attached, so restoring it
            // neither saves anything nor requests permissions.
            if (MIMHRApplication.getInstance().isPlayMusicEnabled()) {
                changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                playMusicSwitch.setChecked(true);
            } else {
                changeButtonTappedCountContainer.setVisibility(View.GONE);
                playMusicSwitch.setChecked(false);
            }

            playMusicSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The state is stored before the permission check, so a denied request first
                    // saves true and then false below.
                    MIMHRApplication.getInstance().setPlayMusicState(isChecked);

                    if (isChecked && !PermissionHelper.arePlayMusicPermissionsAllowed(getContext())) {
                        PermissionHelper.requestPlayMusicPermissions(getMainActivity(), PLAY_MUSIC_PERMISSIONS_REQUEST);
                        // Resetting the switch from inside this listener does not fire it again,
                        // so the disabled state is stored here.
                        playMusicSwitch.setChecked(false);
                        MIMHRApplication.getInstance().setPlayMusicState(false);
                    } else if (isChecked) {
                        changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                    } else {
                        changeButtonTappedCountContainer.setVisibility(View.GONE);
                    }
                }
            });

            // The element is not stored. It is given the fragment's view and works through the
            // fragment's count label and row fields.
            new ButtonTappedCount(getContext(), view);
        }

        return view;
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_play_music);
    }

    public class ButtonTappedCount extends SettingsElement {
        public ButtonTappedCount(Context context, View view) {
            super(context, view);
        }

        @Override
        public void setup(View view) {
            // Shows the stored count, or 1 when no value has been saved yet.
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
            // Inflated without a parent because the builder below sets it as the dialog's content.
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_tapped_count, null);

            final NumberPicker buttonTappedCount = (NumberPicker) view.findViewById(R.id.button_tapped_count_picker);
            // Choices run from 1 through 25, with the stored value preselected; on first use that
            // is 1.
            buttonTappedCount.setMinValue(1);
            buttonTappedCount.setMaxValue(25);
            buttonTappedCount.setValue(getButtonTappedCount());

            builderSingle.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // OK saves the picked value and then rereads it from preferences for the
                    // label. Cancel leaves the stored count as it was.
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
            // Uses the same key that getButtonTappedCount reads below.
            getPreferences().put("play_music_tapped_count", tappedCount);
        }

        private int getButtonTappedCount() {
            return getPreferences().getInt("play_music_tapped_count", 1);
        }
    }

}
