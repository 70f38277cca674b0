/*
 * Settings screen for calling a contact: a switch turns the feature on or off, and while it is on
 * the tap-count row, the contact row and the add button are shown. The view is built once and
 * cached in the view field, so later onCreateView calls return the same views with the same
 * listeners. Turning the switch on saves the state; if call permissions are missing, it requests
 * them and turns the switch back off, and permissionGranted turns it on again. Contacts come from
 * ContactsEntryForCallFragment.getAll into a CallFragmentAdapter, are deleted by swiping left and
 * are added through a dialog. The tap count is kept in preferences under call_tapped_count.
 */
package ui.fragments;

import adapters.CallFragmentAdapter;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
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
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.NumberPicker;
import android.widget.TextView;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import database.ContactsEntryForCallFragment;

import helpers.PermissionHelper;

import java.util.List;

import ui.view_elements.settings_elements.SettingsElement;

public class CallFragment extends MihrFragment {
    /**
     * Cached root view; once it is set, onCreateView skips all setup.
     */
    View view;
    LinearLayout changeButtonTappedCountContainer;
    TextView buttonTappedCountTextView;
    TextView emptyListTextView;
    RecyclerView recyclerView;
    SwitchCompat callSwitch;
    LinearLayout callFriend;
    CallFragmentAdapter adapter;
    FloatingActionButton floatingActionButton;

    /**
     * Request code sent with the permission request, so that the result can be matched to this
     * screen.
     */
    public static final int CALL_PERMISSIONS_REQUEST = 2137;
    private static final String TAG = CallFragment.class.getSimpleName();

    public static CallFragment newInstance() {
        return new CallFragment();
    }

