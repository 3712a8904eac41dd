package ch.soltelin.sense.android.core.service.context;

import android.content.Context;
import android.content.ContextWrapper;
import android.content.SharedPreferences;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;

import ch.soltelin.sense.EncryptedStorageIndex;
import ch.soltelin.sense.FileUtils;
import ch.soltelin.sense.KeyUtils;
import ch.soltelin.sense.Logger;
import ch.soltelin.sense.LoggerFactory;
import ch.soltelin.sense.PathUtils;
import ch.soltelin.sense.StringUtils;

import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.security.SecureRandom;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

/**
 * Wrapper class for Context.
 */
public class SenseContext extends ContextWrapper {

    private Logger logger = LoggerFactory.getLogger(SenseContext.class);

    private java.io.File filesPath;
    private String filesPath2;
    private StorageIndex storageIndex;
    private byte[] key;
    private byte[] secondaryKey;

    /**
     * @param context     the wrapped android context.
     * @param storagePath the path to be used as root storage path for the current context. If it doesn't exist under the
     *                    given context, it will be created.
     * @param privateKey the storage key.
     * @param secondaryKey the secondary key.
     */
    public SenseContext(Context context, String storagePath, byte[] privateKey, byte[] secondaryKey) {
        this(context, context.getDir(storagePath, MODE_PRIVATE), privateKey, secondaryKey);
    }

    /**
     * Returns a copy of the given context, using a different storage.
     *
     * @param context     the SenseContext to copy.
     * @param storagePath the path relative to the root path of the given context. If null, will use the same path as the
     *                    given context.
     */
    public SenseContext(SenseContext context, String storagePath) {
        this(context, storagePath == null ? context.filesPath : new java.io.File(context.filesPath, storagePath),
                context.key, context.secondaryKey);
    }

    /**
     * Both public constructors end here; the key arrays are cloned so later changes to the
     * caller's arrays do not reach this context.
     */
    private SenseContext(Context context, java.io.File storagePath, byte[] privateKey, byte[] secondaryKey) {
        super(context);

        this.filesPath = storagePath;
        // Only the last path segment is created here, so the parent of storagePath must already
        // exist.
        if (!filesPath.exists()) {
            filesPath.mkdir();
        }

        // Plain files live under a "files" subfolder of the storage root, while databases live in
        // a sibling "databases" folder. For example, root /data/app_x gives /data/app_x/files.
        filesPath2 = PathUtils.normalize(filesPath.getAbsolutePath() + File.separator + "files");

        String rootPath = filesPath.getAbsolutePath();
        // Without a private key, no storage index is built and isStorageAvailable() returns false,
        // so file streams are refused and databases open in memory.
        if (privateKey != null) {
            key = privateKey.clone();
            storageIndex = new EncryptedStorageIndex(this, filesPath2);
        }

        if (secondaryKey != null) {
            this.secondaryKey = secondaryKey.clone();
        }
    }

    /**
     * Get the list of databases under this Context's storage path.
     */
    @Override
    public String[] databaseList() {
        // Lists the local, unencrypted databases folder and creates it on first use. Journal files
        // and the internal "storageDB" index database are hidden from callers.
        return ensureLocalDir(filesPath.getPath() + File.separator + "databases").list(new FilenameFilter() {
            @Override
            public boolean accept(java.io.File dir, String filename) {
                return !filename.contains("-journal") && !filename.equals("storageDB");
            }
        });
    }

    /**
     * Delete the database associated with the given name. The database name should not contain any path components.
     *
     * @return true if the database was successfully deleted.
     */
    @Override
    public boolean deleteDatabase(String name) {
        // Returns false both when the file is missing and when deletion fails.
        java.io.File database = getDatabasePath(name);
        if (database.exists()) {
            return database.delete();
        }
        return false;
    }

