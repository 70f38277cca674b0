package adapters;

import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.TextView;

import ble.MiBandDevice;

import java.util.List;

/**
 * Lists found bands, one row each with the band's name and address in android.R.id.text1.
 */
public class BandAdapter extends ArrayAdapter<MiBandDevice> {

    // Null keeps the row layout's own colour.
    private Integer textColor;

    public BandAdapter(Context context, int resource, List<MiBandDevice> bands) {
        super(context, resource, android.R.id.text1, bands);
    }

    public void setTextColor(int textColor) {
        this.textColor = textColor;
        notifyDataSetChanged();
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        View view = super.getView(position, convertView, parent);
        TextView text = (TextView) view.findViewById(android.R.id.text1);
        MiBandDevice band = getItem(position);
        // The name is null while the system has not resolved it; the address is always known.
        text.setText(band.getName() == null ? band.getAddress() : band.getName() + "\n" + band.getAddress());
        if (textColor != null) {
            text.setTextColor(textColor);
        }
        return view;
    }
}
