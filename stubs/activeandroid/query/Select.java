// Stands in for the ORM's select query builder: new Select().from(Model class)...execute().
package activeandroid.query;

import activeandroid.Model;

public final class Select {

    public From from(Class<? extends Model> table) {
        return new From(table, false);
    }
}
