/*
 * ActiveAndroid model for the alert_notification table. Each row pairs an app package with a
 * display name, icon bytes and an active flag. Static helpers read every row sorted by name and
 * can index the rows by package name. loadIcon fetches the icon from the PackageManager at call
 * time instead of from stored bytes.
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

@Table(name = "alert_notification")
public class AlertNotification extends Model {

    /**
     * Private but still persisted as a column; getAll sorts on it.
     */
    @Column(name = "name", index = true)
    private String name;

    @Column(name = "package_name", index = true)
    public String packageName;

    @Column(name = "icon", index = true)
    public byte[] icon;

    @Column(name = "active", index = true)
    public boolean active;

    /**
     * Not a column, so it is never stored; only the three-argument constructor sets it, and rows
     * loaded from the database leave it null.
     */
    private Drawable iconDrawable;

    public AlertNotification() {
    }

    public AlertNotification(String packageName) {
        this.packageName = packageName;
    }

    public AlertNotification(String name, String packageName, Drawable iconDrawable) {
        this.name = name;
        this.packageName = packageName;
        this.iconDrawable = iconDrawable;
    }

    public static List<AlertNotification> getAll() {
        return new Select()
                .from(AlertNotification.class)
                .orderBy("name ASC")
                .execute();
    }

    public String getName() {
        return name;
    }

    public Drawable getIcon() {
        return iconDrawable;
    }

    /**
     * Looks up the installed app's icon by packageName and returns null, after printing the stack
     * trace, when no such package is installed.
     */
    public Drawable loadIcon(Context context){
        Drawable icon = null;
        PackageManager pm = context.getPackageManager();
        try {
            icon = pm.getApplicationIcon(packageName);
        } catch (PackageManager.NameNotFoundException e) {
            e.printStackTrace();
        }
        return icon;
    }

    public boolean isActive() {
        return active;
    }

    public String getPackageName() {
        return packageName;
    }

    public void setActive(boolean active) {
        this.active = active;
    }

    /**
     * Keys are package names; if two rows share one, the row later in name order replaces the
     * earlier one.
     */
    public static HashMap<String, AlertNotification> getAllAsHashMap() {
        HashMap<String, AlertNotification> hmNotifications = new HashMap<>();
        List<AlertNotification> notifications = getAll();

        for (AlertNotification notification : notifications) {
            hmNotifications.put(notification.getPackageName(), notification);
        }

        return hmNotifications;
    }
}
