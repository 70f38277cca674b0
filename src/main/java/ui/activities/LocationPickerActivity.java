/*
 * Lets the user pick a point and a radius on a Google map for a geo alarm, then saves it and
 * re-registers its proximity alert through the application. A place comes either from the
 * autocomplete fragment, which supplies coordinates and address together, or from a long press on
 * the map, which sets the coordinates at once and fills in the address later by reverse geocoding.
 * The seek bar holds the radius in meters and drives both the label and the drawn circle. When the
 * screen is started with an alarm ID it edits that alarm: the alarm's values are loaded once the
 * map is ready, and the menu offers removal.
 */
package ui.activities;

import activeandroid.Cache;

import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.os.AsyncTask;
import android.os.Bundle;
import android.support.v7.app.AlertDialog;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.SeekBar;
import android.widget.TextView;

import com.google.android.gms.common.api.Status;
import com.google.android.gms.location.places.Place;
import com.google.android.gms.location.places.ui.PlaceSelectionListener;
import com.google.android.gms.maps.CameraUpdate;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.Circle;
import com.google.android.gms.maps.model.CircleOptions;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;
import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import database.GeoAlarm;

import java.io.IOException;
import java.util.List;
import java.util.Locale;

import ui.fragments.MIHRPlaceAutocompleteFragment;

public class LocationPickerActivity extends TrackableActivity {

    public static final int LOCATION_PERMISSION_REQUEST = 1032;
    /**
     * Largest radius the seek bar allows, in meters, since the progress value is used directly as
     * the radius.
     */
    private static final int PROGRESS_MAX = 10000;
    /**
     * Intent extra holding the ID of an alarm to edit; when it is absent, -1 is read and a new
     * alarm is created on save.
     */
    public static final String GEO_ALARM = "arg_geo_alarm";

    private Intent _currentIntent;
    private GoogleMap _map;
    /**
     * _selectedLatLng and _selectedAddress together form the pending choice; saving writes nothing
     * unless both are non-null.
     */
    private LatLng _selectedLatLng;
    private String _selectedAddress;
    private SeekBar _radiusSeekBar;
    private TextView _radiusTextView;
    private GeoAlarm _editableAlarm;
    private Circle _circle;
    private MIHRPlaceAutocompleteFragment _autocompleteFragment;

    /**
     * Autocomplete choice: centers the camera, redraws marker and circle, and sets both address
     * and coordinates; errors are ignored, so the previous choice stays.
     */
    private PlaceSelectionListener _placeSelectedListener = new PlaceSelectionListener() {
        @Override
        public void onPlaceSelected(Place place) {
            setCamera(place.getLatLng());
            addMarker(place.getLatLng(), place.getName().toString(), place.getAddress().toString());
            _selectedAddress = place.getAddress().toString();
            _selectedLatLng = place.getLatLng();
        }

        @Override
        public void onError(Status status) {
        }
    };

    /**
     * The map arrives asynchronously, so _map stays null until this runs; the marker, circle and
     * camera methods dereference _map and rely on this having run.
     */
    private OnMapReadyCallback _getMapCallback = new OnMapReadyCallback() {
        @Override
        public void onMapReady(GoogleMap googleMap) {
            _map = googleMap;
            setupMap();
        }
    };

    /**
     * Long press: the marker is titled with the latitude, the coordinates are taken at once, and
     * the address is resolved in the background, so until that finishes, or when it fails,
     * _selectedAddress holds the coordinates.
     */
    private GoogleMap.OnMapLongClickListener _longClickListener = new GoogleMap.OnMapLongClickListener() {
        @Override
        public void onMapLongClick(LatLng latLng) {
            addMarker(latLng, String.valueOf(latLng.latitude), String.valueOf(latLng.longitude));
            _selectedLatLng = latLng;
            _selectedAddress = latLng.latitude + ", " + latLng.longitude;
            setSelectedPlaceName(_selectedLatLng);
        }

    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_location_picker);

        long geoAlarmID = getIntent().getLongExtra(GEO_ALARM, -1);

