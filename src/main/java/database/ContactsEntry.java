package database;

import activeandroid.Model;
import activeandroid.annotation.Column;
import activeandroid.annotation.Table;
import activeandroid.query.Select;

import java.util.List;

/**
 * A safety circle contact: the band's taps send the location to every stored number.
 */
@Table(name = "contacts_entry")
public class ContactsEntry extends Model {

    @Column(name = "name")
    private String name;

    @Column(name = "number")
    private String number;

    @Column(name = "mail")
    private String mail;

    public ContactsEntry() {
    }

    public static List<ContactsEntry> getAll() {
        return new Select()
                .from(ContactsEntry.class)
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

    public String getMail() {
        return mail;
    }

    public void setMail(String mail) {
        this.mail = mail;
    }
}
