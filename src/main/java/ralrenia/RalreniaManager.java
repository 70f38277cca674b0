/*
 * Prepares a working folder under the app's files directory and picks a watchface JSON config: a
 * saved custom file if one exists, or else a bundled asset. It offers helpers that write cropped
 * images and JSON into that folder. generateWatchface hands the config stream to Packer, whose
 * callbacks post progress events on EventBus. When packing succeeds, the callbacks write the
 * packed bytes to the public Downloads folder and start a firmware update on the band from that
 * file.
 */
package ralrenia;

import android.content.Context;
import android.graphics.Bitmap;
import android.os.Environment;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStream;

import miband.api.MiBandInterface;
import miband.events.FirmwareUpdateStateChangeEvent;

import org.greenrobot.eventbus.EventBus;

import ralrenia.callbacks.WatchfacePackingProgressCallback;
import ralrenia.events.WatchfacePackingProgressEvent;

public class RalreniaManager {
    /**
     * Layout types; getInstance accepts DARK_TOP and CUSTOMIZED and throws for any other value.
     */
    public static final int DARK_TOP = 1;
    public static final int DARK_BOTTOM = 2;
    public static final int LIGHT_TOP = 3;
    public static final int LIGHT_BOTTOM = 4;
    public static final int CUSTOMIZED = 5;

    /**
     * Subfolder of getFilesDir that holds generated digit images, saved crops and the custom JSON;
     * it also serves as Packer's output directory.
     */
    public static final String WatchfaceTmpDir = "/watchface";

    /**
     * Opened in getInstance and read by the Packer that generateWatchface creates.
     */
    private final InputStream watchfaceConfig;
    private final String assetsDirectory;
    private final Context context;

    /**
     * Creating the folder here means later FileOutputStream and FileWriter calls do not fail on a
     * missing parent directory.
     */
    private RalreniaManager(Context context, InputStream watchfaceConfig, String assetsDirectory) {
        this.context = context;
        File file = new File(context.getFilesDir(), WatchfaceTmpDir);
        if (!file.exists()) {
            file.mkdirs();
        }
        this.watchfaceConfig = watchfaceConfig;
        this.assetsDirectory = assetsDirectory;
    }

    public static RalreniaManager getInstance(int type, Context context) throws Exception {
        return getInstance(type, context, "");
    }

    /**
     * Both accepted types take the same path, so they differ only in the value passed in.
     */
    public static RalreniaManager getInstance(int type, Context context, String customBackground) throws Exception {
        switch (type) {
            case DARK_TOP:
            case CUSTOMIZED:
                String assetsDirectory = context.getFilesDir() + WatchfaceTmpDir;
                // concat binds before +, so this yields filesDir +
                // "/watchface/watchface-custom.json".
                String watchfaceJsonPath = context.getFilesDir() + WatchfaceTmpDir.concat("/") + "watchface-custom.json";
                File watchfaceJson = new File(watchfaceJsonPath);
                InputStream inputStream;
                // A previously saved custom config wins; without one, the bundled top-layout asset
                // is read.
                if (!watchfaceJson.exists())
                    inputStream = context.getAssets().open("ralrenia/watchface-top.json");
                else
                    inputStream = new FileInputStream(watchfaceJsonPath);

                return new RalreniaManager(context, inputStream, assetsDirectory);
            default:
                throw new Exception("Unknown type");
        }
    }

