package ui.fragments;

import android.app.Fragment;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.TextView;

import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.model.LatLng;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

/**
 * Place search field of the geo alarm screen. When the user submits the typed text it is looked
 * up with the Geocoder off the main thread, and the first address found is handed to the listener
 * as a Place named by the search text; no address or a lookup failure is reported as an error.
 */
public class MIHRPlaceAutocompleteFragment extends Fragment {

    private EditText _searchField;
    private PlaceSelectionListener _listener;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        _searchField = new EditText(inflater.getContext());
        _searchField.setSingleLine(true);
        _searchField.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        _searchField.setOnEditorActionListener(new TextView.OnEditorActionListener() {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
                findPlace(v.getText().toString());
                return true;
            }
        });
        return _searchField;
    }

    public void setOnPlaceSelectedListener(PlaceSelectionListener listener) {
        _listener = listener;
    }

    public void setText(CharSequence text) {
        _searchField.setText(text);
    }

    private void findPlace(final String query) {
        new AsyncTask<Void, Void, Void>() {
            List<Address> addresses;
            String error;
            Geocoder geocoder = new Geocoder(getActivity(), Locale.getDefault());

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    addresses = geocoder.getFromLocationName(query, 1);
                } catch (IOException e) {
                    error = e.getMessage();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (_listener == null) return;
                if (addresses == null || addresses.isEmpty()) {
                    // The fully qualified name, because AsyncTask.Status shadows the import here.
                    _listener.onError(new com.google.android.gms.common.api.Status(
                            com.google.android.gms.common.api.Status.ERROR,
                            error != null ? error : "No place found for " + query));
                    return;
                }
                Address address = addresses.get(0);
                // Address lines are joined with ", ", e.g. "Main St 1, Springfield".
                String addressText = "";
                for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                    addressText += (i > 0 ? ", " : "") + address.getAddressLine(i);
                }
                _listener.onPlaceSelected(new Place(query, addressText,
                        new LatLng(address.getLatitude(), address.getLongitude())));
            }
        }.execute();
    }
}
