/*
 * Reads a watch-face description from JSON, loads its images and serialises everything into one
 * in-memory binary blob, reporting progress through a callback. The constructor parses the JSON at
 * once; pack then loads bitmaps and writes a header, a parameter-position table, the encoded
 * parameter data and an image section, in that order. Each position entry stores a parameter's
 * byte offset and length within the data block, and an extra entry with id 1 records where image
 * data starts and how many images there are. pack stores the callback that the helper methods use,
 * so they run only from pack.
 */
package ralrenia;

import android.content.Context;
import android.graphics.Bitmap;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;

import java.io.BufferedReader;
import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.nio.ByteBuffer;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.atomic.AtomicLong;

import ralrenia.callbacks.WatchfacePackingProgressCallback;
import ralrenia.watchface.ImagesReader;
import ralrenia.watchface.WatchFace;
import ralrenia.writer.ImageWriter;

class Packer {
    private final InputStream inputFileStream;
    private final String imagesDirectory;
    private final Context context;
    private final WatchFace watchFace;
    private final String assetsDirectory;
    private WatchfacePackingProgressCallback watchfacePackingProgressCallback;

    Packer(InputStream inputFileStream,
           String imagesDirectory,
           String assetsDirectory,
           Context context) throws IOException {

        // inputFileStream must be assigned before getWatchFace runs, because the parser reads from
        // that field.
        this.inputFileStream = inputFileStream;
        watchFace = getWatchFace();
        this.imagesDirectory = imagesDirectory;
        this.context = context;
        this.assetsDirectory = assetsDirectory;
    }

    Packer(String inputJsonFileName,
           String imagesDirectory,
           String assetsDirectory,
           Context context) throws IOException {

        this.inputFileStream = new FileInputStream(inputJsonFileName);
        watchFace = getWatchFace();
        this.imagesDirectory = imagesDirectory;
        this.context = context;
        this.assetsDirectory = assetsDirectory;
    }

    public void pack(WatchfacePackingProgressCallback watchfacePackingProgressCallback) {
        this.watchfacePackingProgressCallback = watchfacePackingProgressCallback;
        // Any exception from loading, encoding or writing ends in onWatchfacePackingFail; if image
        // loading throws, this happens without onWatchfacePackingStart having been sent.
        try {
            //Load images
            ImagesReader imagesReader = new ImagesReader(watchFace, imagesDirectory, assetsDirectory, context);
            List<Bitmap> imageList = imagesReader.loadImages();

            //Pack
            ByteArrayOutputStream outputStream = new ByteArrayOutputStream();
            prepareWatchFaceData(outputStream, imageList, context);

            watchfacePackingProgressCallback.onWatchfacePackingEnd(outputStream);


        } catch (Exception ex) {
            watchfacePackingProgressCallback.onWatchfacePackingFail();
        }
    }

