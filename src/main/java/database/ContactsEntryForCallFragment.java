package database;

import activeandroid.Model;
import activeandroid.annotation.Column;
import activeandroid.annotation.Table;
import activeandroid.query.Select;

import java.util.List;

/**
 * A contact the band's taps can call; the first stored one is dialled.
 */
@Table(name = "contacts_entry_for_call_fragment")
public class ContactsEntryForCallFragment extends Model {

    @Column(name = "name")
    private String name;

    @Column(name = "number")
    private String number;

    public ContactsEntryForCallFragment() {
    }

    public static List<ContactsEntryForCallFragment> getAll() {
        return new Select()
                .from(ContactsEntryForCallFragment.class)
                .orderBy("id ASC")
                .execute();
    }

    public String getName() {
        return name;
    }

    public void setName(String name) {
        this.name = name;
    }

    public String getNumber() {
        return number;
    }

    public void setNumber(String number) {
        this.number = number;
    }
}
