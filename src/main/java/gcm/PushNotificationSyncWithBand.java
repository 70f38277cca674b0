/*
 * Extends the parent's push sync request parameters with a band_version pair. The value is
 * whatever setBandVersion last set, or null if it was never called.
 */
package gcm;

import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

public class PushNotificationSyncWithBand extends PushNotificationsSync {

    String bandVersion;

    public void setBandVersion(String bandVersion) {
        this.bandVersion = bandVersion;
    }

    @Override
    protected List<NameValuePair> getValuePairs() {
        List<NameValuePair> params = super.getValuePairs();
        params.add(new BasicNameValuePair("band_version", bandVersion));
        return params;
    }
}
