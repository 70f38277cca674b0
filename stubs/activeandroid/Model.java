// Stands in for the ORM's base model: a row of the class's table, saved, loaded and deleted by id.
package activeandroid;

import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteStatement;

import activeandroid.query.Delete;
import activeandroid.query.Select;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

public abstract class Model {
    /**
     * Null until the first save; kept after delete.
     */
    private Long mId;

    public final Long getId() {
        return mId;
    }

    /**
     * Updates this model's row, or inserts one when it has none yet.
     */
    public final void save() {
        TableInfo info = Cache.getTableInfo(getClass());
        List<Object> values = new ArrayList<>();
        StringBuilder columns = new StringBuilder(TableInfo.quote(TableInfo.ID));
        StringBuilder placeholders = new StringBuilder("?");
        StringBuilder assignments = new StringBuilder();
        for (Field field : info.getFields()) {
            String column = TableInfo.quote(TableInfo.getColumnName(field));
            columns.append(", ").append(column);
            placeholders.append(", ?");
            assignments.append(assignments.length() > 0 ? ", " : "").append(column).append(" = ?");
            values.add(getValue(field));
        }
        String table = TableInfo.quote(info.getName());
        // If no row has this id, as after delete, this stub inserts a new row under the same id;
        // ActiveAndroid only runs an update when the id is set, so such a row stays missing there.
        if (mId != null) {
            values.add(mId);
            String update = "UPDATE " + table + " SET " + assignments + " WHERE " + TableInfo.quote(TableInfo.ID) + " = ?";
            if (execute(update, values, false) > 0) {
                return;
            }
            values.remove(values.size() - 1);
        }
        values.add(0, mId);
        mId = execute("INSERT INTO " + table + " (" + columns + ") VALUES (" + placeholders + ")", values, true);
    }

    public final void delete() {
        new Delete().from(getClass()).where(TableInfo.quote(TableInfo.ID) + " = ?", mId).execute();
    }

    /**
     * Models of the given type whose foreignKey column references this model.
     */
    protected <T extends Model> List<T> getMany(Class<T> type, String foreignKey) {
        return new Select().from(type).where(TableInfo.quote(foreignKey) + " = ?", mId).execute();
    }

    /**
     * Fills this model from the current row; referenced models are loaded from their tables.
     */
    @SuppressWarnings("unchecked")
    public final void loadFromCursor(Cursor cursor) {
        mId = cursor.getLong(cursor.getColumnIndexOrThrow(TableInfo.ID));
        for (Field field : Cache.getTableInfo(getClass()).getFields()) {
            int index = cursor.getColumnIndexOrThrow(TableInfo.getColumnName(field));
            Class<?> type = field.getType();
            Object value;
            if (cursor.isNull(index)) {
                value = null;
            } else if (type == long.class || type == Long.class) {
                value = cursor.getLong(index);
            } else if (type == int.class || type == Integer.class) {
                value = cursor.getInt(index);
            } else if (type == boolean.class || type == Boolean.class) {
                value = cursor.getInt(index) != 0;
            } else if (type == double.class || type == Double.class) {
                value = cursor.getDouble(index);
            } else if (type == byte[].class) {
                value = cursor.getBlob(index);
            } else if (Model.class.isAssignableFrom(type)) {
                // The stub reads each referenced model from its table anew, whereas ActiveAndroid
                // first looks for it in its entity cache.
                value = new Select().from((Class<? extends Model>) type)
                        .where(TableInfo.quote(TableInfo.ID) + " = ?", cursor.getLong(index)).executeSingle();
            } else {
                value = cursor.getString(index);
            }
            if (value != null || !type.isPrimitive()) {
                try {
                    field.set(this, value);
                } catch (IllegalAccessException e) {
                    throw new RuntimeException(e);
                }
            }
        }
    }

    private Object getValue(Field field) {
        try {
            Object value = field.get(this);
            return value instanceof Model ? ((Model) value).getId() : value;
        } catch (IllegalAccessException e) {
            throw new RuntimeException(e);
        }
    }

    private static long execute(String sql, List<Object> values, boolean insert) {
        SQLiteStatement statement = Cache.openDatabase().compileStatement(sql);
        try {
            for (int i = 0; i < values.size(); i++) {
                DatabaseUtils.bindObjectToProgram(statement, i + 1, values.get(i));
            }
            return insert ? statement.executeInsert() : statement.executeUpdateDelete();
        } finally {
            statement.close();
        }
    }
}
