/*
 * Backs a list of saved contacts (name and number) and keeps two controls of the host view in step
 * with whether the list is empty. The constructor looks up an empty-list text and a floating
 * action button in the given view. add saves a new entry to the database and appends it, which
 * hides both controls. delete removes an entry from the database and the list, and shows both
 * controls again when the list becomes empty.
 */
package adapters;

import activeandroid.query.Delete;

import android.content.Context;
import android.support.design.widget.FloatingActionButton;
import android.support.v7.widget.RecyclerView;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.elmebex.mimhr.R;

import database.ContactsEntryForCallFragment;

import java.util.List;

public class CallFragmentAdapter extends RecyclerView.Adapter<CallFragmentAdapter.MyViewHolder> {

    private Context context;
    private LayoutInflater inflater;
    private View view;
    /**
     * The caller's list is stored by reference and changed in place by add and delete.
     */
    List<ContactsEntryForCallFragment> data;
    private TextView emptyListTextView;
    private FloatingActionButton floatingActionButton;

    public CallFragmentAdapter(Context context, List<ContactsEntryForCallFragment> data, View view){
        this.context=context;
        inflater= LayoutInflater.from(context);
        this.data=data;
        this.view=view;
        // Both controls must exist in the passed view; they are found once here and used by add,
        // delete and onCreateViewHolder.
        emptyListTextView=(TextView)view.findViewById(R.id.empty_number_text_view);
        floatingActionButton=(FloatingActionButton) view.findViewById(R.id.floating_action_button);
    }

    // Save a new contact and append it to the end of the list
    public void add(String name, String number) {
        ContactsEntryForCallFragment contactsEntry=new ContactsEntryForCallFragment();
        contactsEntry.setName(name);
        contactsEntry.setNumber(number);
        // The entry is saved before it is added to the list, so it has a database id that delete
        // can use later.
        contactsEntry.save();

        data.add(contactsEntry);
        // Rebinds every row, not just the new last one.
        notifyDataSetChanged();

        emptyListTextView.setVisibility(View.GONE);
        // The action button is shown only while the list is empty, so it disappears once an entry
        // exists.
        floatingActionButton.setVisibility(View.GONE);
    }

    // Remove the item at the given position from the database and the list
    public void delete(int position) {

        // The id is read before the list entry is removed; the database row and the list item are
        // then dropped in that order.
        new Delete().from(ContactsEntryForCallFragment.class).where("id=?",data.get(position).getId()).execute();
        data.remove(position);
        notifyItemRemoved(position);
        // Rebinds rows from the removed position onward, so their displayed content matches the
        // shifted list.
        notifyItemRangeChanged(position, data.size());

        if(getItemCount() == 0){
            floatingActionButton.setVisibility(View.VISIBLE);
            emptyListTextView.setVisibility(View.VISIBLE);
        }
    }

    @Override
    public CallFragmentAdapter.MyViewHolder onCreateViewHolder(ViewGroup parent, int viewType) {
        View view= inflater.inflate(R.layout.custom_row_for_call_fragment, parent, false);
        MyViewHolder holder=new MyViewHolder(view);

        // The empty-text state is recomputed from the current count each time a row view is
        // created.
        if(getItemCount() == 0){
            emptyListTextView.setVisibility(View.VISIBLE);
        }
        else{
            emptyListTextView.setVisibility(View.GONE);
        }

        return holder;
    }

    @Override
    public void onBindViewHolder(CallFragmentAdapter.MyViewHolder holder, int position) {

        ContactsEntryForCallFragment current= data.get(position);
        holder.listTextName.setText(current.getName());
        holder.listTextNumber.setText(current.getNumber());
    }

    @Override
    public int getItemCount() {
        return data.size();
    }

    class MyViewHolder extends RecyclerView.ViewHolder {
        TextView listTextName;
        TextView listTextNumber;
        public MyViewHolder(View itemView) {
            super(itemView);
            listTextName =(TextView)itemView.findViewById(R.id.listTextName);
            listTextNumber =(TextView) itemView.findViewById(R.id.listTextNumber);
        }
    }
}
