/*
 * Keeps a virtual file tree in the encrypted filesystem table. Each row is a file or directory,
 * linked to its directory by parent_id, and top-level entries have a null parent_id. Paths are
 * made relative by cutting the normalized rootPath prefix; findEntryByPath then resolves the
 * containing directory one name at a time, and getFile looks the last name up under it. Files get
 * a random UUID in filename and later a Base64 key and iv, while directories keep filename null,
 * which is how isDirectory tells them apart. Every method opens its own connection from dbHelper
 * and closes it in a finally block.
 */
package ch.soltelin.sense;

import android.content.ContentValues;

import ch.soltelin.sense.android.core.service.context.File;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import ch.soltelin.sense.android.core.service.context.StorageIndex;

import java.io.IOException;
import java.util.UUID;

import net.sqlcipher.Cursor;
import net.sqlcipher.database.SQLiteDatabase;
import org.apache.commons.io.FilenameUtils;

public class DatabaseStorageIndex implements StorageIndex {

    private StorageDatabaseHelper dbHelper;
    /**
     * Normalized once in the constructor, so that cutting rootPath.length() characters from a
     * normalized absolute path leaves the part below the root: /data/root/a/b.txt becomes
     * /a/b.txt.
     */
    private String rootPath;
    /**
     * Passed to every File this index constructs.
     */
    private SenseContext context;

    public DatabaseStorageIndex(SenseContext context, String rootPath) {
        this.rootPath = FilenameUtils.normalize(rootPath);
        this.context = context;
        this.dbHelper = new StorageDatabaseHelper(context);
    }

    /**
     * Returns child names in query order. For the root itself it returns the top-level rows, and
     * for an indexed directory the rows whose parent_id is its id. Anything that is not an indexed
     * directory gives null, matching the java.io.File.list contract.
     */
    @Override
    public String[] list(File file) {
        Cursor cursor;
        FileEntry entry = getFile(file);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            if (rootPath.equals(FilenameUtils.normalize(file.getAbsolutePath()))) {
                cursor = db.query("filesystem", new String[]{"name"}, "parent_id IS NULL", null, null, null, null);
            } else if (!isDirectory(entry)) {
                return null;
            } else {
                db = dbHelper.getWritableDatabase();
                cursor = db.query("filesystem", new String[]{"name"}, "parent_id=?",
                        new String[]{String.valueOf(entry.getId())},
                        null, null, null);
            }
            // The cursor starts before the first row; moving to it first lets the loop read one
            // name per row and then advance.
            cursor.moveToFirst();
            String[] result = new String[cursor.getCount()];
            for (int i = 0; i < cursor.getCount(); i++) {
                result[i] = cursor.getString(cursor.getColumnIndex("name"));
                cursor.moveToNext();
            }
            cursor.close();
            return result;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Wraps each name from file.list() in a child File of the same context; a null listing passes
     * through as null.
     */
    @Override
    public File[] listFiles(File file) {
        String[] names = file.list();
        if (names == null) return null;
        File[] children = new File[names.length];
        for (int i = 0; i < names.length; i++) {
            children[i] = new File(file, names[i], context);
        }
        return children;
    }

    /**
     * Adds one row for the file or directory, or returns false when it already has one; fails with
     * IOException if a parent directory is not indexed, mirroring the native ENOENT message.
     */
    private boolean insertEntry(File file, boolean isDirectory) throws IOException {
        // Checked first, because a row whose directories are not indexed would have no parent to
        // hang from.
        if (!ensureParentsExist(file))
            throw new IOException("open failed: ENOENT (No such file or directory)");
        if (getFile(file) != null)
            return false;

        // Uses the same relative path and parent lookup as getFile, so the new row lands where
        // getFile will find it. A null parent leaves parent_id unset, which makes the entry
        // top-level.
        String path = FilenameUtils.normalize(file.getAbsolutePath()).substring(rootPath.length());
        String name = FilenameUtils.getName(path);
        FileEntry parent = findEntryByPath(path);

        ContentValues values = new ContentValues();
        values.put("name", name);
        if (parent != null) {
            values.put("parent_id", parent.getId());
        }
        // Only files get a storage name; its absence is what marks a row as a directory.
        if (!isDirectory) {
            values.put("filename", UUID.randomUUID().toString());
        }
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            db.insert("filesystem", null, values);
        } finally {
            if (db != null) {
                db.close();
            }
        }
        return true;
    }

