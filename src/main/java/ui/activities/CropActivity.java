/*
 * Lets the user crop a picture whose URI string arrives in the "uri" intent extra, scales the crop
 * to 120 by 240 pixels, saves it through RalreniaManager and returns the saved file name to the
 * caller. onCreate wires the views, loads the picture into the ImageCropper and sets a hole drawer
 * on the HoleView; the crop button then drives the whole save-and-finish path.
 */
package ui.activities;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.support.v7.app.AppCompatActivity;
import android.view.View;
import android.widget.Button;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.Toast;

import com.elmebex.mimhr.R;

import java.io.IOException;

import ui.view_elements.cropper.BitmapHoleDrawer;
import ui.view_elements.cropper.HoleView;
import ui.view_elements.cropper.ImageCropper;

import ralrenia.RalreniaManager;

public class CropActivity extends AppCompatActivity {
    /**
     * Fixed target size for the saved bitmap; createScaledBitmap stretches to it, so a crop that
     * is not already 1:2 is distorted.
     */
    private static final int MIBAND_WIDTH = 120;
    private static final int MIBAND_HEIGHT = 240;

    Button crop;
    HoleView holeView;
    ImageCropper imageCropper;
    ImageView resultImage;
    FrameLayout cropLayout;
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_crop);
        holeView = (HoleView) findViewById(R.id.hv);
        imageCropper = (ImageCropper) findViewById(R.id.imageCropper);
        cropLayout = (FrameLayout) findViewById(R.id.cropLayout);
        resultImage = (ImageView) findViewById(R.id.resultImage);
        initCropButton();

        Uri imageUri = Uri.parse(getIntent().getStringExtra("uri"));

        imageCropper.setPicture(imageUri);
        int dark = 0x80000000;
        // The hole drawer's size argument is a quarter of the cropper's crop width, so a crop
        // width of 400 gives 100.
        holeView.setDrawer(new BitmapHoleDrawer(dark, imageCropper.getCropWidth()/4));
    }

    private void initCropButton() {
        crop = (Button) findViewById(R.id.crop);

        crop.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bitmap picture = imageCropper.getCroppedPicture();
                picture = Bitmap.createScaledBitmap(picture, MIBAND_WIDTH, MIBAND_HEIGHT, true);
                RalreniaManager ralreniaManager = null;
                try {
                    ralreniaManager = RalreniaManager.getInstance(RalreniaManager.CUSTOMIZED, getApplicationContext());
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "save failed", Toast.LENGTH_LONG).show();
                    finish();
                    return;
                }
                try {
                    // The bitmap is always saved under the fixed name "0000.png", and the returned
                    // name goes back in the "filename" extra with RESULT_OK. On IOException no
                    // result is set, yet finish still runs, so the caller sees the default result.
                    String filename = ralreniaManager.saveCroppedImage(picture, "0000.png");
                    Toast.makeText(getApplicationContext(), "saved", Toast.LENGTH_LONG).show();
                    Intent intentResult = new Intent();
                    intentResult.putExtra("filename", filename);
                    setResult(RESULT_OK, intentResult);
                } catch (IOException e) {
                    e.printStackTrace();
                    Toast.makeText(getApplicationContext(), "save failed", Toast.LENGTH_LONG).show();
                }
                finish();
            }
        });
    }
}
