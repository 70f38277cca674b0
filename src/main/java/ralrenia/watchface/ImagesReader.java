package ralrenia.watchface;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.TreeSet;

/**
 * <h1>ImagesReader</h1>
 * Class to load requested images
 */
public class ImagesReader {
    /** Watchface object */
    private final WatchFace _watchface;
    /** Path to downloaded images */
    private final String _imagesDirectory;
    /** Path to images in assets folder */
    private final String _assetsDirectory;
    /** Application context */
    private final Context _context;

    /**
     * Constructs a {@code ImagesReader} with provided values
     *
     * @param watchFace object
     * @param imagesDirectory path to downloaded images
     * @param assetsDirectory path to images in assets folder
     */
    public ImagesReader(WatchFace watchFace, String imagesDirectory, String assetsDirectory, Context context) {
        _watchface = watchFace;
        _imagesDirectory = imagesDirectory;
        _context = context;
        _assetsDirectory = assetsDirectory;
    }

    /**
     * Create list of requested images
     *
     * @return list of requested images
     * @throws IOException if file not found
     */
    public List<Bitmap> loadImages() throws IOException {
        List<Bitmap> images = new ArrayList<>();
        TreeSet<Integer> imageKeys = new TreeSet<>();
        HashMap<Integer, Integer> mapping = new HashMap<>();

        for (ImageInterface imageSource : _watchface.getImages(_context)) {
            int indexImageKey = imageSource.getImageIndex();
            for (int i = 0; i < imageSource.getImagesCount(); i++) {
                imageKeys.add(indexImageKey);
                indexImageKey++;
            }
        }
        // Each key maps to its place among all the keys, known only once every source is read.
        for (int imageKey : imageKeys)
            mapping.put(imageKey, mapping.size());

        _watchface.updateImageIndices(mapping, _context);
        for (int imageKey : imageKeys) {
            String imageName = String.format("%04d", imageKey) + ".png";
            images.add(loadImage(imageName));
        }

        return images;
    }

    private Bitmap loadImage(String imageName) throws IOException {
        if (new File(_imagesDirectory.concat("/").concat(imageName)).exists())
            return BitmapFactory.decodeFile(_imagesDirectory.concat("/").concat(imageName));
        try (InputStream asset = _context.getAssets().open(_assetsDirectory.concat("/").concat(imageName))) {
            return BitmapFactory.decodeStream(asset);
        }
    }
}