    /**
     * Delete the requested file.
     *
     * @return true if the file was successfully deleted.
     */
    @Override
    public boolean deleteFile(String name) {
        // Deletion goes through the storage-aware File type, so the storage index is involved
        // rather than the raw file system.
        return new File(filesPath2 + File.separator + name, this).delete();
    }

    @Override
    public String[] fileList() {
        return getFilesDir().list();
    }

    @Override
    public java.io.File getDatabasePath(String name) {
        // Creates the databases folder if needed, but the name is appended as is, so a name with
        // path components reaches outside it.
        java.io.File dbDir = ensureLocalDir(filesPath.getPath() + File.separator + "databases");
        return new java.io.File(dbDir.getPath() + File.separator + name);
    }

    @Override
    public java.io.File getDir(String name, int mode) {
        // "databases" is the one directory kept outside the "files" tree. Every other name is
        // created inside the "files" storage through the storage-aware File.
        if ("databases".equals(name)) {
            return ensureLocalDir(filesPath.getPath() + File.separator + name);
        }
        return ensureStorageDir(filesPath2 + File.separator + name);
    }

    String getFilesPath() {
        return filesPath2;
    }

    String getCanonicalFilesPath() throws IOException {
        return new java.io.File(filesPath2).getCanonicalPath();
    }

    @Override
    public java.io.File getFilesDir() {
        // The local folder is created first so the storage-aware File below has an existing
        // physical directory.
        ensureLocalDir(filesPath2);
        return new File(filesPath.getPath() + File.separator + "files", this);
    }

    /**
     * Get the cache directory for your private use.
     */
    @Override
    public java.io.File getCacheDir() {
        // The cache is shared with the wrapped context and is not moved under this context's
        // storage path.
        return getBaseContext().getCacheDir();
    }

    /**
     * Ensure that a directory exists in the encrypted storage. If it doesn't exist, it will be created.
     *
     * @param dirPath the directory path.
     * @return a File representing the now existing directory.
     */
    private File ensureStorageDir(String dirPath) {
        File path = new File(dirPath, this);
        if (!path.exists()) {
            path.mkdir();
        }
        return path;
    }

    private java.io.File ensureLocalDir(String dirPath) {
        java.io.File path = new java.io.File(dirPath);
        if (!path.exists()) {
            path.mkdir();
        }
        return path;
    }

    public java.io.File getFileStreamPath(String name) {
        return new File(filesPath2 + File.separator + name, this);
    }

    @Override
    public SharedPreferences getSharedPreferences(String name, int mode) {
        // Preferences are still read and written through the wrapped context, so they are not
        // stored under this context's storage path.
        logger.warn("Shared preferences are not encrypted yet.");
        return super.getSharedPreferences(name, mode);
    }


    @Override
    public java.io.FileInputStream openFileInput(String name) throws FileNotFoundException {
        // Streams need the key, so access without one fails with an unchecked exception rather
        // than FileNotFoundException.
        if (!isStorageAvailable()) {
            throw new IllegalStateException("Storage not available");
        }
        return new FileInputStream(filesPath2 + File.separator + name, this);
    }


    @Override
    public java.io.FileOutputStream openFileOutput(String name, int mode) throws FileNotFoundException {
        if (!isStorageAvailable()) {
            throw new IllegalStateException("Storage not available");
        }
        return new FileOutputStream(filesPath2 + File.separator + name, this);
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory) {
        // Plain Android databases are refused so that all databases go through the sqlcipher path
        // with this context's key.
        throw new UnsupportedOperationException("Unimplemented method. Use openOrCreateEncryptedDatabase instead.");
    }

    @Override
    public SQLiteDatabase openOrCreateDatabase(String name, int mode, SQLiteDatabase.CursorFactory factory,
                                               DatabaseErrorHandler errorHandler) {
        throw new UnsupportedOperationException("Unimplemented method. Use openOrCreateEncryptedDatabase instead.");
    }

