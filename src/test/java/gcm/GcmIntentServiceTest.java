/*
 * Checks that each app launch posts the push registration to the store URL, with the band version
 * empty on the first launch and filled in on the next. A MockWebServer receives the posts through
 * the static AppConfig.PUSH_STORE_URL, which is pointed at it for the test and restored in
 * finally.
 */
package gcm;

import static org.junit.Assert.assertEquals;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MIMHRApplication;

import java.util.concurrent.TimeUnit;

import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import testsupport.AppRun;

@RunWith(RobolectricTestRunner.class)
public class GcmIntentServiceTest {

    @Test
    public void eachLaunchStoresTheInstallsRegistrationWithTheBandVersion() throws Exception {
        String storeUrl = AppConfig.PUSH_STORE_URL;
        MockWebServer server = new MockWebServer();
        // One queued response for each launch request the test expects.
        server.enqueue(new MockResponse());
        server.enqueue(new MockResponse());
        server.start();
        try {
            AppConfig.PUSH_STORE_URL = server.url("/push/store").toString();
            AppRun run = new AppRun();
            run.band.setFirmwareVersion("V1.0.9.66");
            run.start();
            // takeRequest waits up to 5 s and returns null if nothing has arrived.
            RecordedRequest first = server.takeRequest(5, TimeUnit.SECONDS);
            String token = MIMHRApplication.getInstance().getPreferences().getString("push_token", null);
            assertEquals("POST /push/store HTTP/1.1", first.getRequestLine());
            // Here band_version is still empty; the version set on the band only appears in the
            // post from the second launch.
            assertEquals("token=" + token + "&topic=global&band_version=", first.getBody().readUtf8());

            run.host.launch();
            run.host.run(1000);
            RecordedRequest second = server.takeRequest(5, TimeUnit.SECONDS);
            assertEquals("token=" + token + "&topic=global&band_version=V1.0.9.66", second.getBody().readUtf8());
        } finally {
            AppConfig.PUSH_STORE_URL = storeUrl;
            server.shutdown();
        }
    }
}
