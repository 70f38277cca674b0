/*
 * Tests the geo alarm screen from the drawer, replacing the platform's geofencing and geocoding
 * with Robolectric shadows. Geofences keeps each proximity alert the app adds and, when enter is
 * called, sends the PendingIntent of every alert whose circle holds the point. Places answers
 * every reverse lookup with "Main St 1" and resolves only "Old Town". Its static offline flag
 * makes reverse lookups throw. The single test saves an alarm, edits it, enters its area and then
 * removes it. It then sets it again and saves one offline, checking GeoAlarm storage, the alerts,
 * the notification and the band's vibration writes after each step.
 */
package ui.activities;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.location.Address;
import android.location.Geocoder;
import android.location.Location;
import android.location.LocationManager;
import android.support.design.widget.NavigationView;
import android.support.v7.app.AlertDialog;
import android.view.inputmethod.EditorInfo;
import android.widget.EditText;
import android.widget.SeekBar;

import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.MapFragment;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.model.LatLng;

import database.GeoAlarm;

import java.io.IOException;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import miband.api.MiBandUUID;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLocationManager;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
@Config(shadows = {LocationPickerActivityTest.Geofences.class, LocationPickerActivityTest.Places.class})
public class LocationPickerActivityTest {

    /** The phone's geofencing: keeps the app's proximity alerts and fires them on entering. */
    @Implements(LocationManager.class)
    public static class Geofences extends ShadowLocationManager {
        /**
         * Static, so alerts added by the app stay visible to the test's static enter call. Each
         * value holds latitude, longitude and radius. Adding an alert with an equal PendingIntent
         * replaces the old entry instead of adding a second one.
         */
        static final Map<PendingIntent, double[]> alerts = new HashMap<>();

        @Implementation
        protected void addProximityAlert(double lat, double lng, float radius, long expiration, PendingIntent intent) {
            // The radius is kept as a double alongside the coordinates so one array holds the
            // whole circle.
            alerts.put(intent, new double[] {lat, lng, radius});
        }

        @Implementation
        protected void removeProximityAlert(PendingIntent intent) {
            alerts.remove(intent);
        }

        static void enter(double lat, double lng) throws PendingIntent.CanceledException {
            for (Map.Entry<PendingIntent, double[]> alert : alerts.entrySet()) {
                float[] distance = new float[1];
                // Fills distance[0] with the distance in metres between the entered point and the
                // alert's centre.
                Location.distanceBetween(lat, lng, alert.getValue()[0], alert.getValue()[1], distance);
                // The check is inclusive. For example, entering at 52.2530, 21.0030 is about 390 m
                // from 52.25, 21.0, so it falls inside a 500 m circle but not a 300 m one.
                if (distance[0] <= alert.getValue()[2]) {
                    // Sends the alert with KEY_PROXIMITY_ENTERING set to true, the extra the app
                    // reads to tell an entry from an exit.
                    alert.getKey().send(RuntimeEnvironment.getApplication(), 0,
                            new Intent().putExtra(LocationManager.KEY_PROXIMITY_ENTERING, true));
                }
            }
        }
    }

    /** The geocoding backend: every point is on Main St 1; Old Town is found at 52.25, 21.0. */
    @Implements(Geocoder.class)
    public static class Places {
        /**
         * When true, reverse lookups fail the way they would with no network. The test sets it
         * only for its last step.
         */
        static boolean offline;

        @Implementation
        protected List<Address> getFromLocation(double lat, double lng, int max) throws IOException {
            if (offline) {
                throw new IOException("no network");
            }
            return place("Main St 1", lat, lng);
        }

        @Implementation
        protected List<Address> getFromLocationName(String name, int max) {
            // Only the exact text "Old Town" is found. Any other name gets an empty list, meaning
            // no match.
            return name.equals("Old Town") ? place("Old Town Square 1", 52.25, 21.0) : Collections.<Address>emptyList();
        }

        private static List<Address> place(String line, double lat, double lng) {
            Address address = new Address(Locale.getDefault());
            address.setAddressLine(0, line);
            address.setLatitude(lat);
            address.setLongitude(lng);
            return Collections.singletonList(address);
        }
    }

    // Filled in by the map-ready callback during the run that follows getMapAsync.
    private GoogleMap map;

