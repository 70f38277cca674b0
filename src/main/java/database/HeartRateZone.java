package database;

import org.json.JSONException;
import org.json.JSONObject;

import java.util.Objects;

/**
 * A heart rate range with a name, stored as JSON in the preferences when the user defines their
 * own zones.
 */
public class HeartRateZone {
    protected String title;
    private String desc;
    private int lowerRange;
    private int upperRange;

    public HeartRateZone() {
    }

    public HeartRateZone(JSONObject json) throws JSONException {
        title = json.getString("title");
        desc = json.optString("desc", null);
        lowerRange = json.getInt("lower_range");
        upperRange = json.getInt("upper_range");
    }

    public JSONObject toJson() throws JSONException {
        return new JSONObject()
                .put("title", title)
                .put("desc", desc)
                .put("lower_range", getLowerRange())
                .put("upper_range", getUpperRange());
    }

    /**
     * The name followed by the range, as the zone lists show it.
     */
    public String getTitle() {
        return title + " (" + getLowerRange() + " - " + getUpperRange() + ")";
    }

    /**
     * The name alone, as the user typed it.
     */
    public String getPlainTitle() {
        return title;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getDesc() {
        return desc;
    }

    public void setDesc(String desc) {
        this.desc = desc;
    }

    public int getLowerRange() {
        return lowerRange;
    }

    public void setLowerRange(int lowerRange) {
        this.lowerRange = lowerRange;
    }

    public int getUpperRange() {
        return upperRange;
    }

    public void setUpperRange(int upperRange) {
        this.upperRange = upperRange;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) return true;
        if (o == null || getClass() != o.getClass()) return false;
        HeartRateZone zone = (HeartRateZone) o;
        return getLowerRange() == zone.getLowerRange() && getUpperRange() == zone.getUpperRange()
                && Objects.equals(title, zone.title) && Objects.equals(desc, zone.desc);
    }

    @Override
    public int hashCode() {
        return Objects.hash(title, desc, getLowerRange(), getUpperRange());
    }
}
