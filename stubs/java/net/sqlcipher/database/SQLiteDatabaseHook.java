/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), whose native
 * library can't load on a JVM: the hook the SDK passes through (always null).
 */
package net.sqlcipher.database;

/**
 * Declares neither preKey nor postKey, unlike SQLCipher's hook.
 */
public interface SQLiteDatabaseHook {
}