    @Test
    public void geoAlarmsNotifyAndVibrateOnEnteringAsSavedEditedRemovedAndSetAgain() throws Exception {
        AppRun run = new AppRun();
        MainActivity main = run.start();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        LocationPickerActivity picker = openPicker(run, drawer);
        ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(new OnMapReadyCallback() {
            @Override
            public void onMapReady(GoogleMap googleMap) {
                map = googleMap;
            }
        });
        run.host.run(250);
        ((SeekBar) picker.findViewById(R.id.radius_progress_bar)).setProgress(300);
        // The long press picks a point that is reverse-geocoded to "Main St 1", while the seek bar
        // above set the radius to 300.
        map.longClick(new LatLng(52.23, 21.01));
        run.host.run(500);
        shadowOf(picker).clickMenuItem(R.id.save_alarm);
        run.host.run(500);
        // Saving closes the picker and returns to the main screen.
        assertEquals(MainActivity.class, run.host.currentActivity().getClass());
        // The stored address is the geocoder's address line followed by a newline.
        assertEquals("Main St 1\n", GeoAlarm.getAll().get(0).getAddress());

        // Opened again, the screen edits the stored alarm: moved to a searched place, wider.
        picker = openPicker(run, drawer);
        // The search moves the alarm to the point Places returns for "Old Town".
        search(run, picker, "Old Town");
        ((SeekBar) picker.findViewById(R.id.radius_progress_bar)).setProgress(500);
        shadowOf(picker).clickMenuItem(R.id.save_alarm);
        run.host.run(500);
        List<GeoAlarm> alarms = GeoAlarm.getAll();
        // Still one alarm, so saving from a reopened picker updates the stored alarm rather than
        // adding one.
        assertEquals(1, alarms.size());
        assertEquals(500, alarms.get(0).getRadius(), 0);
        assertEquals("Old Town Square 1", alarms.get(0).getAddress());

        // Baseline count, so the check below counts only the vibration caused by entering the
        // area.
        int vibrations = run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size();
        // About 390 m from Old Town Square: inside the widened 500 m radius, outside the original
        // 300 m.
        Geofences.enter(52.2530, 21.0030);
        run.host.run(1000);
        NotificationManager notifications = (NotificationManager) main.getSystemService(Context.NOTIFICATION_SERVICE);
        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals(main.getString(R.string.geo_alarm_msg), notification.extras.getString(Notification.EXTRA_TITLE));
        assertEquals(vibrations + 1, run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size());

        picker = openPicker(run, drawer);
        // Removing asks for confirmation, and the positive button confirms it.
        shadowOf(picker).clickMenuItem(R.id.remove_alarm);
        ((AlertDialog) ShadowDialog.getLatestDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        run.host.run(500);
        assertTrue(GeoAlarm.getAll().isEmpty());
        // Removal must clear both the stored alarm and its proximity alert, or the removed alarm
        // could still fire.
        assertTrue(Geofences.alerts.isEmpty());

        // A new alarm after the removed one alerts under its own id.
        picker = openPicker(run, drawer);
        search(run, picker, "Old Town");
        shadowOf(picker).clickMenuItem(R.id.save_alarm);
        run.host.run(500);
        vibrations = run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size();
        // Entering exactly at the new alarm's centre, distance 0, must fire it, so the new alarm's
        // alert is registered.
        Geofences.enter(52.25, 21.0);
        run.host.run(1000);
        assertEquals(vibrations + 1, run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size());

        // Offline, a point pressed on the map is kept with its coordinates as the address.
        Places.offline = true;
        // From here on, every reverse lookup throws, so the point pressed below has no geocoded
        // address.
        picker = openPicker(run, drawer);
        ((MapFragment) picker.getFragmentManager().findFragmentById(R.id.map_fragment)).getMapAsync(googleMap -> map = googleMap);
        run.host.run(250);
        map.longClick(new LatLng(52.2, 21.1));
        run.host.run(500);
        shadowOf(picker).clickMenuItem(R.id.save_alarm);
        run.host.run(500);
        // The reopened picker edits the stored alarm, so entry 0 now holds the offline point.
        assertEquals(52.2, GeoAlarm.getAll().get(0).getLat(), 0);
        // With no geocoder answer, the address is the latitude and longitude joined by a comma and
        // a space.
        assertEquals("52.2, 21.1", GeoAlarm.getAll().get(0).getAddress());
    }

    // Opens the picker the way the user does, through the drawer's geo alarm item, and returns it
    // after 500 ms of run time.
    private static LocationPickerActivity openPicker(AppRun run, NavigationView drawer) {
        drawer.getMenu().performIdentifierAction(R.id.geo_alarm, 0);
        run.host.run(500);
        return (LocationPickerActivity) run.host.currentActivity();
    }

    private static void search(AppRun run, LocationPickerActivity picker, String place) {
        // Relies on the autocomplete fragment's view being an EditText, so typing and the search
        // action go straight to it.
        EditText search = (EditText) picker.getFragmentManager().findFragmentById(R.id.place_autocomplete_fragment).getView();
        search.setText(place);
        // The search action triggers a name lookup, and the 500 ms run lets the picker handle the
        // result.
        search.onEditorAction(EditorInfo.IME_ACTION_SEARCH);
        run.host.run(500);
    }
}
