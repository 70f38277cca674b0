/*
 * ArrayAdapter for heart-rate samples shown in a plain list view, one row per entry with date,
 * heart rate and steps per minute. getView reuses the convert view when one is given and otherwise
 * inflates the current layout id, which setView can change. Every sub-view is looked up by id and
 * null-checked, so layouts that lack some of them still work.
 */
package adapters;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.elmebex.mimhr.R;

import database.HeartRateEntry;

import helpers.TimeHelper;

import java.util.List;

public class HeartRateAdapter extends ArrayAdapter<HeartRateEntry> {
    /**
     * Default row layout; setView replaces it only for rows inflated afterwards, while recycled
     * convert views keep the layout they were built with.
     */
    private int viewId = R.layout.heart_rate_stats_list_item;

    public HeartRateAdapter(Context context, int textViewResourceId) {
        super(context, textViewResourceId);
    }

    public HeartRateAdapter(Context context, int resource, List<HeartRateEntry> items) {
        super(context, resource, items);
    }

    public void setView(int viewId){
        this.viewId = viewId;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        View v = convertView;

        if (v == null) {
            LayoutInflater vi = LayoutInflater.from(getContext());
            // Inflated without a parent, so the layout's root layout parameters are not applied.
            v = vi.inflate(viewId, null);
        }

        HeartRateEntry heartRateEntry = getItem(position);

        // A null item leaves the row untouched, so a recycled view keeps showing its previous
        // entry.
        if (heartRateEntry != null) {
            TextView date = (TextView) v.findViewById(R.id.stats_date);
            TextView hr = (TextView) v.findViewById(R.id.stats_heart_rate);
            TextView avg = (TextView) v.findViewById(R.id.stats_avg);
            ImageView arrow = (ImageView) v.findViewById(R.id.stats_list_arrow);
            TextView spm = (TextView) v.findViewById(R.id.steps_value);
            TextView spmLabel = (TextView) v.findViewById(R.id.steps_label);

            // The average label and arrow are hidden but keep their space (INVISIBLE rather than
            // GONE).
            if(avg != null) {
                avg.setVisibility(View.INVISIBLE);
            }
            if(arrow != null) {
                arrow.setVisibility(View.INVISIBLE);
            }

            if(date != null) {
                // The entry's timestamp is passed straight to TimeHelper for formatting.
                date.setText(TimeHelper.getReadeableDate(heartRateEntry.timestamp));
            }
            if(hr != null) {
                hr.setText(String.valueOf(heartRateEntry.heartRate));
            }

            // The steps value and its label are shown only when the layout has both views.
            if(spm != null && spmLabel != null) {
                spm.setVisibility(View.VISIBLE);
                spmLabel.setVisibility(View.VISIBLE);
                spm.setText(String.valueOf(heartRateEntry.stepsPerMinute));
            }

        }

        return v;
    }
}
