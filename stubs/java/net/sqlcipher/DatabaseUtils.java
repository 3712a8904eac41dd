/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), whose native
 * library can't load on a JVM: hands on to android.database.DatabaseUtils.
 */
package net.sqlcipher;

public class DatabaseUtils {

    public static String sqlEscapeString(String value) {
        return android.database.DatabaseUtils.sqlEscapeString(value);
    }
}
