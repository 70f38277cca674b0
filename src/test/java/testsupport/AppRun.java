package testsupport;

import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.support.design.widget.NavigationView;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import org.robolectric.RuntimeEnvironment;

import standin.MiBandStandIn;
import standin.PhoneHost;

/** The app as a returning user has it: terms accepted, onboarding done, the band known and near. */
public class AppRun {
    public final MiBandStandIn band;
    public final PhoneHost host;

    public AppRun() {
        this("Mi Smart Band 4");
    }

    public AppRun(String bandName) {
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        BluetoothAdapter.getDefaultAdapter().enable();
        band = new MiBandStandIn(bandName, "C8:0F:10:00:00:04").nearby();
        MIMHRApplication.getInstance().getPreferences().put("termsAccepted", true);
        MIMHRApplication.getInstance().getPreferences().put("onboardingReady", true);
        MIMHRApplication.getInstance().getPreferences().put("known_device_name", bandName);
        MIMHRApplication.getInstance().getPreferences().put("known_device_mac_address", band.device.getAddress());
        host = new PhoneHost();
    }

    /** Launches the app and runs it until the band is connected and set up; returns the main screen. */
    public MainActivity start() {
        host.launch();
        host.run(15000);
        Activity top = host.currentActivity();
        if (!(top instanceof MainActivity)) {
            top.onBackPressed();
            host.run(500);
        }
        return (MainActivity) host.currentActivity();
    }

    /** Starts the app and opens a screen through the drawer's item, as the user does. */
    public MainActivity startOn(int drawerItem) {
        MainActivity main = start();
        ((NavigationView) main.findViewById(R.id.navigation_view)).getMenu().performIdentifierAction(drawerItem, 0);
        host.run(500);
        return main;
    }
}
