/*
 * Shared RecyclerView base for the statistics lists: subclasses supply row creation and binding
 * through two abstract hooks, and this class owns the item list and the gestures. A tap on a row
 * passes its model to the owning BaseStatsFragment through modelClicked. A long press asks for
 * confirmation in an AlertDialog and, on the positive button, hands the model to modelDeleted. The
 * adapter does not remove the row itself; updating the list is left to the fragment.
 */
package adapters;

import activeandroid.Model;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.view.ViewGroup;

import com.elmebex.mimhr.R;

import java.util.ArrayList;
import java.util.List;

import ui.fragments.BaseStatsFragment;

/**
 * T is the stored model type and V the subclass's holder, which must extend the inner ViewHolder
 * so that every row gets the click and long-click handling.
 */
public abstract class BaseStatsAdapter<T extends Model, V extends BaseStatsAdapter.ViewHolder>
        extends RecyclerView.Adapter<V> {

    protected Context context;
    protected List<T> data;
    /**
     * Receives every click and delete request; holders call it directly.
     */
    protected BaseStatsFragment<T, V> fragment;

    public BaseStatsAdapter(BaseStatsFragment<T, V> fragment, Context context) {
        this.fragment = fragment;
        this.context = context;
    }

    @Override
    public int getItemCount() {
        return getData().size();
    }

    @Override
    public void onBindViewHolder(V holder, int position) {
        bindViewHolder(holder, getData().get(position));
    }

    @Override
    public V onCreateViewHolder(ViewGroup parent, int viewType) {
        return createCustomViewHolder(parent, viewType);
    }

    /**
     * Lazily creates an empty list, so getItemCount returns 0 and binding never sees a null list
     * before data is assigned. Every access in this class goes through here.
     */
    public List<T> getData(){
        if(data == null) {
            data = new ArrayList<>();
        }
        return data;
    }

    /**
     * Called from onBindViewHolder with the entry already looked up by position.
     */
    abstract void bindViewHolder(V holder, T entry);
    /**
     * Called from onCreateViewHolder; the viewType is passed through unchanged.
     */
    abstract V createCustomViewHolder(ViewGroup parent, int viewType);

    /**
     * Inner class, so its listeners reach the adapter's context, fragment and getData.
     */
    public class ViewHolder extends RecyclerView.ViewHolder {
        View baseView;

        public ViewHolder(View itemView) {
            super(itemView);
            baseView = itemView;
            baseView.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The row's current adapter position is looked up at click time, not bind
                    // time, so reordering does not misdirect the click; a row being removed has
                    // none.
                    if (getAdapterPosition() != RecyclerView.NO_POSITION) {
                        fragment.modelClicked(getData().get(getAdapterPosition()));
                    }
                }
            });
            baseView.setOnLongClickListener(new View.OnLongClickListener() {
                @Override
                public boolean onLongClick(View v) {
                    // Long-click shows a confirm dialog; deletion happens only on the positive
                    // button, of the entry long-clicked, even if the list changes meanwhile.
                    if (getAdapterPosition() == RecyclerView.NO_POSITION) {
                        // Consumes the press without showing a dialog when the row has no
                        // position.
                        return true;
                    }
                    // The entry is captured now, so the dialog acts on this object, not on
                    // whatever occupies the position later.
                    final T clicked = getData().get(getAdapterPosition());
                    AlertDialog.Builder builderSingle =
                            new AlertDialog.Builder(context);
                    builderSingle.setPositiveButton(context.getString(R.string.delete), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            if(clicked != null) {
                                fragment.modelDeleted(clicked);
                            }
                        }
                    });
                    builderSingle.setNegativeButton(context.getString(R.string.cancel), new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(DialogInterface dialog, int which) {
                            dialog.dismiss();
                        }
                    });
                    // The dialog is built fresh on each long press with the adapter's context.
                    builderSingle.setMessage(context.getString(R.string.do_you_want_to_delete_this_entry));
                    builderSingle.show();
                    return true;
                }
            });
        }
    }
}
