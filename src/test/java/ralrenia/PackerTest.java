/*
 * Builds a watch face from JSON and PNG files in the app's files directory, runs Packer, and reads
 * the packed bytes back through PackedWatchFace. The save helper writes each image as a one-row
 * PNG named by its four-digit index. The pack helper feeds the JSON to Packer and captures the
 * stream passed to the end callback. Each test first commits the "time" preference, then writes
 * the images, then packs. The first test checks the table offsets, the element parameters and both
 * pixel formats. The second checks that image indices survive when the background is stored after
 * the digits.
 */
package ralrenia;

import static org.junit.Assert.assertEquals;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Color;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.GraphicsMode;

import ralrenia.callbacks.WatchfacePackingProgressCallback;
import testsupport.PackedWatchFace;

@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class PackerTest {
    /**
     * One digit's JSON, with only X filled in per use. X goes 1 to 4 across hours tens, hours
     * ones, minutes tens and minutes ones, so each digit can be told apart after packing. All four
     * digits share image 1 and a count of ten.
     */
    private static final String DIGIT = "{\"X\": %d, \"Y\": 5, \"ImageIndex\": 1, \"ImagesCount\": 10}";

    @Test
    public void packsHeaderParameterTableAndImages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        // commit() writes synchronously, so the preference is set before Packer reads it.
        context.getSharedPreferences("watchface", Context.MODE_PRIVATE).edit().putBoolean("time", true).commit();
        File dir = context.getFilesDir();
        // An opaque background and ten half-transparent digits.
        save(dir, 0, 2, Color.rgb(200, 100, 40));
        // Digit image i is one pixel wide with alpha 51 and red 10 * i, so image 10 has red 100.
        // The background at index 0 is two pixels wide and opaque.
        for (int i = 1; i <= 10; i++) {
            save(dir, i, 1, Color.argb(51, 10 * i, 20, 30));
        }
        String json = "{\"Background\": {\"Image\": {\"X\": 0, \"Y\": 200, \"ImageIndex\": 0}},"
                + "\"Time\": {\"Hours\": {\"Tens\": " + String.format(DIGIT, 1) + ", \"Ones\": " + String.format(DIGIT, 2)
                + "}, \"Minutes\": {\"Tens\": " + String.format(DIGIT, 3) + ", \"Ones\": " + String.format(DIGIT, 4) + "}}}";
        PackedWatchFace face = pack(json);
        // The table: images first, then each element's parameters back to back.
        assertEquals(3, face.table.children.size());
        // The background's parameters come first, at offset 0. The time element follows right
        // after them, and the image block follows both. For example, with lengths L and T, time
        // starts at L and images at L + T.
        assertEquals(0, face.table.child(2, 1).value);
        long backgroundLength = face.table.child(2, 2).value;
        assertEquals(backgroundLength, face.table.child(3, 1).value);
        assertEquals(backgroundLength + face.table.child(3, 2).value, face.table.child(1, 1).value);
        // One background image plus ten digit images.
        assertEquals(11, face.imageCount);
        assertEquals(200, face.element(2).child(1, 2).value);
        // Only the minutes' ones digit has X = 4, so this path reaches that digit. Sibling fields
        // 3 and 4 hold its image index 1 and its count 10 as given in the JSON.
        assertEquals(4, face.element(3).child(2, 2, 1).value);
        assertEquals(1, face.element(3).child(2, 2, 3).value);
        assertEquals(10, face.element(3).child(2, 2, 4).value);

        // Opaque images go as 16-bit pixels, others as 32-bit ones with the alpha inverted.
        int[] background = face.image(0);
        // The opaque background is stored at 16 bits per pixel. Its colour survives exactly
        // because 200 and 40 are multiples of 8 and 100 is a multiple of 4, so the 5-6-5
        // truncation and the shifts back lose nothing.
        assertEquals(16, background[2]);
        assertEquals(Color.rgb(200, 100, 40), background[4]);
        int[] nine = face.image(10);
        assertEquals(32, nine[2]);
        // PackedWatchFace turns the stored alpha back with 255 minus the byte, so getting 51 here
        // confirms the packer wrote it inverted.
        assertEquals(Color.argb(51, 100, 20, 30), nine[3]);
    }

    @Test
    public void digitsIndexedBelowTheBackgroundKeepTheirImages() throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        context.getSharedPreferences("watchface", Context.MODE_PRIVATE).edit().putBoolean("time", true).commit();
        File dir = context.getFilesDir();
        for (int i = 0; i < 10; i++) {
            save(dir, i, 1, Color.argb(51, 10 * i, 20, 30));
        }
        save(dir, 10, 2, Color.rgb(200, 100, 40));
        String digit = "{\"X\": 1, \"Y\": 5, \"ImageIndex\": 0, \"ImagesCount\": 10}";
        PackedWatchFace face = pack("{\"Background\": {\"Image\": {\"X\": 0, \"Y\": 200, \"ImageIndex\": 10}},"
                + "\"Time\": {\"Hours\": {\"Tens\": " + digit + ", \"Ones\": " + digit
                + "}, \"Minutes\": {\"Tens\": " + digit + ", \"Ones\": " + digit + "}}}");
        // The background keeps image index 10, and every digit keeps index 0. So no index is
        // renumbered because of the image order on disk.
        assertEquals(10, face.element(2).child(1, 3).value);
        assertEquals(0, face.element(3).child(2, 2, 3).value);
    }

    private static PackedWatchFace pack(String json) throws Exception {
        Context context = RuntimeEnvironment.getApplication();
        File dir = context.getFilesDir();
        // A one-element array lets the anonymous callback hand the stream out, since a captured
        // local must be effectively final.
        ByteArrayOutputStream[] packed = new ByteArrayOutputStream[1];
        // The files directory is passed for both path arguments, so Packer finds the PNGs written
        // by save there.
        new Packer(new ByteArrayInputStream(json.getBytes()), dir.getPath(), dir.getPath(), context)
                .pack(new WatchfacePackingProgressCallback() {
                    public void onWatchfacePackingStart() {
                    }

                    public void onWatchfacePackingProgressChange(int progress) {
                    }

                    public void onWatchfacePackingEnd(ByteArrayOutputStream stream) {
                        packed[0] = stream;
                    }

                    public void onWatchfacePackingFail() {
                    }
                });
        // Relies on onWatchfacePackingEnd having run before pack returned. If only the fail
        // callback runs, packed[0] stays null and this line throws.
        return new PackedWatchFace(packed[0].toByteArray());
    }

    /**
     * Writes a width × 1 bitmap filled with one colour as a PNG named by the zero-padded index.
     * For example, index 7 becomes 0007.png.
     */
    private static void save(File dir, int index, int width, int colour) throws Exception {
        Bitmap bitmap = Bitmap.createBitmap(width, 1, Bitmap.Config.ARGB_8888);
        bitmap.eraseColor(colour);
        try (FileOutputStream out = new FileOutputStream(new File(dir, String.format("%04d.png", index)))) {
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
