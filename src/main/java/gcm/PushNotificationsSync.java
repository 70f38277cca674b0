package gcm;

import android.util.Log;

import com.elmebex.mimhr.AppConfig;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Call;
import okhttp3.Callback;
import okhttp3.FormBody;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.http.NameValuePair;
import org.apache.http.message.BasicNameValuePair;

/**
 * Stores this device's push registration on the app's server: the value pairs are posted as a
 * form to AppConfig.PUSH_STORE_URL. Subclasses add their own pairs to getValuePairs().
 */
public class PushNotificationsSync {
    private static final String TAG = "PushNotificationsSync";

    String token;

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Returns a new mutable list on each call, so subclasses can append to it.
     */
    protected List<NameValuePair> getValuePairs() {
        List<NameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("token", token));
        params.add(new BasicNameValuePair("topic", AppConfig.TOPIC_GLOBAL));
        return params;
    }

    /**
     * Posts on OkHttp's own worker thread; the outcome is only logged.
     */
    public void sync() {
        FormBody.Builder form = new FormBody.Builder();
        for (NameValuePair pair : getValuePairs()) {
            form.add(pair.getName(), pair.getValue());
        }
        Request request = new Request.Builder()
                .url(AppConfig.PUSH_STORE_URL)
                .post(form.build())
                .build();

        new OkHttpClient().newCall(request).enqueue(new Callback() {
            @Override
            public void onFailure(Call call, IOException e) {
                Log.d(TAG, "Failed: " + e);
            }

            @Override
            public void onResponse(Call call, Response response) {
                Log.d(TAG, "Stored: " + response.code());
                response.close();
            }
        });
    }
}
