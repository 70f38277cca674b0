/*
 * ActiveAndroid table "start_app_entry" that holds an app's name, package name, active flag and
 * icon bytes. getAll lists the rows by name, and getAllAsHashMap indexes them by package name. An
 * icon comes from one of two places. getIcon returns the Drawable passed to the three-argument
 * constructor, which is kept in memory only. loadIcon asks PackageManager for the installed
 * package's icon.
 */
package database;

import activeandroid.Model;
import activeandroid.annotation.Column;
import activeandroid.annotation.Table;
import activeandroid.query.Select;

import android.content.Context;
import android.content.pm.PackageManager;
import android.graphics.drawable.Drawable;

import java.util.HashMap;
import java.util.List;

@Table(name = "start_app_entry")
public class StartAppEntry extends Model {
    @Column(name = "name", index = true)
    private String name;

    @Column(name = "package_name", index = true)
    public String packageName;

    @Column(name = "active", index = true)
    public boolean active;

    @Column(index = true, name = "icon")
    public byte[] icon;

    /**
     * Not a column, so it is null on rows loaded from the database and on rows built with the
     * other constructors.
     */
    private Drawable iconDrawable;

    public StartAppEntry() {

    }

    public StartAppEntry(String packageName) {
        this.packageName = packageName;
    }

    public StartAppEntry(String name, String packageName, Drawable icon) {
        this.name = name;
        this.packageName = packageName;
        this.iconDrawable = icon;
    }

    public static List<StartAppEntry> getAll() {
        return new Select()
                .from(StartAppEntry.class)
                .orderBy("name ASC")
                .execute();
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return iconDrawable;
    }

    public Drawable loadIcon(Context context) {
        PackageManager packageManager = context.getPackageManager();
        Drawable appIcon = null;

        try {
            // Stays null when no package of that name is installed.
            appIcon = packageManager.getApplicationIcon(this.packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return appIcon;
    }

    public boolean isActive() { return this.active; }

    public String getPackageName() { return this.packageName; }

    public void setActive(boolean active) { this.active = active; }

    public static HashMap<String, StartAppEntry> getAllAsHashMap() {
        HashMap<String, StartAppEntry> result = new HashMap<>();
        List<StartAppEntry> entries = getAll();
        for (StartAppEntry entry : entries) {
            // If package names repeat, the entry that comes later in name order replaces the
            // earlier one.
            result.put(entry.getPackageName(), entry);
        }
        return result;
    }
}