        if (geoAlarmID != -1) {
            _editableAlarm = GeoAlarm.getByID(geoAlarmID);
            // Rebuilds the menu now that _editableAlarm is set, so onCreateOptionsMenu keeps the
            // remove item.
            invalidateOptionsMenu();
        }

        initViews();
    }


    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu, menu);
        menu.setGroupVisible(R.id.geo_alarm_menu, true);

        // Removal only applies to an existing alarm, so a new alarm gets no remove item.
        if (_editableAlarm == null)
            menu.removeItem(R.id.remove_alarm);

        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        boolean result = false;
        switch (item.getItemId()) {

            case android.R.id.home:
                closeActivity();
                break;
            case R.id.save_alarm:
                closeScreenWithSave();
                break;

            case R.id.remove_alarm:
                removeAlarm();
                break;

            default:
                break;
        }
        return result;
    }

    /**
     * Asks for confirmation; on yes it deletes the stored alarm, drops its proximity alert and
     * leaves with RESULT_CANCELED. With no alarm loaded, yes does nothing.
     */
    private void removeAlarm() {
        AlertDialog.Builder builder = new AlertDialog.Builder(this);
        builder.setMessage(getString(R.string.are_you_sure_to_remove_alarm));
        builder.setPositiveButton(getString(R.string.yes), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                if (_editableAlarm != null) {
                    _editableAlarm.delete();
                    ((MIMHRApplication) getApplication()).removeProximityAlert(_editableAlarm);
                    closeActivity();
                }
            }
        });
        builder.setNegativeButton(getString(R.string.cancel), new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                dialog.dismiss();
            }
        });
        builder.show();
    }

    private void initViews() {
        initMap();
        _autocompleteFragment = (MIHRPlaceAutocompleteFragment)
                getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment);

        _autocompleteFragment.setOnPlaceSelectedListener(_placeSelectedListener);

        _radiusSeekBar = (SeekBar) findViewById(R.id.radius_progress_bar);
        _radiusSeekBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                setBarProgress(progress);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {

            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        _radiusTextView = (TextView) findViewById(R.id.radius_text_value);

        // Default radius of 50 m; in edit mode setupMap later replaces it with the stored radius
        // once the map is ready.
        int initialProgress = 50;
        initProgress(initialProgress);
    }

    private void initMap() {
        MapFragment mapFragment = (MapFragment) getFragmentManager().findFragmentById(R.id.map_fragment);
        mapFragment.getMapAsync(_getMapCallback);
    }

    /**
     * Clears everything on the map first, so only one marker and one circle exist at a time; the
     * circle takes the current seek bar radius.
     */
    public void addMarker(LatLng latLng, String name, String address) {
        _map.clear();

        MarkerOptions marker = new MarkerOptions();
        marker.position(latLng);
        marker.title(name);
        _map.addMarker(marker);

        addCircle(latLng);
    }

    private void setCamera(LatLng latLng) {
        CameraUpdate cameraUpdate = CameraUpdateFactory.newLatLngZoom(latLng, 14.0f);
        _map.animateCamera(cameraUpdate);
    }

    private void addCircle(LatLng latLng) {

        // Drops the previous circle before drawing a new one, so _circle always refers to the
        // circle now on the map.
        if (_circle != null) {
            _circle.remove();
        }

        _circle = _map.addCircle(new CircleOptions()
                .center(latLng)
                .radius(getRadius())
                .strokeWidth(10f)
                .strokeColor(getResources().getColor(R.color.colorPrimary))
                .fillColor(getResources().getColor(R.color.colorPrimaryLight)));
    }

    /**
     * Seek bar progress is the radius in meters; for example, progress 250 gives a 250 m circle.
     */
    private double getRadius() {
        return _radiusSeekBar.getProgress();
    }

    /**
     * Uses the edited alarm or a new one; only when both coordinates and address are present are
     * its fields set, the alarm marked active and saved.
     */
    public void saveLocationDataToDatabase() {
        // _currentIntent is assigned here, so closeScreenWithSave must call this before setResult
        // reads it.
        _currentIntent = getIntent();
        if (_editableAlarm == null)
            _editableAlarm = new GeoAlarm();

        if (_selectedLatLng != null && _selectedAddress != null) {
            _editableAlarm.setActive(true);
            _editableAlarm.setLat(_selectedLatLng.latitude);
            _editableAlarm.setLong(_selectedLatLng.longitude);
            _editableAlarm.setRadius(getRadius());
            _editableAlarm.setAddress(_selectedAddress);
            // After the save, the proximity alert is removed and added again, so an alert
            // registered with older coordinates or radius is replaced by one matching these
            // values.
            _editableAlarm.save();

            ((MIMHRApplication) getApplication()).removeProximityAlert(_editableAlarm);
            ((MIMHRApplication) getApplication()).addProximityAlert(_editableAlarm);
        }

    }

    public void closeScreenWithSave() {
        saveLocationDataToDatabase();
        setResult(RESULT_OK, _currentIntent);
        this.onBackPressed();
    }

    public void closeActivity() {
        this.setResult(RESULT_CANCELED);
        this.onBackPressed();
    }


    /**
     * Runs once the map is ready; in edit mode it restores the stored radius, address text, marker
     * and camera, and seeds the selection so saving without changes writes the same values back.
     */
    public void setupMap() {
        _map.setMapType(GoogleMap.MAP_TYPE_NORMAL);
        _map.getUiSettings().setMapToolbarEnabled(true);
        _map.setMyLocationEnabled(true);
        _map.setOnMapLongClickListener(_longClickListener);

        if (_editableAlarm != null) {
            // The radius is stored as a double and truncated to whole meters for the seek bar; for
            // example, 120.7 becomes 120.
            initProgress((int) _editableAlarm.getRadius());
            _autocompleteFragment.setText(_editableAlarm.getAddress());

            LatLng coords = new LatLng(_editableAlarm.getLat(), _editableAlarm.getLong());
            addMarker(coords, _editableAlarm.getAddress(), _editableAlarm.getAddress());
            _selectedAddress = _editableAlarm.getAddress();
            _selectedLatLng = coords;

            setCamera(coords);
        }
    }

    /**
     * Reverse geocodes the point off the main thread, then applies the result on the main thread
     * in onPostExecute.
     */
    public void setSelectedPlaceName(final LatLng latLng) {

        new AsyncTask<Void, Void, Void>() {
            List<Address> addresses;
            Geocoder geocoder = new Geocoder(Cache.getContext(), Locale.getDefault());

            @Override
            protected Void doInBackground(Void... params) {
                try {
                    // Asks for at most one address; on IOException addresses stays null and
                    // onPostExecute changes nothing, so the coordinates stay the address.
                    addresses = geocoder.getFromLocation(latLng.latitude, latLng.longitude, 1);
                } catch (IOException e) {
                    e.printStackTrace();
                }
                return null;
            }

            @Override
            protected void onPostExecute(Void aVoid) {
                if (addresses != null && addresses.size() > 0) {
                    Address address = addresses.get(0);

                    String addressName = "";
                    // Joins every address line with a newline after each, so the lines X and Y
                    // become X, newline, Y, newline.
                    for (int i = 0; i <= address.getMaxAddressLineIndex(); i++) {
                        addressName += address.getAddressLine(i) + "\n";
                    }

                    _selectedAddress = addressName;

                    if (_autocompleteFragment != null) {
                        _autocompleteFragment.setText(addressName);
                    }
                }
            }
        }.execute();
    }

    /**
     * Max must be set before progress because SeekBar clamps progress to its current max, which is
     * 100 by default; in the other order a saved radius of 500 would show as 100.
     */
    public void initProgress(int initialProgress) {
        _radiusSeekBar.setMax(PROGRESS_MAX);
        _radiusSeekBar.setProgress(initialProgress);
        setBarProgress(initialProgress);
    }

    /**
     * Updates the meter label and, if a circle is drawn, resizes it live as the bar moves.
     */
    private void setBarProgress(int progress) {
        _radiusTextView.setText(progress + " m");
        if (_circle != null)
            _circle.setRadius(getRadius());
    }
}
