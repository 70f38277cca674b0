// Part of the ORM stand-in: the table and columns of a model class, read from its annotations.
package activeandroid;

import android.database.sqlite.SQLiteDatabase;

import activeandroid.annotation.Column;
import activeandroid.annotation.Table;

import java.lang.reflect.Field;
import java.util.ArrayList;
import java.util.List;

final class TableInfo {
    /**
     * The id column name is fixed as Id in this stub, while ActiveAndroid reads it from the Table
     * annotation's id element, whose default is Id.
     */
    static final String ID = "Id";

    private final String name;
    private final List<Field> fields = new ArrayList<>();

    TableInfo(Class<? extends Model> type) {
        name = type.getAnnotation(Table.class).name();
        for (Class<?> c = type; c != Model.class; c = c.getSuperclass()) {
            for (Field field : c.getDeclaredFields()) {
                if (field.isAnnotationPresent(Column.class)) {
                    field.setAccessible(true);
                    fields.add(field);
                }
            }
        }
    }

    String getName() {
        return name;
    }

    List<Field> getFields() {
        return fields;
    }

    static String getColumnName(Field field) {
        return field.getAnnotation(Column.class).name();
    }

    static String quote(String identifier) {
        return "\"" + identifier + "\"";
    }

    @SuppressWarnings("unchecked")
    void createTable(SQLiteDatabase db) {
        StringBuilder sql = new StringBuilder("CREATE TABLE IF NOT EXISTS " + quote(name)
                + " (" + quote(ID) + " INTEGER PRIMARY KEY AUTOINCREMENT");
        for (Field field : fields) {
            Column column = field.getAnnotation(Column.class);
            Class<?> type = field.getType();
            sql.append(", ").append(quote(column.name())).append(' ').append(getSqlType(type));
            if (Model.class.isAssignableFrom(type)) {
                // The referenced table must exist before rows can point at it.
                String parent = Cache.getTableName((Class<? extends Model>) type);
                sql.append(" REFERENCES ").append(parent).append('(').append(quote(ID)).append(')')
                        .append(" ON DELETE ").append(column.onDelete().name().replace('_', ' '));
            }
        }
        db.execSQL(sql.append(')').toString());
        for (Field field : fields) {
            String column = getColumnName(field);
            if (field.getAnnotation(Column.class).index()) {
                db.execSQL("CREATE INDEX IF NOT EXISTS " + quote("index_" + name + "_" + column)
                        + " ON " + quote(name) + " (" + quote(column) + ")");
            }
        }
    }

    private static String getSqlType(Class<?> type) {
        if (type == String.class) {
            return "TEXT";
        } else if (type == byte[].class) {
            return "BLOB";
        } else if (type == double.class || type == Double.class || type == float.class || type == Float.class) {
            return "REAL";
        }
        return "INTEGER";
    }
}