    /**
     * Writes 31 PNGs. Digits 0 to 9 for k = 1 become 0001 to 0010, for k = 23 become 0023 to 0032,
     * and for k = 33 become 0033 to 0042, then a slash becomes 0043. For example, k = 23 and i = 9
     * gives "0032.png". Only the k = 1 set is drawn with arguments 23 and 43; the rest use 6 and
     * 11.
     */
    private static void generateAssets(Context context, int color) throws IOException {
        for (int k : new int[]{1, 23, 33}) {
            for (int i = 0; i < 10; i++) {
                String outputAssetPath = context.getFilesDir() + WatchfaceTmpDir.concat("/") + String.format("%04d", k + i) + ".png";
                FileOutputStream outputAssetStream = new FileOutputStream(outputAssetPath);
                Bitmap targetBitmap;
                if (k < 23)
                    targetBitmap = AssetsGenerator.textToBitmap(String.valueOf(i), 23, 43, color);
                else
                    targetBitmap = AssetsGenerator.textToBitmap(String.valueOf(i), 6, 11, color);
                targetBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputAssetStream);
                outputAssetStream.close();
            }
        }
        String outputAssetPath = context.getFilesDir() + WatchfaceTmpDir.concat("/") + "0043.png";
        FileOutputStream outputAssetStream = new FileOutputStream(outputAssetPath);
        Bitmap targetBitmap = AssetsGenerator.textToBitmap("/", 6, 11, color);
        targetBitmap.compress(Bitmap.CompressFormat.PNG, 100, outputAssetStream);
        outputAssetStream.close();
    }

    /**
     * Overwrites any file of the same name in the folder and returns its full path.
     */
    public String saveCroppedImage(Bitmap bitmap, String imageFileName) throws IOException {
        String outputImagePath = context.getFilesDir() + WatchfaceTmpDir.concat("/") + imageFileName;
        FileOutputStream outputImageStream = new FileOutputStream(outputImagePath);
        bitmap.compress(Bitmap.CompressFormat.PNG, 100, outputImageStream);
        outputImageStream.close();

        return outputImagePath;
    }

    /**
     * FileWriter is opened without append mode, so earlier content is replaced and the file holds
     * only this json.
     */
    public String saveJson(String json, String outputFile) throws IOException {
        String outputPath = context.getFilesDir() + WatchfaceTmpDir.concat("/") + outputFile;
        File outputFileObject = new File(outputPath);
        if (!outputFileObject.exists())
            outputFileObject.createNewFile();
        FileWriter fileWriter = new FileWriter(outputFileObject);
        fileWriter.append(json);
        fileWriter.flush();
        fileWriter.close();

        return outputPath;
    }

    public void generateWatchface(final MiBandInterface miBandInterface) throws Exception {
        // The same folder path is passed as both output and assets directory, since getInstance
        // sets assetsDirectory to it for both accepted types.
        Packer packer = new Packer(watchfaceConfig, context.getFilesDir() + WatchfaceTmpDir, assetsDirectory, context);
        packer.pack(new WatchfacePackingProgressCallback() {
            @Override
            public void onWatchfacePackingStart() {
                EventBus.getDefault().post(new WatchfacePackingProgressEvent(WatchfacePackingProgressEvent.IN_PROGRESS));
            }

            @Override
            public void onWatchfacePackingEnd(ByteArrayOutputStream outputStream) {
                // DONE is posted before the file is written, so listeners may see DONE followed by
                // FAIL if writing throws.
                EventBus.getDefault().post(new WatchfacePackingProgressEvent(WatchfacePackingProgressEvent.DONE));

                try {
                    // Overwrites watchface_out.bin in Downloads, and the band update then reads
                    // from this path.
                    String outFileStr = Environment.getExternalStoragePublicDirectory(Environment.DIRECTORY_DOWNLOADS) + "/watchface_out.bin";
                    FileOutputStream outFileStream = new FileOutputStream(outFileStr);

                    outputStream.writeTo(outFileStream);
                    // Closing before startFirmwareUpdate ensures all bytes are on disk when the
                    // update reads the file.
                    outFileStream.close();

                    miBandInterface.startFirmwareUpdate(outFileStr);
                } catch (IOException e) {
                    e.printStackTrace();
                    // Nothing goes to the band: packing and the update screen are told it failed.
                    onWatchfacePackingFail();
                    EventBus.getDefault().post(new FirmwareUpdateStateChangeEvent(FirmwareUpdateStateChangeEvent.FAIL));
                }
            }

            @Override
            public void onWatchfacePackingFail() {
                EventBus.getDefault().post(new WatchfacePackingProgressEvent(WatchfacePackingProgressEvent.FAIL));
            }

            @Override
            public void onWatchfacePackingProgressChange(int packingProgress) {
                // The progress number is forwarded unchanged through the same event constructor
                // used for the IN_PROGRESS, DONE and FAIL states.
                EventBus.getDefault().post(new WatchfacePackingProgressEvent(packingProgress));
            }
        });
    }

}
