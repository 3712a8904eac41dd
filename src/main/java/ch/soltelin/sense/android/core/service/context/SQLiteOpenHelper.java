/*
 * Base class for SQLCipher helpers that always open their database with the key from the
 * SenseContext. Passwords passed by callers are logged and ignored. If opening throws
 * SQLiteException, the database file is deleted and opened again, which yields an empty database
 * that onCreate fills. For the database named "storageDB" the whole files directory is deleted as
 * well. Subclasses provide the schema through onCreate and onUpgrade.
 */
package ch.soltelin.sense.android.core.service.context;

import android.content.Context;

import ch.soltelin.sense.FileUtils;

import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class SQLiteOpenHelper extends net.sqlcipher.database.SQLiteOpenHelper
{
    

    private final Logger logger = LoggerFactory.getLogger(SQLiteOpenHelper.class);
    private final SenseContext senseContext;
    private final String databaseName;


    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version)
    {
        this(context, name, factory, version, null);
    }

    public SQLiteOpenHelper(Context context, String name, SQLiteDatabase.CursorFactory factory,
            int version, SQLiteDatabaseHook hook)
    {
        super(context, name, null, version, hook);

        // The context must be a SenseContext; any other Context fails this cast with
        // ClassCastException.
        this.senseContext = (SenseContext) context;
        this.databaseName = name;
    }


    public abstract void onCreate(SQLiteDatabase db);


    public abstract void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion);

    @Override
    public void onOpen(SQLiteDatabase db)
    {
        super.onOpen(db);
    }

    @Override
    @Deprecated
    public final synchronized SQLiteDatabase getReadableDatabase(
            final char[] password)
    {
        // Each password overload delegates to the no-argument version, so every open goes through
        // the key and recovery logic below.
        logger.trace("Custom password ignored");
        return this.getReadableDatabase();
    }

    @Override
    @Deprecated
    public final synchronized SQLiteDatabase getWritableDatabase(final char[] password)
    {
        logger.trace("Custom password ignored");
        return this.getWritableDatabase();
    }
    @Deprecated
    public final synchronized SQLiteDatabase getReadableDatabase(
            final String password)
    {
        logger.trace("Custom password ignored");
        return this.getReadableDatabase();
    }

    @Deprecated
    public final synchronized SQLiteDatabase getWritableDatabase(final String password)
    {
        logger.trace("Custom password ignored");
        return this.getWritableDatabase();
    }

    public SQLiteDatabase getWritableDatabase()
    {
        try
        {
            // Only one retry is made. If the freshly created database also fails to open, that
            // SQLiteException reaches the caller.
            return super.getWritableDatabase(senseContext.getKeyChars());
        } catch (SQLiteException e) {
            logger.error("Error while opening writable database ", e);
            this.recreateDatabase();
            // return empty database
            return super.getWritableDatabase(senseContext.getKeyChars());
        }
    }

    public SQLiteDatabase getReadableDatabase()
    {
        try
        {
            return super.getReadableDatabase(senseContext.getKeyChars());
        } catch (SQLiteException e) {
            logger.error("Error while opening readable database", e);
            this.recreateDatabase();
            // return empty database
            return super.getReadableDatabase(senseContext.getKeyChars());
        }
    }

    /**
     * Deletes the database and if database is storage index it also deletes the users files.
     */
    private void recreateDatabase() {
        logger.error("Error while opening database {}. Will be recreated...", databaseName);
        senseContext.deleteDatabase(databaseName);
        // The storage index holds each file's backing filename and key. Once it is deleted, the
        // encrypted files can no longer be found or decrypted, so the files directory is removed
        // with it.
        if ("storageDB".equals(databaseName)) {
            // delete encrypted files
            logger.debug("Storage index is corrupted. Deleting files...");
            FileUtils.delete(new java.io.File(senseContext.getFilesPath()));
        }
    }
}
