/*
 * Runs the start-app settings screen: a switch for the feature, a tap-count setting and a list of
 * StartAppEntry records, each with its own enable toggle. onCreateView inflates the layout once,
 * loads the entries into a list shared with StartAppAdapter, sets the dependent sections'
 * visibility from the saved state, and wires the switch, the add button, the row toggles and
 * left-swipe deletion. onResume calls setupView, which refills that same list from the database,
 * applies the premium lock to the switch and switches between the list and an empty-list message.
 * New entries are created in AlertStartAppActivity, which the floating button opens.
 */
package ui.fragments;

import adapters.AppListType;
import adapters.StartAppAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.LinearLayoutManager;
import android.support.v7.widget.RecyclerView;
import android.support.v7.widget.SwitchCompat;
import android.support.v7.widget.helper.ItemTouchHelper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import database.StartAppEntry;

import helpers.PermissionHelper;

import java.util.List;

import ui.activities.AlertStartAppActivity;
import ui.view_elements.settings_elements.SettingsElement;

public class StartAppFragment extends MihrFragment {

    /**
     * Request code sent with the start-app permission request, distinct from the safety screen's
     * 1245.
     */
    public static final int START_APP_PERMISSIONS_REQUEST = 1289;
    private static final String TAG = StartAppFragment.class.getSimpleName();
    /**
     * Root view cached across onCreateView calls, so listeners and the adapter are set up only
     * once.
     */
    View view;
    SwitchCompat startAppSwitch;
    TextView buttonTappedCountTextView;
    LinearLayout changeButtonTappedCountContainer;
    LinearLayout startAppApplication;
    private RecyclerView recyclerView;
    private StartAppAdapter adapter;

    /**
     * The same list object handed to StartAppAdapter; setupView refills it in place, so the
     * adapter sees new contents without being replaced.
     */
    private List<StartAppEntry> data;

    private FloatingActionButton floatingActionButton;
    private TextView emptyListMsg;

    public static StartAppFragment newInstance() {
        return new StartAppFragment();
    }

    /**
     * Checking the switch runs its listener, which checks permissions again before showing the
     * dependent sections.
     */
    public void permissionGranted() {
        startAppSwitch.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setPremiumText(getString(R.string.start_app_free));
        // Runs on every resume, so entries added in AlertStartAppActivity appear when the user
        // returns to this screen.
        setupView();
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_start_app, container, false);

