/*
 * Reads and writes heart rate zone settings in the application's PreferencesHelper, which every
 * method reaches through MIMHRApplication. saveHeartRateZones writes the zones under "hr_zones" as
 * a JSON array, and getCurrentZones parses that array back. If the key is absent or the JSON fails
 * to parse, getCurrentZones falls back to five newly built default zones. getCurrentZone picks one
 * zone from that list by the stored selected index, so the saved list and the saved index must
 * stay in step. Age and the two limit flags are plain preference reads with defaults.
 */
package database;

import android.content.Context;

import com.elmebex.mimhr.MIMHRApplication;
import com.elmebex.mimhr.R;

import helpers.PreferencesHelper;

import java.util.ArrayList;
import java.util.List;

import net.grandcentrix.tray.core.ItemNotFoundException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class HeartRateZonesManager {
    /**
     * Set by the constructor; the methods that need string resources take their own Context
     * parameter instead.
     */
    Context context;

    public HeartRateZonesManager(Context context){
        this.context = context;
    }

    public int getAge(){
        return getPreferences().getInt("heart_rate_zones_age", 0);
    }

    public void setAge(){

    }

    /*
     * Get active zone
     */
    public int getZone(){
        // The default of -1 means no zone has been selected, and getCurrentZone treats it like any
        // other out-of-range index.
        return getPreferences().getInt("heart_rate_zones_selected_zone", -1);
    }

    /*
     * Get current active zone
     */
    public HeartRateZone getCurrentZone(Context context){
        HeartRateZone currentZone;
        int zoneIndex = getZone();
        try{
            // An out-of-range index, such as the default -1 or an index past the end of a shorter
            // saved list, throws and falls back to the first zone; the fallback reads and parses
            // the preferences a second time.
            currentZone = getCurrentZones(context).get(zoneIndex);
        }
        catch (IndexOutOfBoundsException e){
            currentZone = getCurrentZones(context).get(0);
        }
        return currentZone;
    }

    public boolean upperLimitActive(){
        // Both limit flags read as true until they are stored.
        return getPreferences().getBoolean("heart_rate_zones_upper_limit", true);
    }

    public boolean lowerLimitActive(){
        return getPreferences().getBoolean("heart_rate_zones_lower_limit", true);
    }

    private PreferencesHelper getPreferences(){
        return MIMHRApplication.getInstance().getPreferences();
    }

    /**
     * Get default heart rate zones
     */
    public List<HeartRateZone> getDefaultZones(Context context){
        List<HeartRateZone> zones = new ArrayList<>();
        // The numbers passed to DefaultHeartRateZone run from 0 to 4, in the same order in which
        // the zones are added to the list below.
        HeartRateZone veryLight = new DefaultHeartRateZone(0);
            veryLight.setTitle(context.getString(R.string.very_light));
            veryLight.setDesc(context.getString(R.string.very_light_desc));
        HeartRateZone light = new DefaultHeartRateZone(1);
            light.setTitle(context.getString(R.string.light));
            light.setDesc(context.getString(R.string.light_desc));
        HeartRateZone moderate = new DefaultHeartRateZone(2);
            moderate.setTitle(context.getString(R.string.moderate));
            moderate.setDesc(context.getString(R.string.moderate_desc));
        HeartRateZone heavy = new DefaultHeartRateZone(3);
            heavy.setTitle(context.getString(R.string.high));
            heavy.setDesc(context.getString(R.string.high_desc));
        HeartRateZone hard = new DefaultHeartRateZone(4);
            hard.setTitle(context.getString(R.string.very_high));
            hard.setDesc(context.getString(R.string.very_high_desc));
        // The order of insertion fixes each zone's list position, and the index stored under
        // "heart_rate_zones_selected_zone" refers to that position.
        zones.add(veryLight);
        zones.add(light);
        zones.add(moderate);
        zones.add(heavy);
        zones.add(hard);
        return zones;
    }

    /**
     * Get current heart rate zones
     */
    public List<HeartRateZone> getCurrentZones(Context context){
        List<HeartRateZone> customZones;
        try{
            // This getString overload takes no default and throws ItemNotFoundException when the
            // key is missing, which is the first catch below.
            String rawZones = getPreferences().getString("hr_zones");
            JSONArray zonesJSON = new JSONArray(rawZones);
            customZones = new ArrayList<>();
            // Every element must be a JSON object; a single bad element throws JSONException, and
            // then the whole list is replaced by the defaults, not just that element.
            for(int i = 0;i < zonesJSON.length();i ++){
                JSONObject zoneObjectJSON = zonesJSON.getJSONObject(i);
                HeartRateZone newZone = new HeartRateZone(zoneObjectJSON);
                customZones.add(newZone);
            }
        }
        catch (ItemNotFoundException ex){ //No custom zones saved
            ex.printStackTrace();
            customZones = getDefaultZones(context);
        }
        catch (JSONException e) {
            e.printStackTrace();
            customZones = getDefaultZones(context);
        }
        return customZones;
    }

    /*
     * Store Heart Rate Zones in preferences
     */
    public void saveHeartRateZones(List<HeartRateZone> zones) throws JSONException {
        JSONArray newZones = new JSONArray();
        for(HeartRateZone zone : zones){
            // If toJson throws JSONException, the exception reaches the caller before put runs, so
            // the previously stored zones stay unchanged.
            newZones.put(zone.toJson());
        }
        // Replaces the whole stored list in one write.
        getPreferences().put("hr_zones", newZones.toString());
    }

    /**
     * Remove custom heart rate zones
     */
    public void removeCustomZones(){
        // Once the key is removed, getCurrentZones returns the defaults and hasCustomZones returns
        // false.
        getPreferences().remove("hr_zones");
    }

    /*
     * Return whether user has set heart rate zones
     */
    public boolean hasCustomZones(){
        // Uses the getString overload that takes a default, so a missing key gives null instead of
        // throwing ItemNotFoundException.
        return getPreferences().getString("hr_zones", null) != null;
    }
}
