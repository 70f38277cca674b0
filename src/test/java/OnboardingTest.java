/*
 * Drives a first start of the app from end to end: the terms screen, then initial connection
 * (switch Bluetooth on, scan, pick the one nearby band), then finish, a thank-you screen and the
 * main screen. Each click is followed by host.run, so that scheduled work and screen changes
 * happen before the next assertion. The single test then launches again on the same host to check
 * that onboarding is not repeated.
 */
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.widget.ListView;

import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import standin.MiBandStandIn;
import standin.PhoneHost;
import ui.activities.AcceptTermsActivity;
import ui.activities.InitialConnectionActivity;
import ui.activities.ThankYouActivity;

@RunWith(RobolectricTestRunner.class)
public class OnboardingTest {

    @Test
    public void firstStartGoesThroughTermsAndOnboardingToTheMainScreen() {
        // Location permissions are granted before launch, because on the platform Bluetooth scans
        // need them.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // nearby() returns the same band object, so band can later report whether the app
        // connected to it.
        MiBandStandIn band = new MiBandStandIn("Mi Smart Band 4", "C8:0F:10:00:00:04").nearby();
        PhoneHost host = new PhoneHost();
        Activity terms = host.launch();
        assertEquals(AcceptTermsActivity.class, terms.getClass());
        terms.findViewById(R.id.accept_button).performClick();
        host.run(1000);
        Activity onboarding = host.currentActivity();
        assertEquals(InitialConnectionActivity.class, onboarding.getClass());
        onboarding.findViewById(R.id.enable_bluetooth).performClick();
        host.run(2000);
        assertTrue(BluetoothAdapter.getDefaultAdapter().isEnabled());
        onboarding.findViewById(R.id.connect_button).performClick();
        host.run(5000);
        ListView bands = onboarding.findViewById(R.id.band_scan_list);
        // Only this one band was made nearby, so the scan list must hold exactly one row, at
        // position 0.
        assertEquals(1, bands.getCount());
        bands.performItemClick(bands.getChildAt(0), 0, 0);
        host.run(15000);
        assertTrue(band.isConnected());
        onboarding.findViewById(R.id.finish_button).performClick();
        host.run(1000);
        // A first install shows the thank-you screen over the main screen.
        assertEquals(ThankYouActivity.class, host.currentActivity().getClass());
        host.currentActivity().onBackPressed();
        host.run(1000);
        assertEquals(MainActivity.class, host.currentActivity().getClass());

        // A later start goes straight to the main screen.
        host.launch();
        assertEquals(MainActivity.class, host.currentActivity().getClass());
    }
}