    /**
     * Open or create an encrypted database.
     *
     * @param name    the database name.
     * @param mode    operating mode.
     * @param factory cursor factory.
     * @return a sqlcipher database.
     */
    public net.sqlcipher.database.SQLiteDatabase openOrCreateEncryptedDatabase(String name, int mode,
                                                                               net.sqlcipher.database.SQLiteDatabase.CursorFactory factory) {
        return openOrCreateEncryptedDatabase(name, mode, factory, null);
    }

    /**
     * Open or create an encrypted database.
     *
     * @param name              the database name.
     * @param mode              operating mode.
     * @param factory           cursor factory.
     * @param databaseErrorHook database hook.
     * @return a sqlcipher database.
     */
    public net.sqlcipher.database.SQLiteDatabase openOrCreateEncryptedDatabase(String name, int mode,
                                                                               net.sqlcipher.database.SQLiteDatabase.CursorFactory factory,
                                                                               SQLiteDatabaseHook databaseErrorHook) {
        // With no key, an in-memory database is opened under a random key from getDatabaseKey(),
        // so nothing is persisted.
        if (key == null) {
            return net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(":memory:", getDatabaseKey(), factory,
                    databaseErrorHook);
        }
        try {
            return net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(),
                    getDatabaseKey(), factory, databaseErrorHook);
        } catch (SQLiteException e) {
            logger.error("Error while opening database {}. Will be recreated...", name);
            deleteDatabase(name);
            // Losing "storageDB" also wipes the whole "files" tree, since those files cannot be
            // used without their index.
            if ("storageDB".equals(name)) {
                FileUtils.deleteDirectory(new java.io.File(filesPath2));
            }
            // A second failure here is not caught and reaches the caller.
            return net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(getDatabasePath(name).getPath(),
                    getDatabaseKey(), factory, databaseErrorHook);
        }
    }

    char[] getDatabaseKey() {
        // Each call without a key returns a fresh 32-byte random key, so such a database cannot be
        // reopened with the same key.
        if (!isStorageAvailable()) {
            byte[] randomKey = new byte[32];
            new SecureRandom().nextBytes(randomKey);
            return KeyUtils.toChars(randomKey);
        }
        return KeyUtils.toChars(key);
    }

    StorageIndex getStorageIndex() {
        return storageIndex;
    }

    public boolean isStorageAvailable() {
        return key != null;
    }

    public java.io.File createTempFile(String prefix, String suffix) throws IOException {
        // The prefix must have at least 3 characters; a null or empty suffix becomes ".tmp".
        if (StringUtils.isEmpty(prefix) || prefix.length() < 3) {
            throw new IllegalArgumentException("Prefix must be at least 3 characters");
        }

        if (StringUtils.isEmpty(suffix)) {
            suffix = ".tmp";
        }

        java.io.File dataFile;
        do {
            // The reported length leaves out 16 bytes, so a 100-byte file on disk reports 84.
            dataFile = new java.io.File(getCacheDir(), prefix + UUID.randomUUID().toString() + suffix) {
                @Override
                public long length() {
                    return super.length() - 16L;
                }
            };
        } while (!dataFile.createNewFile());

        return dataFile;
    }

    /**
     * Returns the internal array itself, so a caller that changes it also changes this context's
     * copy.
     */
    byte[] getSecondaryKey() {
        return secondaryKey;
    }

    /**
     * Delete the whole cache directory content, including subdirectories.
     */
    public void deleteCacheDirContent() {
        deleteRecursively(getCacheDir());
    }

    /**
     * Delete the file or, whether it's a directory, delete the whole directory content.
     *
     * @param file the file or directory to delete.
     */
    private void deleteRecursively(java.io.File file) {
        // Children are deleted before their directory, because a directory must be empty to be
        // deleted.
        if (file.isDirectory()) {
            // listFiles() returns null when the directory cannot be read.
            for (java.io.File child : file.listFiles()) {
                deleteRecursively(child);
            }
        }
        file.delete();
    }
}
