// Stands in for the ORM's delete query builder: new Delete().from(Model class).where(...).execute().
package activeandroid.query;

import activeandroid.Model;

public final class Delete {

    public From from(Class<? extends Model> table) {
        return new From(table, true);
    }
}
