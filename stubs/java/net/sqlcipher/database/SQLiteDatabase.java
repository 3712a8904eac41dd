/*
 * Stand-in for SQLCipher for Android (net.zetetic:android-database-sqlcipher), whose native
 * library can't load on a JVM. The SQL goes to android.database.sqlite; the file is not
 * encrypted, but it is bound to its key: a fingerprint of the key is kept in the database header
 * (PRAGMA application_id), a wrong key is refused with SQLiteException as SQLCipher refuses it,
 * and PRAGMA rekey moves the database to the new key.
 */
package net.sqlcipher.database;

import android.content.ContentValues;
import android.database.CursorWrapper;

import java.nio.ByteBuffer;
import java.nio.CharBuffer;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class SQLiteDatabase {

    public static final int OPEN_READWRITE = android.database.sqlite.SQLiteDatabase.OPEN_READWRITE;

    private static final Pattern REKEY = Pattern.compile("\\s*PRAGMA\\s+rekey\\s*=\\s*(.*?)\\s*;?\\s*", Pattern.CASE_INSENSITIVE);
    private static final Pattern RAW_KEY = Pattern.compile("x'([0-9a-fA-F]*)'");

    public interface CursorFactory {
    }

    private static final class KeyedCursor extends CursorWrapper implements net.sqlcipher.Cursor {
        KeyedCursor(android.database.Cursor cursor) {
            super(cursor);
        }
    }

    private final android.database.sqlite.SQLiteDatabase database;

    private SQLiteDatabase(android.database.sqlite.SQLiteDatabase database) {
        this.database = database;
    }

    /**
     * The factory and hook are ignored here. SQLCipher builds cursors with the factory and calls
     * the hook's preKey and postKey around keying the database.
     */
    public static SQLiteDatabase openOrCreateDatabase(String path, char[] password, CursorFactory factory,
                                                      SQLiteDatabaseHook hook) {
        return open(path, password, OPEN_READWRITE | android.database.sqlite.SQLiteDatabase.CREATE_IF_NECESSARY);
    }

    public static SQLiteDatabase openDatabase(String path, char[] password, CursorFactory factory, int flags) {
        return open(path, password, flags);
    }

    private static SQLiteDatabase open(String path, char[] password, int flags) {
        android.database.sqlite.SQLiteDatabase database;
        try {
            database = android.database.sqlite.SQLiteDatabase.openDatabase(path, null, flags);
        } catch (android.database.sqlite.SQLiteException e) {
            throw new SQLiteException(e.getMessage());
        }
        int fingerprint = fingerprint(password);
        long stored = android.database.DatabaseUtils.longForQuery(database, "PRAGMA application_id", null);
        if (stored == 0) {
            // The header's application_id holds the key fingerprint here, so a value the app sets
            // there itself would be read as a key. SQLCipher leaves that field to the app.
            database.execSQL("PRAGMA application_id = " + fingerprint);
        } else if (stored != fingerprint) {
            database.close();
            throw new SQLiteException("file is not a database");
        }
        return new SQLiteDatabase(database);
    }

    /**
     * A key given as x'hex' is raw key bytes, anything else a passphrase.
     */
    private static int fingerprint(char[] password) {
        String key = new String(password == null ? new char[0] : password);
        Matcher raw = RAW_KEY.matcher(key);
        byte[] bytes;
        if (raw.matches()) {
            bytes = new byte[raw.group(1).length() / 2];
            for (int i = 0; i < bytes.length; i++) {
                bytes[i] = (byte) Integer.parseInt(raw.group(1).substring(2 * i, 2 * i + 2), 16);
            }
        } else {
            ByteBuffer encoded = StandardCharsets.UTF_8.encode(CharBuffer.wrap(key));
            bytes = Arrays.copyOfRange(encoded.array(), encoded.position(), encoded.limit());
        }
        try {
            int fingerprint = ByteBuffer.wrap(MessageDigest.getInstance("SHA-256").digest(bytes)).getInt();
            return fingerprint == 0 ? 1 : fingerprint;
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    android.database.sqlite.SQLiteDatabase getDelegate() {
        return database;
    }

    public void execSQL(String sql) {
        Matcher rekey = REKEY.matcher(sql);
        if (rekey.matches()) {
            String value = rekey.group(1);
            if (value.startsWith("'") && value.endsWith("'") && value.length() >= 2) {
                value = value.substring(1, value.length() - 1).replace("''", "'");
            }
            database.execSQL("PRAGMA application_id = " + fingerprint(value.toCharArray()));
        } else {
            database.execSQL(sql);
        }
    }

    public net.sqlcipher.Cursor query(String table, String[] columns, String selection, String[] selectionArgs,
                                      String groupBy, String having, String orderBy) {
        return new KeyedCursor(database.query(table, columns, selection, selectionArgs, groupBy, having, orderBy));
    }

    public long insert(String table, String nullColumnHack, ContentValues values) {
        return database.insert(table, nullColumnHack, values);
    }

    public int update(String table, ContentValues values, String whereClause, String[] whereArgs) {
        return database.update(table, values, whereClause, whereArgs);
    }

    public int delete(String table, String whereClause, String[] whereArgs) {
        return database.delete(table, whereClause, whereArgs);
    }

    public void beginTransaction() {
        database.beginTransaction();
    }

    public void setTransactionSuccessful() {
        database.setTransactionSuccessful();
    }

    public void endTransaction() {
        database.endTransaction();
    }

    public void close() {
        database.close();
    }
}
