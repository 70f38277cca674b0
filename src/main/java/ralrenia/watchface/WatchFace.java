/*
 * Holds the watchface description that Gson maps from JSON (background, time, date, activity) and,
 * for packing, lists and renumbers the images used by the parts switched on in the "watchface"
 * shared preferences. ImagesReader.loadImages calls getImages to collect each source's start index
 * and count, maps every key to its sorted position, then calls updateImageIndices with that map.
 * Both methods read the same preference flags, so the flags must not change between the two calls,
 * or a part's indices would be skipped or looked up without a mapping entry.
 */
package ralrenia.watchface;

import android.content.Context;
import android.content.SharedPreferences;

import com.google.gson.annotations.Expose;
import com.google.gson.annotations.SerializedName;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

/**
 * <h1>WatchFace</h1>
 * Watchface object description
 */
public class WatchFace {
    /** Background structure */
    @SerializedName("Background")
    @Expose
    private Background background;
    /** Time structure */
    @SerializedName("Time")
    @Expose
    private Time time;
    /** Date structure */
    @SerializedName("Date")
    @Expose
    private Date date;
    /** Activity structure */
    @SerializedName("Activity")
    @Expose
    private Activity activity;

    /**
     * Gets background structure
     *
     * @return background structure
     */
    public Background getBackground() {
        return background;
    }

    /**
     * Sets background structure
     *
     * @param background background structure
     */
    public void setBackground(Background background) {
        this.background = background;
    }

    /**
     * Gets time structure
     *
     * @return time structure
     */
    public Time getTime() {
        return time;
    }

    /**
     * Sets time structure
     *
     * @param time time structure
     */
    public void setTime(Time time) {
        this.time = time;
    }

    /**
     * Gets date structure
     *
     * @return date structure
     */
    public Date getDate() {
        return date;
    }

    /**
     * Sets date structure
     *
     * @param date structure
     */
    public void setDate(Date date) {
        this.date = date;
    }

    /**
     * Gets activity structure
     *
     * @return activity structure
     */
    public Activity getActivity() {
        return activity;
    }

    /**
     * Sets activity structure
     *
     * @param activity structure
     */
    public void setActivity(Activity activity) {
        this.activity = activity;
    }

    /**
     * Gets list of available images for current watchface
     *
     * @return list of available images for current watchface according to enabled parts
     */
    public List<ImageInterface> getImages(Context context) {
        List<ImageInterface> images = new ArrayList<>();
        // The background image is added regardless of any flag, so getBackground() and its image
        // must be non-null here, or a NullPointerException is thrown.
        images.add(this.getBackground().getImage());

        // Each flag defaults to false, so a missing key leaves that part out. Private mode keeps
        // the file to this app.
        SharedPreferences sharedPreferences = context.getSharedPreferences("watchface", Context.MODE_PRIVATE);
        if (sharedPreferences.getBoolean("time", false)) {
            // List order does not matter to the final numbering, because ImagesReader puts all
            // keys in a sorted TreeSet before assigning new positions.
            images.add(this.getTime().getHours().getOnes());
            images.add(this.getTime().getHours().getTens());
            images.add(this.getTime().getMinutes().getTens());
            images.add(this.getTime().getMinutes().getOnes());
        }

        if (sharedPreferences.getBoolean("date", false)) {
            images.add(this.getDate().getMonthAndDay().getOneLine().getNumber());
            // The delimiter is held as a bare index on OneLine rather than as an ImageInterface,
            // so this adapter supplies one. Its getImageIndex reads the live value through the
            // outer WatchFace, and getImagesCount returns the field, which starts at 1, so a
            // single delimiter image is counted.
            images.add(new ImageInterface() {
                private Integer imageIndex = 1;
                @Override
                public Integer getImageIndex() {
                    return WatchFace.this.getDate().getMonthAndDay().getOneLine().getDelimiterImageIndex();
                }

                @Override
                public void setImageIndex(Integer imageIndex) {
                    this.imageIndex = imageIndex;
                }

                @Override
                public Integer getImagesCount() {
                    return imageIndex;
                }
            });
        }

        if (sharedPreferences.getBoolean("steps", false))
            images.add(this.getActivity().getSteps().getStep());

        if (sharedPreferences.getBoolean("distance", false)) {
            images.add(this.getActivity().getDistance().getNumber());
            // The same adapter pattern wraps the distance suffix index, which counts as one image.
            images.add(new ImageInterface() {
                private Integer imageIndex = 1;
                @Override
                public Integer getImageIndex() {
                    return WatchFace.this.getActivity().getDistance().getSuffixImageIndex();
                }

                @Override
                public void setImageIndex(Integer imageIndex) {
                    this.imageIndex = imageIndex;
                }

                @Override
                public Integer getImagesCount() {
                    return imageIndex;
                }
            });
            // The decimal point index is wrapped the same way and also counts as one image.
            images.add(new ImageInterface() {
                private Integer imageIndex = 1;
                @Override
                public Integer getImageIndex() {
                    return WatchFace.this.getActivity().getDistance().getDecimalPointImageIndex();
                }

                @Override
                public void setImageIndex(Integer imageIndex) {
                    this.imageIndex = imageIndex;
                }

                @Override
                public Integer getImagesCount() {
                    return imageIndex;
                }
            });
        }

        return images;
    }

