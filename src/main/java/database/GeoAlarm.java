/*
 * ActiveAndroid model for the geo_alarm table: an address, a latitude and longitude, a radius and
 * an active flag. It provides getters and setters plus lookups for all rows or a single row by id.
 */
package database;

import activeandroid.Model;
import activeandroid.annotation.Column;
import activeandroid.annotation.Table;
import activeandroid.query.Select;

import java.util.List;

@Table(name = "geo_alarm")
public class GeoAlarm extends Model {

    @Column(name = "radius")
    public double mRadius;

    @Column(name = "active")
    public Boolean mActive;

    @Column(name = "address")
    public String mAddress;

    @Column(name = "long", index = true)
    public double mLong;

    @Column(name = "lat", index = true)
    public double mLat;

    public GeoAlarm() {
    }

    /**
     * The float coordinates are widened to double; the radius stays 0 until setRadius is called.
     */
    public GeoAlarm(String address, float aLat, float aLong, boolean aActive) {
        mAddress = address;
        mLat = aLat;
        mLong = aLong;
        mActive = aActive;
    }

    public double getRadius() {
        return mRadius;
    }

    public void setRadius(double mRadius) {
        this.mRadius = mRadius;
    }

    public Boolean getActive() {
        return mActive;
    }

    public void setActive(Boolean mActive) {
        this.mActive = mActive;
    }

    public String getAddress() {
        return mAddress;
    }

    public void setAddress(String mAddress) {
        this.mAddress = mAddress;
    }

    public double getLong() {
        return mLong;
    }

    public void setLong(double aLong) {
        mLong = aLong;
    }

    public double getLat() {
        return mLat;
    }

    public void setLat(double aLat) {
        mLat = aLat;
    }

    /**
     * No ordering is applied, so rows come back in whatever order the database returns.
     */
    public static List<GeoAlarm> getAll() {
        return new Select()
            .from(GeoAlarm.class)
            .execute();
    }

    /**
     * An id with no row makes get(0) throw IndexOutOfBoundsException, which is converted to
     * NullPointerException; callers must catch that to detect a missing alarm.
     */
    public static GeoAlarm getByID(long id) throws NullPointerException {
        try {
            return (GeoAlarm) new Select()
                    .from(GeoAlarm.class)
                    .where("id = ?", id)
                    .execute()
                    .get(0);
        } catch (IndexOutOfBoundsException e) {
            throw new NullPointerException();
        }
    }
}
