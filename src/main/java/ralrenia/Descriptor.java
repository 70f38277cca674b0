/*
 * Builds the ordered list of watch-face parameters to pack: the background always, then time, date
 * and activity entries only when their stored preference flags are set.
 */
package ralrenia;

import android.content.Context;
import android.content.SharedPreferences;

import java.util.ArrayList;

import ralrenia.watchface.WatchFace;

public class Descriptor {
    private ArrayList<Parameter> _elements = null;

    Descriptor(WatchFace watchFace, Context context) {

        SharedPreferences preferences = context.getSharedPreferences("watchface", Context.MODE_PRIVATE);

        _elements = new ArrayList<>();

        _elements.add(new Parameter(watchFace.getBackground()));

        if(preferences.getBoolean("time", false)) {
            _elements.add(new Parameter(watchFace.getTime()));
        }

        if(preferences.getBoolean("date", false)) {
            _elements.add(new Parameter(watchFace.getDate()));
        }

        // One activity entry covers both flags, so it is added once whether steps, distance or
        // both are on; missing keys count as false.
        if(preferences.getBoolean("steps", false) || preferences.getBoolean("distance", false)) {
            _elements.add(new Parameter(watchFace.getActivity(), context));
        }
    }

    public ArrayList<Parameter> getElements() {
        return _elements;
    }
}
