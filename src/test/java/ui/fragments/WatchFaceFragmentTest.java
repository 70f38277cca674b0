/*
 * Drives the watch face editor as a premium user and reads back the file the band fake received.
 * openWatchFace grants storage, starts the app and opens the screen from the drawer;
 * WatchFaceSyncTest reuses it. The test then picks the time size and colour, hides the date, feeds
 * the background picker a plain PNG, drags the time element on the positions screen and syncs.
 * PackedWatchFace parses run.band.uploadedFile, so the background pixels, the hours-tens position
 * and the red digit image can be checked.
 */
package ui.fragments;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.net.Uri;
import android.preference.PreferenceManager;
import android.support.design.widget.NavigationView;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Spinner;

import com.elmebex.mimhr.AppConfig;
import com.elmebex.mimhr.MainActivity;
import com.elmebex.mimhr.R;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import testsupport.AppRun;
import testsupport.PackedWatchFace;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class WatchFaceFragmentTest {
    /** The user opens the watch face screen from the drawer. */
    static MainActivity openWatchFace(AppRun run) {
        // The grant is made on the application before the activity starts, so it is in place when
        // the screen opens.
        shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        MainActivity main = run.start();
        NavigationView drawer = main.findViewById(R.id.navigation_view);
        drawer.getMenu().performIdentifierAction(R.id.watch_face, 0);
        run.host.run(1000);
        return main;
    }

    @Test
    public void theEditorsChoicesShapeTheWatchFaceTheBandGets() throws Exception {
        // Premium is a plain shared-preference flag, committed before the app starts.
        PreferenceManager.getDefaultSharedPreferences(RuntimeEnvironment.getApplication()).edit()
                .putBoolean(AppConfig.IS_PREMIUM, true).commit();
        AppRun run = new AppRun();
        MainActivity main = openWatchFace(run);
        // Time digits 13x24 in red; the date hidden.
        ((Spinner) main.findViewById(R.id.spinnerTimeSize)).setSelection(0);
        ((Spinner) main.findViewById(R.id.spinnerTimeColor)).setSelection(2);
        main.findViewById(R.id.dateSwitch).performClick();
        run.host.run(1000);

        // A picture (a colour 16-bit pixels hold exactly) picked in the system's picker, cropped.
        int colour = Color.rgb(200, 100, 40);
        Bitmap plain = Bitmap.createBitmap(300, 500, Bitmap.Config.ARGB_8888);
        plain.eraseColor(colour);
        File picture = new File(main.getCacheDir(), "picture.png");
        try (FileOutputStream out = new FileOutputStream(picture)) {
            plain.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
        main.findViewById(R.id.change_background).performClick();
        Intent pick = shadowOf(main).getNextStartedActivityForResult().intent;
        // The pick leaves as an activity-for-result intent; receiveResult answers it with the
        // PNG's file uri, as the system picker would, and the crop screen then becomes the current
        // activity.
        shadowOf(main).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));
        run.host.run(1000);
        run.host.currentActivity().findViewById(R.id.crop).performClick();
        run.host.run(1000);

        // Positions reset to their defaults (time at 6, 20), the time dragged 10, 5 further
        // (4 screen pixels a band pixel), and saved.
        main.findViewById(R.id.change_positions).performClick();
        run.host.run(1000);
        Activity positions = run.host.currentActivity();
        positions.findViewById(R.id.button3).performClick();
        run.host.run(1000);
        View time = positions.findViewById(R.id.time);
        // The drag moves 40 and 20 screen pixels, which at 4 screen pixels per band pixel is 10
        // and 5. The time therefore goes from 6, 20 to 16, 25, the values checked below.
        time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 100, 100, 0));
        time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_MOVE, 140, 120, 0));
        run.host.run(500);
        time.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_UP, 140, 120, 0));
        run.host.run(500);
        positions.findViewById(R.id.button2).performClick();
        run.host.run(1000);

        main.findViewById(R.id.sync).performClick();
        run.host.run(30000);

        PackedWatchFace face = new PackedWatchFace(run.band.uploadedFile);
        int[] background = face.image(0);
        // An image holds its width and height first and its pixels from index 3. Index 3 + 120 *
        // 120 + 60 is row 120, column 60, the middle of the picture.
        assertEquals(120, background[0]);
        assertEquals(240, background[1]);
        assertEquals(colour, background[3 + 120 * 120 + 60]);
        PackedWatchFace.Node hoursTens = face.element(3).child(1, 1);
        assertEquals(16, hoursTens.child(1).value);
        assertEquals(25, hoursTens.child(2).value);
        assertEquals(1, hoursTens.child(3).value);
        // Element 5 is missing because the date switch was turned off.
        assertNull(face.element(5));
        // Steps follow the time digits directly, the date's images being left out.
        assertEquals(11, face.element(4).child(1, 1, 7).value);
        int[] zero = face.image(1);
        // Image 1 is the first digit image, at the 13x24 size chosen in the spinner.
        assertEquals(13, zero[0]);
        assertEquals(24, zero[1]);
        boolean red = false;
        for (int i = 3; i < zero.length; i++) {
            // Looks for any opaque pixel that is strongly red with little blue, instead of one
            // exact value, so that edge blending in the digit image does not fail the test.
            red |= Color.alpha(zero[i]) > 128 && Color.red(zero[i]) > 200 && Color.blue(zero[i]) < 60;
        }
        assertTrue(red);
    }
}
