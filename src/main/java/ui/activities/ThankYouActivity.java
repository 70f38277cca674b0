/*
 * Plays a bundled thank-you video full screen with media controls and a close button, after
 * recording a screen view for analytics.
 */
package ui.activities;

import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.MediaController;
import android.widget.VideoView;

import com.google.android.gms.analytics.HitBuilders;
import com.elmebex.mimhr.R;

public class ThankYouActivity extends TrackableActivity {

    VideoView videoView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        logScreenHit("ThankYouVideo");
        // Window features must be requested before setContentView, which is why the title and
        // fullscreen settings come first.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(R.layout.activity_thank_you);

        videoView = (VideoView) findViewById(R.id.video_view);
        videoView.setKeepScreenOn(true);
        //specify the location of media file
        Uri uri = Uri.parse("android.resource://" + getPackageName() + "/" + R.raw.thank_you_video);
        // The android.resource scheme points to the raw resource inside this app's own package.
        videoView.setVideoPath(uri.toString());
        videoView.start();
        videoView.requestFocus();

        MediaController mediaController = new MediaController(this);
        videoView.setMediaController(mediaController);

        findViewById(R.id.close).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
    }

    /**
     * Sets the screen name on the tracker before sending, so the screen-view hit carries that
     * name; getTracker relies on the base onCreate having already run.
     */
    private void logScreenHit(String screenName) {
        HitBuilders.ScreenViewBuilder builder = new HitBuilders.ScreenViewBuilder();
        getTracker().setScreenName(screenName);
        getTracker().send(builder.build());
    }
}
