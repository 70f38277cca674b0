// Stands in for the ORM's cache: holds the context, the open database and the tables created in it.
package activeandroid;

import android.content.Context;
import android.database.sqlite.SQLiteDatabase;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public final class Cache {
    private static final String DATABASE_NAME = "mihr.db";

    private static Context sContext;
    private static SQLiteDatabase sDatabase;
    private static final Map<Class<? extends Model>, TableInfo> sTables = new ConcurrentHashMap<>();

    private Cache() {
    }

    static synchronized void initialize(Context context) {
        if (sDatabase != null) {
            sDatabase.close();
        }
        sContext = context.getApplicationContext();
        sDatabase = sContext.openOrCreateDatabase(DATABASE_NAME, Context.MODE_PRIVATE, null);
        sDatabase.setForeignKeyConstraintsEnabled(true);
        sTables.clear();
    }

    public static Context getContext() {
        return sContext;
    }

    public static SQLiteDatabase openDatabase() {
        return sDatabase;
    }

    /**
     * Quoted table name of a model class; its table is created on first use.
     */
    public static String getTableName(Class<? extends Model> type) {
        return TableInfo.quote(getTableInfo(type).getName());
    }

    static TableInfo getTableInfo(Class<? extends Model> type) {
        TableInfo info = sTables.get(type);
        if (info == null) {
            info = new TableInfo(type);
            info.createTable(sDatabase);
            // A table created inside a transaction goes if that transaction rolls back, so it is
            // remembered only when created outside one.
            if (!sDatabase.inTransaction()) {
                sTables.put(type, info);
            }
        }
        return info;
    }
}
