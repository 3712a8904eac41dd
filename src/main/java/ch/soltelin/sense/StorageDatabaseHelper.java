/*
 * Opens the storageDB database through the SDK's SQLiteOpenHelper and defines its single
 * filesystem table, in which parent_id links rows into a tree. isKeyValid tests a key by opening
 * an existing database file with it. toSqlCipherKey turns raw key bytes into the hex key literal
 * that SQLCipher accepts.
 */
package ch.soltelin.sense;

import android.content.Context;

import ch.soltelin.sense.android.core.service.context.SQLiteOpenHelper;
import ch.soltelin.sense.android.core.service.context.SenseContext;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.lang3.ArrayUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class StorageDatabaseHelper extends SQLiteOpenHelper {
    private Logger log = LoggerFactory.getLogger(StorageDatabaseHelper.class);

    public StorageDatabaseHelper(SenseContext context) {
        super(context, "storageDB", null, 1);
    }

    @Override
    public void onCreate(SQLiteDatabase database) {
        database.execSQL("CREATE TABLE filesystem (id integer PRIMARY KEY AUTOINCREMENT NOT NULL," +
                "name TEXT NOT NULL, parent_id integer, filename TEXT, key TEXT, iv TEXT)");
    }

    @Override
    public void onUpgrade(SQLiteDatabase database, int oldVersion, int newVersion) {
        log.debug("Upgrade database from version {} to version {}", oldVersion, newVersion);
        // Any previous version other than 1 drops the table and recreates it empty, discarding
        // every stored entry.
        if (oldVersion != 1) {
            database.execSQL("DROP TABLE IF EXISTS filesystem");
            onCreate(database);
        }
    }

    @Override
    public void onOpen(SQLiteDatabase db) {
        db.execSQL("PRAGMA foreign_keys = ON");
        super.onOpen(db);
    }

    /**
     * Returns true when no storageDB file exists yet, since there is nothing to test the key
     * against. Otherwise, a SQLiteException while opening with the key gives false.
     */
    public static boolean isKeyValid(SenseContext context, byte[] key) {
        if (ArrayUtils.contains(context.getDir("databases", Context.MODE_PRIVATE).list(), "storageDB")) {
            try {
                SQLiteDatabase dbConn = SQLiteDatabase.openDatabase(context.getDatabasePath("storageDB").getPath(), toSqlCipherKey(key), null, SQLiteDatabase.OPEN_READWRITE);
                dbConn.close();
            } catch (SQLiteException e) {
                return false;
            }
        }
        return true;
    }

    public static char[] toSqlCipherKey(byte[] key) {
        // The x'…' form makes SQLCipher use the bytes as a raw key instead of deriving one from a
        // passphrase. Two key bytes give four hex digits between the quotes.
        return ("x'" + HexUtils.encode(key) + "'").toCharArray();
    }
}
