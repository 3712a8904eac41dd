/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), whose native
 * library can't load on a JVM: opens the keyed database at the context's database path and runs
 * the helper's create, upgrade and open steps.
 */
package net.sqlcipher.database;

import android.content.Context;

import java.io.File;

public abstract class SQLiteOpenHelper {

    private final Context context;
    private final String name;
    private final int version;
    private SQLiteDatabase database;

    /**
     * The factory and hook are dropped. SQLCipher's helper passes them on to the database it
     * opens.
     */
    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory, int version,
                            SQLiteDatabaseHook hook) {
        this.context = context;
        this.name = name;
        this.version = version;
    }

    public abstract void onCreate(SQLiteDatabase db);

    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    public void onOpen(SQLiteDatabase db) {
    }

    public synchronized SQLiteDatabase getWritableDatabase(char[] password) {
        return open(password);
    }

    public synchronized SQLiteDatabase getReadableDatabase(char[] password) {
        return open(password);
    }

    private SQLiteDatabase open(char[] password) {
        if (database != null && database.getDelegate().isOpen()) {
            return database;
        }
        File path = context.getDatabasePath(name);
        path.getParentFile().mkdirs();
        SQLiteDatabase db = SQLiteDatabase.openOrCreateDatabase(path.getPath(), password, null, null);
        int current = db.getDelegate().getVersion();
        if (current != version) {
            db.beginTransaction();
            try {
                if (current == 0) {
                    onCreate(db);
                } else {
                    onUpgrade(db, current, version);
                }
                db.getDelegate().setVersion(version);
                db.setTransactionSuccessful();
            } finally {
                db.endTransaction();
            }
        }
        onOpen(db);
        database = db;
        return db;
    }
}