    /**
     * Update indices in watchface for current images
     *
     * @param mapping hash map of previous images indices and their new indices in current images set
     */
    public void updateImageIndices(Map<Integer, Integer> mapping, Context context) {
        // The branches here mirror getImages so that each index rewritten was also collected.
        // Map.get returns null for a key that is absent, and that null would then be stored as the
        // index.
        SharedPreferences sharedPreferences = context.getSharedPreferences("watchface", Context.MODE_PRIVATE);
        // Example: with keys {5, 10, 11}, the map is 5→0, 10→1, 11→2, so a background at index 5
        // becomes 0.
        this.getBackground().getImage().setImageIndex(mapping.get(this.getBackground().getImage().getImageIndex()));
        if (sharedPreferences.getBoolean("time", false)) {
            this.getTime().getHours().getOnes().setImageIndex(mapping.get(this.getTime().getHours().getOnes().getImageIndex()));
            this.getTime().getHours().getTens().setImageIndex(mapping.get(this.getTime().getHours().getTens().getImageIndex()));
            this.getTime().getMinutes().getTens().setImageIndex(mapping.get(this.getTime().getMinutes().getTens().getImageIndex()));
            this.getTime().getMinutes().getOnes().setImageIndex(mapping.get(this.getTime().getMinutes().getOnes().getImageIndex()));
        }

        if (sharedPreferences.getBoolean("date", false)) {
            this.getDate().getMonthAndDay().getOneLine().getNumber().setImageIndex(mapping.get(this.getDate().getMonthAndDay().getOneLine().getNumber().getImageIndex()));
            // The delimiter is set directly on OneLine, because the adapter created in getImages
            // only reads through to this value.
            this.getDate().getMonthAndDay().getOneLine().setDelimiterImageIndex(mapping.get(this.getDate().getMonthAndDay().getOneLine().getDelimiterImageIndex()));
        }

        if (sharedPreferences.getBoolean("steps", false))
            this.getActivity().getSteps().getStep().setImageIndex(mapping.get(this.getActivity().getSteps().getStep().getImageIndex()));

        if (sharedPreferences.getBoolean("distance", false)) {
            this.getActivity().getDistance().getNumber().setImageIndex(mapping.get(this.getActivity().getDistance().getNumber().getImageIndex()));
            // The suffix and decimal point are renumbered through their own setters, matching the
            // adapters that read them.
            this.getActivity().getDistance().setSuffixImageIndex(mapping.get(this.getActivity().getDistance().getSuffixImageIndex()));
            this.getActivity().getDistance().setDecimalPointImageIndex(mapping.get(this.getActivity().getDistance().getDecimalPointImageIndex()));
        }
    }
}