            startAppSwitch = (SwitchCompat) view.findViewById(R.id.start_app_switch);
            buttonTappedCountTextView = (TextView) view.findViewById(R.id.tapped_count);
            changeButtonTappedCountContainer = (LinearLayout) view.findViewById(R.id.change_button_tapped_count_container);
            startAppApplication = (LinearLayout) view.findViewById(R.id.start_app_application);
            floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);

            emptyListMsg = (TextView) view.findViewById(R.id.empty_app_list_text_view);
            data = StartAppEntry.getAll();

            adapter = new StartAppAdapter(data, getContext(), AppListType.DETAILS);

            recyclerView = (RecyclerView) view.findViewById(R.id.applications_list);
            recyclerView.setLayoutManager(new LinearLayoutManager(getContext()));
            recyclerView.setAdapter(adapter);
            // Tells RecyclerView that adapter changes do not alter its own size, so it can skip
            // measuring itself again.
            recyclerView.setHasFixedSize(true);

            // The state is restored before the switch listener is attached, so restoring it
            // neither saves the setting nor asks for permissions.
            if(MIMHRApplication.getInstance().isStartAppEnabled()) {
                changeButtonTappedCountContainer.setVisibility(LinearLayout.VISIBLE);
                startAppApplication.setVisibility(LinearLayout.VISIBLE);
                floatingActionButton.setVisibility(FloatingActionButton.VISIBLE);
                startAppSwitch.setChecked(true);
            } else {
                changeButtonTappedCountContainer.setVisibility(LinearLayout.GONE);
                startAppApplication.setVisibility(LinearLayout.GONE);
                floatingActionButton.setVisibility(FloatingActionButton.GONE);
                startAppSwitch.setChecked(false);
            }

            startAppSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // Stored before the permission check; a failed check saves true, then false
                    // after the reset below, which does not run this listener again.
                    MIMHRApplication.getInstance().setStartAppState(isChecked);
                    if(isChecked && !PermissionHelper.areStartAppPermissionsAllowed(getContext())) {
                        PermissionHelper.requestStartAppPermissions(getMainActivity(), START_APP_PERMISSIONS_REQUEST);
                        startAppSwitch.setChecked(false);
                        MIMHRApplication.getInstance().setStartAppState(false);
                    } else if(isChecked) {
                        changeButtonTappedCountContainer.setVisibility(LinearLayout.VISIBLE);
                        startAppApplication.setVisibility(LinearLayout.VISIBLE);
                        floatingActionButton.setVisibility(FloatingActionButton.VISIBLE);
                    } else {
                        changeButtonTappedCountContainer.setVisibility(LinearLayout.GONE);
                        startAppApplication.setVisibility(LinearLayout.GONE);
                        floatingActionButton.setVisibility(FloatingActionButton.GONE);
                    }
                }
            });

            // Adding an app happens in a separate activity; the list picks up the result through
            // setupView on resume.
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    openAlertStartActivity();
                }
            });

            adapter.setOnItemInteractionListener(new StartAppAdapter.ItemInteractionListener() {
                @Override
                public void onEnableChange(int position, boolean isChecked) {
                    // A row toggle saves the new active flag to that entry's database record at
                    // once.
                    StartAppEntry notification = data.get(position);
                    notification.setActive(isChecked);
                    notification.save();
                }

                @Override
                public void onLongClick(int adapterPosition) {

                }

                @Override
                public void onClick(int position) {

                }
            });

            // Only left swipes act; onMove turns down every drag, and a swipe removes that entry
            // through the adapter.
            ItemTouchHelper.Callback callback = new SwipeHelper(adapter);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(recyclerView);

            new ButtonTappedCount(getContext(), view);
        }

        return view;
    }

    private void setupView() {
        // Clearing and refilling keeps the list instance the adapter holds, rather than assigning
        // a new list it would not see.
        if(data != null) {
            data.clear();
        }

        data.addAll(StartAppEntry.getAll());

        // Non-premium users see the switch disabled, whatever its saved state.
        if(MIMHRApplication.getInstance().isPremium()) {
            startAppSwitch.setEnabled(true);
        } else {
            startAppSwitch.setEnabled(false);
        }

        if(hasData()) {
            recyclerView.setVisibility(View.VISIBLE);
            emptyListMsg.setVisibility(View.GONE);
        } else {
            recyclerView.setVisibility(View.GONE);
            emptyListMsg.setVisibility(View.VISIBLE);
        }

        // Redraws every row after the refill, since positions and contents may all have changed.
        adapter.notifyDataSetChanged();
    }

    private boolean hasData() {
        // True only for a list with at least one entry.
        return data != null && !data.isEmpty();
    }

    private void openAlertStartActivity() {
        Intent i = new Intent(getContext(), AlertStartAppActivity.class);
        getActivity().startActivity(i);
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_start_app);
    }

    public class SwipeHelper extends ItemTouchHelper.SimpleCallback {
        StartAppAdapter adapter;

        public SwipeHelper(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        public SwipeHelper(StartAppAdapter adapter) {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);

            this.adapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // The empty-list check reads the fragment's list, the same one the adapter was given,
            // after delete has run.
            adapter.delete(viewHolder.getAdapterPosition());
            if(hasData()) {
                recyclerView.setVisibility(View.VISIBLE);
                emptyListMsg.setVisibility(View.GONE);
            } else {
                recyclerView.setVisibility(View.GONE);
                emptyListMsg.setVisibility(View.VISIBLE);
            }

            adapter.notifyDataSetChanged();
        }
    }

    /**
     * Shows the stored tap count for starting the app and lets the user change it with a number
     * picker dialog.
     */
    public class ButtonTappedCount extends SettingsElement {

        public ButtonTappedCount(Context context, View view) {
            super(context, view);
        }

        @Override
        public void setup(View view) {
            // The label starts from the stored value, or 6 if none has been saved yet.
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

            LayoutInflater inflater = LayoutInflater.from(context);
            final View view = inflater.inflate(R.layout.dialog_tapped_count, null);

            final NumberPicker buttonTappedCount = (NumberPicker) view.findViewById(R.id.button_tapped_count_picker);
            // The picker allows 1 to 25 taps and opens on the current stored count.
            buttonTappedCount.setMinValue(1);
            buttonTappedCount.setMaxValue(25);
            buttonTappedCount.setValue(getButtonTappedCount());

            builderSingle.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // The value is saved first, then read back, so the label shows what the
                    // preferences now hold.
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
            // Stored under "start_app_tapped_count", a separate key from the safety screen's
            // count.
            getPreferences().put("start_app_tapped_count", tappedCount);
        }

        private int getButtonTappedCount() {
            // Defaults to 6 taps when nothing has been saved.
            return getPreferences().getInt("start_app_tapped_count", 6);
        }

    }
}
