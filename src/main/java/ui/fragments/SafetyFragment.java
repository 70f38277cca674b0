/*
 * Runs the security-circle settings screen: a switch for the feature, a police-siren switch, a
 * tap-count setting and a list of emergency contacts kept in the database. onCreateView inflates
 * the layout once, reads the saved switch states from the application object and shows or hides
 * the dependent sections to match. The switch listeners write changes back and apply the same
 * visibility rules. ContactsAdapter holds the list from ContactsEntry.getAll() and writes each add
 * and swipe-delete to the database as well. The inner SettingsElement subclasses attach the
 * add-contact and tap-count dialogs to views the fragment holds, and onResume locks the main
 * switch for non-premium users.
 */
package ui.fragments;

import activeandroid.query.Delete;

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

import database.ContactsEntry;

import helpers.PermissionHelper;

import java.util.List;

import ui.view_elements.settings_elements.SettingsElement;

public class SafetyFragment extends MihrFragment {
    /**
     * Request code sent with the security permission request; it differs from
     * START_APP_PERMISSIONS_REQUEST (1289), so the two permission results carry distinct codes.
     */
    public static final int SAFETY_PERMISSIONS_REQUEST = 1245;

    private static final String TAG = SafetyFragment.class.getSimpleName();
    /**
     * Root view cached across onCreateView calls; once set, later calls return it as is, without
     * inflating again or adding a second set of listeners.
     */
    View view;
    SwitchCompat securityCircleSwitch;
    SwitchCompat policeSirenSwitch;
    RecyclerView recyclerView;
    TextView buttonTappedCountTextView;
    LinearLayout changeButtonTappedCountContainer;
    LinearLayout policeSirenContainer;
    LinearLayout peopleInYourSecurityCircle;
    /**
     * Shared by SwipeHelper, which deletes through it, and by the add-contact dialog, which adds
     * through it.
     */
    ContactsAdapter adapter;
    FloatingActionButton floatingActionButton;
    TextView emptyListTextView;

    public static SafetyFragment newInstance() {
        return new SafetyFragment();
    }

    /**
     * Checking the switch fires its listener when the state changes, so permissions are checked
     * again and the dependent sections are shown only if they now pass.
     */
    public void permissionGranted() {
        securityCircleSwitch.setChecked(true);
    }

