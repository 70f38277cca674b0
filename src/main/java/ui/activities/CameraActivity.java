/*
 * Full-screen camera preview that takes one photo when the "take.photo" broadcast arrives, saves
 * it as a JPEG in the public pictures directory and closes. The camera is opened in onCreate,
 * attached to the SurfaceView once its surface exists, and released in onDestroy, while the
 * receiver is registered over the same span.
 */
package ui.activities;

import android.app.Activity;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.hardware.Camera;
import android.os.Bundle;
import android.os.Environment;
import android.view.SurfaceHolder;
import android.view.SurfaceView;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * Shows the camera preview full screen. On the "take.photo" broadcast (sent by the band button
 * listener) it takes a picture, saves it as a JPEG in the public pictures directory and finishes.
 */
public class CameraActivity extends Activity implements SurfaceHolder.Callback {

    private Camera camera;

    private final BroadcastReceiver takePhotoReceiver = new BroadcastReceiver() {
        @Override
        public void onReceive(Context context, Intent intent) {
            camera.takePicture(null, null, new Camera.PictureCallback() {
                @Override
                public void onPictureTaken(byte[] data, Camera camera) {
                    savePicture(data);
                    // Finishing leads to onDestroy, which releases the camera only after the JPEG
                    // has been written.
                    finish();
                }
            });
        }
    };

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        SurfaceView preview = new SurfaceView(this);
        setContentView(preview);
        camera = Camera.open();
        preview.getHolder().addCallback(this);
        registerReceiver(takePhotoReceiver, new IntentFilter("take.photo"));
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        // Unregistering before the release keeps a late broadcast from calling takePicture on a
        // released camera.
        unregisterReceiver(takePhotoReceiver);
        camera.release();
    }

    private void savePicture(byte[] data) {
        File directory = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_PICTURES);
        directory.mkdirs();
        // The name is IMG_ followed by the current time in milliseconds, so each shot gets its own
        // file.
        File file = new File(directory, "IMG_" + System.currentTimeMillis() + ".jpg");
        try (FileOutputStream outputStream = new FileOutputStream(file)) {
            outputStream.write(data);
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceCreated(SurfaceHolder holder) {
        try {
            // The preview can only be attached once the surface exists, which is why this happens
            // here rather than in onCreate.
            camera.setPreviewDisplay(holder);
            camera.startPreview();
        } catch (IOException e) {
            e.printStackTrace();
        }
    }

    @Override
    public void surfaceChanged(SurfaceHolder holder, int format, int width, int height) {
    }

    @Override
    public void surfaceDestroyed(SurfaceHolder holder) {
        // Stops drawing into the surface that is going away; the camera itself stays open until
        // onDestroy.
        camera.stopPreview();
    }
}
