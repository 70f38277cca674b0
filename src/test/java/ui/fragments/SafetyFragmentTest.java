/*
 * Marks the unlimited-measure product as owned, sets a known last GPS fix and points the SMS
 * endpoint at a local mock server. It then turns on the safety circle on the safety tab. The
 * switch stays off until the permission result callback reports both requested permissions
 * granted. After one contact is added, the siren is turned on and the tap count is set to two. Two
 * band button presses must then post a message with the contact's number and a location link,
 * vibrate the band and leave the newest media player playing. With location denied, the same
 * presses send the plain help text.
 */
package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.media.MediaPlayer;
import android.support.v7.widget.SwitchCompat;
import android.widget.EditText;
import android.widget.NumberPicker;

import com.android.vending.billing.IInAppBillingService;
import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import googlefit.BaseActivity;

import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.TimeUnit;

import miband.api.MiBandUUID;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class SafetyFragmentTest {
    /**
     * A local HTTP server receives the SMS API requests; one response is queued for each expected
     * message.
     */
    private final MockWebServer smsGateway = new MockWebServer();

    @After
    public void stop() throws Exception {
        // Clears the owned-product hook so the purchase does not carry into other tests, then
        // stops the server.
        IInAppBillingService.Stub.TEST_HOOK_OWNED_SKUS.clear();
        smsGateway.shutdown();
    }

    @Test
    public void theTapsSendTheLocationToTheSafetyCircleAndPlayTheSiren() throws Exception {
        smsGateway.enqueue(new MockResponse());
        // The static endpoint is set to the mock server's message path before the app starts.
        AppConfig.SMS_API_URL = smsGateway.url("/v1.0/message").toString();
        List<MediaPlayer> players = new ArrayList<>();
        // Every media source reports a 60000 ms duration and no preparation delay, so playback is
        // still running when it is checked.
        ShadowMediaPlayer.setMediaInfoProvider(source -> new ShadowMediaPlayer.MediaInfo(60000, 0));
        // Collects each created player; the last one created is the one checked for playing at the
        // end.
        ShadowMediaPlayer.setCreateListener((player, shadow) -> players.add(player));
        Location here = new Location(LocationManager.GPS_PROVIDER);
        here.setLatitude(52.25);
        here.setLongitude(21.0);
        shadowOf(RuntimeEnvironment.getApplication().getSystemService(LocationManager.class))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, here);
        IInAppBillingService.Stub.TEST_HOOK_OWNED_SKUS.add(BaseActivity.UNLIMITED_MEASURE_PRODUCT_ID);
        AppRun run = new AppRun();
        MainActivity main = run.startOn(R.id.safety_circle);

        SwitchCompat circle = main.findViewById(R.id.security_circle);
        // The first tap only asks for permissions, so the switch stays off.
        circle.performClick();
        assertFalse(circle.isChecked());
        shadowOf(main).grantPermissions(Manifest.permission.SEND_SMS);
        // The result is delivered by hand with both requested permissions granted; before this,
        // only SEND_SMS was granted on the activity's shadow.
        main.onRequestPermissionsResult(SafetyFragment.SAFETY_PERMISSIONS_REQUEST,
                shadowOf(main).getLastRequestedPermission().requestedPermissions,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        assertTrue(circle.isChecked());
        main.findViewById(R.id.police_siren).performClick();
        main.findViewById(R.id.floating_action_button).performClick();
        AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((EditText) dialog.findViewById(R.id.editText1)).setText("Ann");
        ((EditText) dialog.findViewById(R.id.editText2)).setText("+48123456789");
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        main.findViewById(R.id.change_button_tapped_count_container).performClick();
        dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
        ((NumberPicker) dialog.findViewById(R.id.button_tapped_count_picker)).setValue(2);
        dialog.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        // Lets the saved contact, siren and tap count settle before the button presses.
        run.host.run(500);

        // Counts the vibration writes before the presses, so the later check sees only new ones.
        int bandVibrations = run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size();
        // Two presses match the tap count of 2 set above.
        run.band.pressButton();
        run.band.pressButton();
        // Blocks for up to 20 seconds until the app's request reaches the server.
        RecordedRequest sms = smsGateway.takeRequest(20, TimeUnit.SECONDS);
        // The body is JSON in which messages.msg[0] holds the recipients under to and the text
        // under body.content.
        JSONObject msg = new JSONObject(sms.getBody().readUtf8()).getJSONObject("messages").getJSONArray("msg").getJSONObject(0);
        assertEquals("+48123456789", msg.getJSONArray("to").getJSONObject(0).getString("number"));
        // The link carries the latitude and longitude of the last known location set above.
        assertEquals("I need help! My location: http://maps.google.com/?q=52.25,21.0", msg.getJSONObject("body").getString("content"));
        run.host.run(1000);
        assertTrue(run.band.written(MiBandUUID.CHARACTERISTIC_UUID_VIBRATION).size() > bandVibrations);
        assertTrue(players.get(players.size() - 1).isPlaying());

        // With location no longer allowed, the next call for help carries the plain help text.
        shadowOf(RuntimeEnvironment.getApplication()).denyPermissions(Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION);
        // A fresh response is queued for the second message.
        smsGateway.enqueue(new MockResponse());
        run.band.pressButton();
        run.band.pressButton();
        sms = smsGateway.takeRequest(20, TimeUnit.SECONDS);
        msg = new JSONObject(sms.getBody().readUtf8()).getJSONObject("messages").getJSONArray("msg").getJSONObject(0);
        // The expected text is the app's help_message string alone, with no location appended.
        assertEquals(main.getString(R.string.help_message), msg.getJSONObject("body").getString("content"));
    }
}