    @Override
    public void onResume() {
        super.onResume();
        // onResume runs after onCreateView, so the switch exists here; for a non-premium user it
        // is disabled whatever its saved state, so the feature cannot be toggled from this screen.
        setPremiumText(getString(R.string.safety_free));
        securityCircleSwitch.setEnabled((MIMHRApplication.getInstance().isPremium()) ? true : false);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        if(view == null) {
            view = inflater.inflate(R.layout.fragment_safety, container, false);

            securityCircleSwitch = (SwitchCompat) view.findViewById(R.id.security_circle);
            policeSirenSwitch = (SwitchCompat) view.findViewById(R.id.police_siren);
            buttonTappedCountTextView = (TextView) view.findViewById(R.id.tapped_count);
            emptyListTextView = (TextView) view.findViewById(R.id.empty_list_text_view);
            changeButtonTappedCountContainer = (LinearLayout) view.findViewById(R.id.change_button_tapped_count_container);
            policeSirenContainer = (LinearLayout) view.findViewById(R.id.police_siren_container);
            peopleInYourSecurityCircle = (LinearLayout) view.findViewById(R.id.people_in_your_security_circle);
            recyclerView = (RecyclerView) view.findViewById(R.id.contacts_list_view);
            floatingActionButton = (FloatingActionButton) view.findViewById(R.id.floating_action_button);
            // The adapter keeps this list object and edits it directly in add and delete, so the
            // screen and the list stay in step without reloading from the database.
            adapter = new ContactsAdapter(getActivity(), getData());
            recyclerView.setAdapter(adapter);
            recyclerView.setLayoutManager(new LinearLayoutManager(getActivity()));
            // With nested scrolling off, the contact list does not run its own nested scroll
            // inside the page layout.
            recyclerView.setNestedScrollingEnabled(false);

            // The checked state is restored here, before any listener is attached below, so
            // restoring it neither writes the setting back nor asks for permissions.
            if(MIMHRApplication.getInstance().isSecurityCircleEnabled()) {
                changeButtonTappedCountContainer.setVisibility(LinearLayout.VISIBLE);
                peopleInYourSecurityCircle.setVisibility(LinearLayout.VISIBLE);
                floatingActionButton.setVisibility(FloatingActionButton.VISIBLE);
                policeSirenContainer.setVisibility(LinearLayout.VISIBLE);
                securityCircleSwitch.setChecked(true);
            } else {
                changeButtonTappedCountContainer.setVisibility(LinearLayout.GONE);
                peopleInYourSecurityCircle.setVisibility(LinearLayout.GONE);
                floatingActionButton.setVisibility(FloatingActionButton.GONE);
                policeSirenContainer.setVisibility(LinearLayout.GONE);
                securityCircleSwitch.setChecked(false);
            }

            policeSirenSwitch.setChecked(MIMHRApplication.getInstance().isPoliceSirenEnabled());

            securityCircleSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                    // The setting is stored before the permission check, so a denied check first
                    // saves true, then false after the setChecked(false) below, which does not
                    // re-enter this listener.
                    MIMHRApplication.getInstance().setSecurityCircleState(isChecked);
                    // If permissions are missing, the system prompt is requested and the switch is
                    // turned back off; permissionGranted can check it again later.
                    if(isChecked && !PermissionHelper.areSecurityPermissionsAllowed(getContext())) {
                        PermissionHelper.requestSecurityPermissions(getMainActivity(), SAFETY_PERMISSIONS_REQUEST);
                        securityCircleSwitch.setChecked(false);
                        MIMHRApplication.getInstance().setSecurityCircleState(false);
                    } else if(isChecked) {
                        changeButtonTappedCountContainer.setVisibility(LinearLayout.VISIBLE);
                        peopleInYourSecurityCircle.setVisibility(LinearLayout.VISIBLE);
                        floatingActionButton.setVisibility(FloatingActionButton.VISIBLE);
                        policeSirenContainer.setVisibility(LinearLayout.VISIBLE);
                    } else {
                        changeButtonTappedCountContainer.setVisibility(LinearLayout.GONE);
                        peopleInYourSecurityCircle.setVisibility(LinearLayout.GONE);
                        floatingActionButton.setVisibility(FloatingActionButton.GONE);
                        policeSirenContainer.setVisibility(LinearLayout.GONE);
                    }
                }
            });

            policeSirenSwitch.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(CompoundButton compoundButton, boolean isChecked) {
                    MIMHRApplication.getInstance().setPoliceSirenSwitch(isChecked);
                }
            });

            // Up and down drags are declared but onMove turns down every move, so the only action
            // is a left swipe, which deletes that contact.
            ItemTouchHelper.Callback callback = new SwipeHelper(adapter);
            ItemTouchHelper helper = new ItemTouchHelper(callback);
            helper.attachToRecyclerView(recyclerView);

            // These objects are not kept; what lasts are the click listeners and text they put on
            // the fragment's views.
            new ButtonTappedCount(getContext(), view);
            new AddContact(getContext(), view);
        }

        return view;
    }

    /**
     * Loads every stored contact; the returned list becomes the adapter's working copy.
     */
    public static List<ContactsEntry> getData() {
        return ContactsEntry.getAll();
    }

    /**
     * Turns a left swipe on a contact row into adapter.delete for that row's position.
     */
    public class SwipeHelper extends ItemTouchHelper.SimpleCallback {
        ContactsAdapter adapter;

        public SwipeHelper(int dragDirs, int swipeDirs) {
            super(dragDirs, swipeDirs);
        }

        public SwipeHelper(ContactsAdapter adapter) {
            super(ItemTouchHelper.UP | ItemTouchHelper.DOWN, ItemTouchHelper.LEFT);

            this.adapter = adapter;
        }

        @Override
        public boolean onMove(RecyclerView recyclerView, RecyclerView.ViewHolder viewHolder, RecyclerView.ViewHolder target) {
            // Returning false leaves rows in place, so contacts are never reordered.
            return false;
        }

        @Override
        public void onSwiped(RecyclerView.ViewHolder viewHolder, int direction) {
            // getAdapterPosition() can be NO_POSITION (-1) while a layout is pending; such a swipe
            // deletes nothing.
            if (viewHolder.getAdapterPosition() != RecyclerView.NO_POSITION)
                adapter.delete(viewHolder.getAdapterPosition());
        }
    }

    @Override
    public String getTitle() {
        return getString(R.string.settings_security_circle);
    }

    /**
     * Binds each ContactsEntry to a custom_row view and also switches emptyListTextView on and off
     * as rows are added, removed or created.
     */
    class ContactsAdapter extends RecyclerView.Adapter<ContactsAdapter.ContactsHolder> {
        private LayoutInflater inflater;
        List<ContactsEntry> data;

        public ContactsAdapter(Context context, List<ContactsEntry> data) {
            inflater = LayoutInflater.from(context);
            this.data = data;
        }

        /**
         * The new entry is saved to the database first, then added to the end of the in-memory
         * list. The whole list is refreshed through the fragment's adapter field, which is this
         * object, and the empty message is hidden because at least one row now exists.
         */
        public void add(String name, String number, String mail) {
            ContactsEntry contactsEntry = new ContactsEntry();
            contactsEntry.setName(name);
            contactsEntry.setNumber(number);
            contactsEntry.setMail(mail);

            contactsEntry.save();
            data.add(contactsEntry);
            adapter.notifyDataSetChanged();
            emptyListTextView.setVisibility(View.GONE);
        }

        /**
         * The database row is deleted by the entry's id before the list entry is dropped, because
         * the id is read from the list. Example: with three contacts, deleting position 1 removes
         * the second row from the database, leaves two entries, and announces the removal at 1;
         * the empty message stays hidden because two remain.
         */
        public void delete(int position) {
            new Delete().from(ContactsEntry.class).where("id=?", data.get(position).getId()).execute();
            data.remove(position);
            notifyItemRemoved(position);
            // Rows after the removed one move up by one position, so they are rebound from that
            // position onward.
            notifyItemRangeChanged(position, data.size());

            if(getItemCount() == 0) {
                emptyListTextView.setVisibility(View.VISIBLE);
            }
        }

        @Override
        public ContactsHolder onCreateViewHolder(ViewGroup parent, int viewType) {
            View view = inflater.inflate(R.layout.custom_row, parent, false);
            ContactsHolder holder = new ContactsHolder(view);

            // This runs only while row views are being created; add and delete handle the switches
            // to and from an empty list.
            if(getItemCount() == 0) {
                emptyListTextView.setVisibility(View.VISIBLE);
            } else {
                emptyListTextView.setVisibility(View.GONE);
            }

            return holder;
        }

        @Override
        public void onBindViewHolder(ContactsHolder holder, int position) {
            // Name, number and mail are read from the entry at this position each time a recycled
            // row is rebound.
            holder.name.setText(data.get(position).getName());
            holder.number.setText(data.get(position).getNumber());
            holder.mail.setText(data.get(position).getMail());
        }

        @Override
        public int getItemCount() {
            return data.size();
        }

        /**
         * Holds the row's text views so binding does not look them up again.
         */
        class ContactsHolder extends RecyclerView.ViewHolder {
            TextView name, number, mail;
            LinearLayout listContainer;

            public ContactsHolder(View itemView) {
                super(itemView);

                name = (TextView)itemView.findViewById(R.id.listTextName);
                number = (TextView)itemView.findViewById(R.id.listTextNumber);
                mail = (TextView)itemView.findViewById(R.id.listTextMail);
                listContainer = (LinearLayout) itemView.findViewById(R.id.listContainer);
            }
        }
    }

    /**
     * Adds contacts: the floating button opens a dialog whose OK button passes the typed fields to
     * the fragment's adapter.
     */
    public class AddContact extends SettingsElement {

        public AddContact(Context context, View view) {
            super(context, view);
        }

        @Override
        public void setup(View view) {
            // Keeps the fragment's root view as this element's container before wiring the
            // floating button.
            this.containerView = view;
            floatingActionButton.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    showAddContactDialog();
                }
            });
        }

        private void showAddContactDialog() {
            AlertDialog.Builder builderSingle = new AlertDialog.Builder(context);

            LayoutInflater inflater = LayoutInflater.from(context);
            // Inflated with no parent because the dialog attaches the view through setView.
            final View view = inflater.inflate(R.layout.dialog_add_contact, null);

            final EditText nameEditText = (EditText) view.findViewById(R.id.editText1);
            final EditText numberEditText = (EditText) view.findViewById(R.id.editText2);
            final EditText mailEditText = (EditText) view.findViewById(R.id.editText3);

            builderSingle.setPositiveButton(context.getString(R.string.ok), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    // Only the number is required: an empty number shows the enter_number message
                    // and saves nothing, while name and mail may be empty. A number of "  " does
                    // not match the empty pattern, so it is saved as it is.
                    if(numberEditText.getText().toString().matches("")) {
                        showConfirmationDialog(context.getString(R.string.enter_number));
                    } else {
                        // The adapter saves the contact to the database and adds it to the visible
                        // list in one step.
                        SafetyFragment.this.adapter.add(nameEditText.getText().toString(), numberEditText.getText().toString(), mailEditText.getText().toString());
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
     * Shows the stored tap count for the security circle and lets the user change it with a number
     * picker dialog.
     */
    public class ButtonTappedCount extends SettingsElement {

        public ButtonTappedCount(Context context, View view) {
            super(context, view);
        }

        @Override
        public void setup(View view) {
            // The label starts from the stored value, or 7 if none has been saved yet.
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
            // Stored under "safety_tapped_count", a separate key from the start-app screen's
            // count, so each feature keeps its own number.
            getPreferences().put("safety_tapped_count", tappedCount);
        }

        private int getButtonTappedCount() {
            // Defaults to 7 taps when nothing has been saved.
            return getPreferences().getInt("safety_tapped_count", 7);
        }

    }
}
