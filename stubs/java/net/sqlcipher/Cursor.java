/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), whose native
 * library can't load on a JVM: an android.database.Cursor.
 */
package net.sqlcipher;

public interface Cursor extends android.database.Cursor {
}
