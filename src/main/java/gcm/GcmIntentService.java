package gcm;

import android.app.IntentService;
import android.content.Intent;

import com.elmebex.mimhr.MIMHRApplication;

import java.util.UUID;

import helpers.PreferencesHelper;

/**
 * Registers this install for push messages and stores the registration, with the band's firmware
 * version, on the app's server.
 */
public class GcmIntentService extends IntentService {
    private static final String PUSH_TOKEN = "push_token";

    public GcmIntentService() {
        super("GcmIntentService");
    }

    @Override
    protected void onHandleIntent(Intent intent) {
        PushNotificationSyncWithBand sync = new PushNotificationSyncWithBand();
        sync.setToken(getToken());
        sync.setBandVersion(MIMHRApplication.getInstance().getFirmwareVersion());
        sync.sync();
    }

    /**
     * Stand-in for the Google Cloud Messaging registration token, which is not available here: a
     * random id made once per install and kept in the preferences.
     */
    private String getToken() {
        PreferencesHelper preferences = MIMHRApplication.getInstance().getPreferences();
        String token = preferences.getString(PUSH_TOKEN, null);
        if (token == null) {
            token = UUID.randomUUID().toString();
            preferences.put(PUSH_TOKEN, token);
        }
        return token;
    }
}