    private void prepareWatchFaceData(OutputStream outputStream, List<Bitmap> images, Context context) throws Exception {

        watchfacePackingProgressCallback.onWatchfacePackingStart();

        Descriptor descriptor = new Descriptor(watchFace, context);
        HashMap<Integer, ByteArrayOutputStream> encodedParameters = new HashMap<>();
        for (Parameter parameter : descriptor.getElements()) {
            ByteArrayOutputStream memoryStream = new ByteArrayOutputStream();

            // Only each element's children are encoded; the element's own id becomes the map key,
            // so a later element with the same id replaces the earlier one.
            for (Parameter param : parameter.getChildren()) {
                param.write(memoryStream);
            }

            encodedParameters.put(parameter.getId(), memoryStream);
        }

        ArrayList<Parameter> parametersPositions = new ArrayList<>();
        AtomicLong offset = new AtomicLong();
        // Both loops over keySet see the same order because the map is not changed between them,
        // which keeps each recorded offset matching where its bytes are written below.
        for (Integer encodedParameterId : encodedParameters.keySet()) {
            ByteArrayOutputStream encodedParameter = encodedParameters.get(encodedParameterId);
            Integer encodedParameterLength = encodedParameter.size();

            ArrayList<Parameter> children = new ArrayList<>();
            // getAndAdd returns the running total before adding, so lengths 10 then 20 give
            // offsets 0 and 10, leaving a total of 30.
            children.add(new Parameter(1, offset.getAndAdd(encodedParameterLength)));
            children.add(new Parameter(2, encodedParameterLength));

            parametersPositions.add(new Parameter(encodedParameterId, children));
        }

        //Add images infos
        ArrayList<Parameter> children = new ArrayList<>();
        // The image section follows all parameter data, so its start is the final running total,
        // 30 in the example above.
        children.add(new Parameter(1, offset.get()));
        children.add(new Parameter(2, images.size()));
        parametersPositions.add(0, new Parameter(1, children));

        ByteArrayOutputStream encodedParametersPositions = new ByteArrayOutputStream();

        for (Parameter parametersPosition : parametersPositions) {
            parametersPosition.write(encodedParametersPositions);
        }

        Header header = new Header();
        header.setParametersSize(encodedParametersPositions.size());
        //Send to output
        header.setUnknown(345);
        header.writeTo(outputStream);
        encodedParametersPositions.writeTo(outputStream);

        for (Integer encodedParameterId : encodedParameters.keySet()) {
            encodedParameters.get(encodedParameterId).writeTo(outputStream);
        }

        writeImages(outputStream, images);
    }

    private WatchFace getWatchFace() throws IOException {
        GsonBuilder builder = new GsonBuilder();
        Gson gson = builder.create();

        BufferedReader buf = new BufferedReader(new InputStreamReader(this.inputFileStream));
        String line = buf.readLine();
        StringBuilder sb = new StringBuilder();

        while (line != null) {
            sb.append(line);
            line = buf.readLine();
        }
        buf.close();

        // Lines are joined without separators and every whitespace run is removed, including any
        // inside JSON string values, before Gson maps the text onto WatchFace.
        String content = sb.toString().replaceAll("\\s+", "");

        return gson.fromJson(content, WatchFace.class);
    }

    private static final int OffsetTableItemLength = 4;

    private void writeImages(OutputStream stream, List<Bitmap> images) throws Exception {
        // Images are encoded into memory first because the offsets table comes before them in the
        // output but needs their sizes.
        byte[] offsetsTable = new byte[images.size() * OffsetTableItemLength];
        ByteArrayOutputStream[] encodedImages = new ByteArrayOutputStream[images.size()];
        long offset = 0;
        // With 3 images the integer division reports 33, 66 and 100; with no images the loop never
        // runs, so nothing is divided.
        for(int i = 0; i < images.size(); i++) {

            //Write the offset of image i into table slot i * 4, least significant byte first
            byte[] offsetBytes = ByteBuffer.allocate(OffsetTableItemLength).putInt((int)offset).array();
            for(int j = offsetBytes.length - 1, k = i * OffsetTableItemLength; j >= 0; j--, k++) {
                offsetsTable[k] = (byte)(0xFF & offsetBytes[j]);
            }

            ByteArrayOutputStream encodedImage = new ByteArrayOutputStream();
            new ImageWriter(encodedImage).write(images.get(i));
            offset += encodedImage.size();
            encodedImages[i] = encodedImage;

            // The share of images written so far, in percent.
            watchfacePackingProgressCallback.onWatchfacePackingProgressChange((i + 1) * 100 / images.size());
        }

        // FINISHING is sent after every image is encoded and before this method writes anything to
        // the stream.
        watchfacePackingProgressCallback.onWatchfacePackingProgressChange(WatchfacePackingProgressCallback.FINISHING);

        stream.write(offsetsTable);

        for(ByteArrayOutputStream encodedImage : encodedImages)
            encodedImage.writeTo(stream);
    }

}
