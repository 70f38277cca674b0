// Stands in for the ORM's query clauses: where, order and limit on one model's table, then run.
package activeandroid.query;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteCursor;
import android.database.sqlite.SQLiteCursorDriver;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteQuery;

import activeandroid.Cache;
import activeandroid.Model;

import java.util.ArrayList;
import java.util.List;

/**
 * Gathers where, order and limit clauses, then execute either deletes the matching rows or selects
 * them into models. Unlike ActiveAndroid, each selected row becomes a new instance rather than a
 * cached entity, and a delete sends no content change notification.
 */
public final class From {
    private final Class<? extends Model> mType;
    private final boolean mDelete;
    private String mWhere;
    private Object[] mArguments = new Object[0];
    private String mOrderBy;
    private Integer mLimit;

    From(Class<? extends Model> type, boolean delete) {
        mType = type;
        mDelete = delete;
    }

    /**
     * The clause's ? placeholders are bound to the arguments in order.
     */
    public From where(String clause, Object... arguments) {
        mWhere = clause;
        mArguments = arguments;
        return this;
    }

    public From orderBy(String orderBy) {
        mOrderBy = orderBy;
        return this;
    }

    public From limit(int limit) {
        mLimit = limit;
        return this;
    }

    /**
     * Returns the matching models, or deletes the matching rows and returns null.
     */
    @SuppressWarnings("unchecked")
    public <T extends Model> List<T> execute() {
        String table = Cache.getTableName(mType);
        String where = mWhere != null ? " WHERE " + mWhere : "";
        SQLiteDatabase db = Cache.openDatabase();
        if (mDelete) {
            db.execSQL("DELETE FROM " + table + where, mArguments);
            return null;
        }
        String sql = "SELECT * FROM " + table + where
                + (mOrderBy != null ? " ORDER BY " + mOrderBy : "")
                + (mLimit != null ? " LIMIT " + mLimit : "");
        Cursor cursor = db.rawQueryWithFactory(new SQLiteDatabase.CursorFactory() {
            @Override
            public Cursor newCursor(SQLiteDatabase db, SQLiteCursorDriver driver, String editTable, SQLiteQuery query) {
                for (int i = 0; i < mArguments.length; i++) {
                    DatabaseUtils.bindObjectToProgram(query, i + 1, mArguments[i]);
                }
                return new SQLiteCursor(driver, editTable, query);
            }
        }, sql, null, null);
        List<T> result = new ArrayList<>();
        try {
            while (cursor.moveToNext()) {
                T model = (T) mType.getDeclaredConstructor().newInstance();
                model.loadFromCursor(cursor);
                result.add(model);
            }
        } catch (ReflectiveOperationException e) {
            throw new RuntimeException(e);
        } finally {
            cursor.close();
        }
        return result;
    }

    public <T extends Model> T executeSingle() {
        List<T> result = limit(1).execute();
        return result.isEmpty() ? null : result.get(0);
    }
}
