/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), whose native
 * library can't load on a JVM: a database that can't be opened, as with a wrong key.
 */
package net.sqlcipher.database;

public class SQLiteException extends android.database.sqlite.SQLiteException {

    public SQLiteException(String message) {
        super(message);
    }
}