    /**
     * Checking the switch runs its listener, which saves the on state and, now that permissions
     * are present, shows the call controls.
     */
    public void permissionGranted() {
        callSwitch.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        setPremiumText(getString(R.string.call_free));
        // Needs onCreateView to have run, since callSwitch is set there. Only premium users can
        // change the switch; the saved on/off state is not changed here.
        callSwitch.setEnabled(MIMHRApplication.getInstance().isPremium());
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Views and listeners are wired only on the first call; after that the cached view is
        // returned as it is.
        if (view == null) {
            view = inflater.inflate(R.layout.fragment_call, container, false);

            callSwitch = (SwitchCompat) view.findViewById(R.id.call_switch);
            buttonTappedCountTextView =  (TextView) view.findViewById(R.id.tapped_count);
            emptyListTextView = (TextView) view.findViewById(R.id.empty_number_text_view);
            changeButtonTappedCountContainer = (LinearLayout) view.findViewById(R.id.change_button_tapped_count_container);
            callFriend = (LinearLayout) view.findViewById(R.id.call_friend);
            recyclerView = (RecyclerView) view.findViewById(R.id.number_list);
            floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
            // The contacts are read once, when the view is first built.
            adapter = new CallFragmentAdapter(getActivity(), getData(), view);
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            recyclerView.setNestedScrollingEnabled(false);

            // The saved state is applied before the listener is attached, so restoring it neither
            // saves the state again nor requests permissions.
            if (MIMHRApplication.getInstance().isCallEnabled()) {
                changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                callFriend.setVisibility(View.VISIBLE);
                floatingActionButton.setVisibility(View.VISIBLE);
                callSwitch.setChecked(true);
            } else {
                changeButtonTappedCountContainer.setVisibility(View.GONE);
                callFriend.setVisibility(View.GONE);
                floatingActionButton.setVisibility(View.GONE);
                callSwitch.setChecked(false);
            }

            callSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The requested state is saved before the permission check. When permissions
                    // are missing, it is reset after setChecked(false), which does not call this
                    // listener again from inside it.
                    MIMHRApplication.getInstance().setCallState(isChecked);
                    // Only switching on checks permissions; switching off always hides the call
                    // controls.
                    if (isChecked && !PermissionHelper.areCallPermissionsAllowed(getContext())) {
                        PermissionHelper.requestCallPermissions(getMainActivity(), CALL_PERMISSIONS_REQUEST);
                        callSwitch.setChecked(false);
                        MIMHRApplication.getInstance().setCallState(false);
                    } else if (isChecked) {
                        changeButtonTappedCountContainer.setVisibility(View.VISIBLE);
                        callFriend.setVisibility(View.VISIBLE);
                        floatingActionButton.setVisibility(View.VISIBLE);
                    } else {
                        changeButtonTappedCountContainer.setVisibility(View.GONE);
                        callFriend.setVisibility(View.GONE);
                        floatingActionButton.setVisibility(View.GONE);
                    }
                }
            });

            // Swiping a row to the left deletes that contact through the adapter.
            ItemTouchHelper.Callback callback = new SwipeHelper(adapter);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(recyclerView);
            // Both are built after every view field is assigned, because their setup reads
            // floatingActionButton, buttonTappedCountTextView and the tap-count container. The
            // instances are not kept, so their work is done while they are constructed.
            new ButtonTappedCount(getContext(), view);
            new AddContact(getContext(), view);
        }
        return view;
    }

    public static List<ContactsEntryForCallFragment> getData() {
        return ContactsEntryForCallFragment.getAll();
    }

    /**
     * Removes contacts from the adapter it is given when a row is swiped.
     */
    public class SwipeHelper extends ItemTouchHelper.SimpleCallback {
        CallFragmentAdapter adapter;

        public SwipeHelper(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        public SwipeHelper(CallFragmentAdapter adapter) {
            // Up and down are given as drag directions, but onMove returns false, so rows are
            // never reordered.
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);
            this.adapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, final int direction) {
            // Deletes at the holder's current adapter position. This can be NO_POSITION if the
            // item is already being removed, and then nothing is deleted.
            if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
                adapter.delete(viewHolder.getAdapterPosition());
        }
    }

    /**
     * Ties the add button to a dialog that asks for a name and a number.
     */
    public class AddContact extends SettingsElement {

        public AddContact(Context context, View view) {
            super(context, view);
        }

        @Override
        public void setup(View view) {
            this.containerView = view;
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The dialog opens only while the list is empty, so this button can add a
                    // contact only when none is stored.
                    if (adapter.getItemCount() == 0) {
                        showAddContactDialog();
                    }
                }
            });
        }

        private void showAddContactDialog() {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);
            View view = LayoutInflater.from(context).inflate(R.layout.dialog_add_number, null);

            final EditText nameEditText = (EditText) view.findViewById(R.id.editText1);
            final EditText numberEditText = (EditText) view.findViewById(R.id.editText2);
            builderSingle.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // matches("") is true only for an empty number; an empty name is accepted, and
                    // so is a number made of spaces.
                    if(numberEditText.getText().toString().matches("")) {
                        // The add dialog closes when OK is pressed, so nothing is added and the
                        // user has to open it again.
                        showConfirmationDialog(context.getString(R.string.enter_number));
                    } else {
                        adapter.add(nameEditText.getText().toString(), numberEditText.getText().toString());
                    }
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
    }

    /**
     * Shows the saved tap count, which defaults to 8 when none is stored; a tap on the row opens
     * showTappedCountDialog to change it.
     */
    public class ButtonTappedCount extends SettingsElement {

        public ButtonTappedCount(Context context, View view) {
            super(context, view);
        }

        @Override
        public void setup(View view) {
            // Shows the stored count when the view is first built.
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

            // The picker limits the count to 1 through 25 and starts at the stored value; Cancel
            // leaves the stored count unchanged.
            buttonTappedCount.setMinValue(1);
            buttonTappedCount.setMaxValue(25);
            buttonTappedCount.setValue(getButtonTappedCount());
            builderSingle.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setButtonTappedCount(buttonTappedCount.getValue());
                    // The label is read back from preferences, so it shows the value that was
                    // stored.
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
            // Stored under call_tapped_count, the same key that getButtonTappedCount reads.
            getPreferences().put("call_tapped_count", tappedCount);
        }

        private int getButtonTappedCount() {
            return getPreferences().getInt("call_tapped_count", 8);
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.call_to_friend);
    }
}
