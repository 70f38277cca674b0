/*
 * Declares an empty public class with no fields or methods.
 */
package database;

public class MiHRDatabase {

}