    /**
     * Checks that all parent directories of the given file exist
     *
     * @param file file whose parent directories are checked
     */
    private boolean ensureParentsExist(File file) {
        // For /a/b/c.txt below the root, the components are an empty string, /a, /a/b and
        // /a/b/c.txt. The loop skips the empty one, stops before the last, and requires rootPath
        // plus /a and rootPath plus /a/b to be directories.
        String[] pathArray = splitPathComponents(file.getAbsolutePath());

        for (int i = 0; i < (pathArray.length - 1); i++) {
            if (!pathArray[i].isEmpty()) {
                if (!new File(rootPath + pathArray[i], this.context).isDirectory())
                    return false;
            }
        }
        return true;
    }

    @Override
    public boolean createNewFile(File file) throws IOException {
        return insertEntry(file, false);
    }

    /**
     * Stores key and iv as Base64 text on the file's row. Directories and unindexed paths throw
     * IllegalStateException instead, since only file rows carry key material.
     */
    @Override
    public void updateEncryptionKey(File file, byte[] key, byte[] iv) {
        FileEntry entry = getFile(file);
        if (entry == null || file.isDirectory())
            throw new IllegalStateException("File " + "\"" + FilenameUtils.getName(file.getAbsolutePath()) + "\" does not exist in the virtual filesystem");

        ContentValues values = new ContentValues();
        values.put("key", Base64Util.encode(key));
        values.put("iv", Base64Util.encode(iv));
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            String strFilter = "id = ?";
            db.update("filesystem", values, strFilter, new String[]{Integer.toString(entry.getId())});
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Turns the IOException that insertEntry throws for a missing parent directory into false.
     */
    @Override
    public boolean mkdir(File file) {
        try {
            return insertEntry(file, true);
        } catch (IOException e) {
            return false;
        }
    }

    /**
     * Walks the cumulative components /a, /a/b, /a/b/c and creates each missing one with mkdir. It
     * returns false at the first component that can be neither found nor created, and the
     * directories created before it stay in place. Components that already exist do not cause
     * false.
     */
    @Override
    public boolean mkdirs(File file) {
        String[] pathArray = splitPathComponents(file.getAbsolutePath());

        // For all directories in the path
        for (String path : pathArray) {
            if (path.isEmpty())
                continue;
            if (!new File(rootPath + path, this.context).exists() &&
                    !(new File(rootPath + path, this.context).mkdir())) {
                return false;
            }
        }
        return true;
    }

    /**
     * Builds a FileEntry only when exactly one row matched; zero or several rows give null. The
     * cursor is closed on both paths, so callers must not use it afterwards.
     */
    private FileEntry readEntry(Cursor cursor) {
        if (cursor.getCount() != 1) {
            cursor.close();
            return null;
        }

        cursor.moveToFirst();
        FileEntry result = new FileEntry(cursor.getInt(cursor.getColumnIndex("id")),
                cursor.getString(cursor.getColumnIndex("name")),
                cursor.getInt(cursor.getColumnIndex("parent_id")),
                cursor.getString(cursor.getColumnIndex("filename")),
                Base64Util.decode(cursor.getString(cursor.getColumnIndex("key"))),
                Base64Util.decode(cursor.getString(cursor.getColumnIndex("iv"))));
        cursor.close();
        return result;
    }

    /**
     * Returns the entry of the directory that contains path. It gives null when path lies directly
     * below the root or when an intermediate name has no row. For /a/b/c.txt the split yields four
     * parts, so i runs 2 and 3: the first pass finds a among top-level rows, the second finds b
     * under a, and c.txt itself is never looked up.
     */
    private FileEntry findEntryByPath(String path) {
        // A path with at most one part has no containing directory to resolve.
        if (path.split(File.separator).length <= 1) {
            return null;
        } else {
            FileEntry parent = null;

            SQLiteDatabase db = dbHelper.getReadableDatabase();
            try {
                for (int i = 2, count = path.split(File.separator).length; i < count; i++) {
                    String name = FilenameUtils.getName(path.substring(0, StringUtils.ordinalIndexOf(path, File.separator, i)));
                    Cursor cursor;
                    if (parent == null) {
                        cursor = db.query("filesystem", null, "name=? AND parent_id IS NULL", new String[]{name}, null, null, null);
                    } else {
                        cursor = db.query("filesystem", null, "name=? AND parent_id=?",
                                new String[]{name, String.valueOf(parent.getId())},
                                null, null, null);
                    }
                    // Each found entry becomes the parent for the next name; a name with no row
                    // ends the walk with null.
                    parent = readEntry(cursor);
                    if (parent == null) return null;
                }
                return parent;
            } finally {
                if (db != null) {
                    db.close();
                }
            }
        }
    }

    /**
     * Finds the row for the last name of the relative path under the directory from
     * findEntryByPath, or among top-level rows when that lookup gives null.
     */
    @Override
    public FileEntry getFile(File file) {
        Cursor cursor;
        String path = FilenameUtils.normalize(file.getAbsolutePath()).substring(rootPath.length());
        String name = FilenameUtils.getName(path);

        FileEntry parent = findEntryByPath(path);
        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            if (parent == null) {
                cursor = db.query("filesystem", null, "name=? AND parent_id IS NULL", new String[]{name}, null, null, null);
            } else {
                cursor = db.query("filesystem", null, "name=? AND parent_id=?",
                        new String[]{name, String.valueOf(parent.getId())}, null, null, null);
            }
            return readEntry(cursor);
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    @Override
    public boolean exists(File file) {
        return exists(getFile(file));
    }

    @Override
    public boolean exists(FileEntry entry) {
        return entry != null;
    }

    @Override
    public boolean isDirectory(File file) {
        return isDirectory(getFile(file));
    }

    @Override
    public boolean isDirectory(FileEntry entry) {
        // Directory rows are exactly those without a filename, because insertEntry sets one only
        // for files.
        return exists(entry) && entry.getFilename() == null;
    }

    /**
     * A directory that still has children is refused with false. Otherwise the result is true only
     * when exactly one row with the entry's id was removed.
     */
    @Override
    public boolean delete(File file) {
        if ((file.isDirectory() && file.list().length > 0))
            return false;

        FileEntry entry = getFile(file);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            int r = db.delete("filesystem", "id=?", new String[]{String.valueOf(entry.getId())});
            return r == 1;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }

    /**
     * Moves the row by rewriting its name and parent_id. The destination's containing directory
     * comes from findEntryByPath, and null makes the entry top-level. The move is refused when the
     * entry is that directory or one of its ancestors, because that would detach the subtree from
     * the root.
     */
    @Override
    public boolean renameTo(File file, java.io.File dest) {
        FileEntry parent = findEntryByPath(dest.getAbsolutePath().substring(rootPath.length()));
        Integer parent_id = (parent == null) ? null : parent.getId();
        FileEntry entry = getFile(file);
        if (isAncestor(entry, parent_id))
            return false;

        ContentValues values = new ContentValues();
        values.put("name", dest.getName());
        values.put("parent_id", parent_id);
        SQLiteDatabase db = dbHelper.getWritableDatabase();
        try {
            String strFilter = "id = ?";
            db.update("filesystem", values, strFilter, new String[]{String.valueOf(entry.getId())});
        } finally {
            if (db != null) {
                db.close();
            }
        }

        return true;
    }

    /**
     * Climbs from ancestor_id through parent_id links and returns true when it meets the file's
     * id. For a directory with id 3 and a target parent 7 whose parent_id is 3, the first step
     * compares 7, the second compares 3, and the move is refused. The climb stops when the queried
     * id has no row.
     */
    private boolean isAncestor(FileEntry file, Integer ancestor_id) {

        SQLiteDatabase db = dbHelper.getReadableDatabase();
        try {
            while (ancestor_id != null) {
                if (ancestor_id.equals(file.getId()))
                    return true;

                Cursor cursor = db.query("filesystem", new String[]{"parent_id"}, "id=?", new String[]{String.valueOf(ancestor_id)}, null, null, null);
                cursor.moveToFirst();
                if (cursor.isAfterLast()) {
                    cursor.close();
                    break;
                } else {
                    ancestor_id = cursor.getInt(cursor.getColumnIndex("parent_id"));
                    cursor.close();
                }
            }
            return false;
        } finally {
            if (db != null) {
                db.close();
            }
        }
    }


    /**
     * this method basically makes all the accounting which allows us to create gracefully the string array of dirs
     *
     * @param path absolute path
     * @return String array of dirs for specified absolute path
     */
    private String[] splitPathComponents(String path) {

        // Cuts the root prefix and converts separators to the system form before splitting. For
        // /a/b/c the loop below turns the parts into an empty string, /a, /a/b and /a/b/c.
        path = FilenameUtils.separatorsToSystem(path.substring(rootPath.length()));
        String[] pathArray = path.split(File.separator);

        // Prefix each component with all of its preceding components
        for (int i = 1; i < pathArray.length; i++)
            pathArray[i] = pathArray[i - 1] + File.separator + pathArray[i];
        return pathArray;
    }

    /**
     * One row of the filesystem table; key and iv hold the bytes decoded from the Base64 columns.
     */
    public class FileEntry {
        private Integer id;
        private String name;
        private Integer parentId;
        private String filename;
        private byte[] key;
        private byte[] iv;

        public FileEntry(Integer id, String name, Integer parentId, String filename, byte[] key, byte[] iv) {
            this.id = id;
            this.name = name;
            this.parentId = parentId;
            this.filename = filename;
            this.key = key;
            this.iv = iv;
        }

        public Integer getId() {
            return id;
        }

        public String getFilename() {
            return filename;
        }

        public byte[] getKey() {
            return key;
        }

        public byte[] getIv() {
            return iv;
        }
    }
}
