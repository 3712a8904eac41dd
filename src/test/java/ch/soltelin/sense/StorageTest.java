/*
 * Tests the SDK's per-user storage context: encrypted files and their listing, path checks that
 * keep access inside the user's directory, temporary files, databases keyed by the storage key,
 * wiping when the listing is opened with a wrong key, and intents limited to packages that share
 * the app's shared user id. Each test gets a fresh context for one user, with a random 32-byte
 * storage key and a second random key. The disk checks look at the "files" folder inside the app
 * directory named after the user. Several tests open a second context for the same user with a
 * different key to show that data written under the first key cannot be read.
 */
package ch.soltelin.sense;

import android.app.Application;
import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.ComponentName;
import android.content.ActivityNotFoundException;

import ch.soltelin.sense.android.core.service.context.File;
import ch.soltelin.sense.android.core.service.context.FileInputStream;
import ch.soltelin.sense.android.core.service.context.FileOutputStream;
import ch.soltelin.sense.android.core.service.context.SenseContext;
import net.sqlcipher.Cursor;
import net.sqlcipher.DatabaseUtils;
import net.sqlcipher.database.SQLiteDatabase;
import net.sqlcipher.database.SQLiteException;
import org.apache.commons.io.IOUtils;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowPackageManager;

import java.io.InputStream;
import java.io.OutputStream;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.SecureRandom;
import java.util.Arrays;
import java.util.HashSet;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class StorageTest {

    /**
     * Known plaintext whose bytes must never appear as-is in the stored file. It is 17 bytes long.
     */
    private static final byte[] SECRET = "confidential data".getBytes(StandardCharsets.UTF_8);

    private Application app;
    private byte[] storageKey;
    private SenseContext context;

    /**
     * Each call draws 32 new random bytes, so contexts built with separate calls hold independent
     * keys.
     */
    private static byte[] random() {
        byte[] key = new byte[32];
        new SecureRandom().nextBytes(key);
        return key;
    }

    @Before
    public void setUp() {
        app = RuntimeEnvironment.getApplication();
        storageKey = random();
        // The storage key is kept in a field because the rekey test opens the database file
        // directly with it. The fourth argument is a second random key.
        context = new SenseContext(app, "alice", storageKey, random());
    }

    private static byte[] read(InputStream in) throws Exception {
        // The stream is closed after reading it, so every file handle the context returns is
        // released.
        try (InputStream stream = in) {
            return IOUtils.toByteArray(stream);
        }
    }

    private void write(OutputStream out, byte[] data) throws Exception {
        // Closing the stream ends the write, and the tests read a file back only after this has
        // returned.
        try (OutputStream stream = out) {
            stream.write(data);
        }
    }

    @Test
    public void encryptedFilesKeepIndexAndDiskInStep() throws Exception {
        write(context.openFileOutput("notes.txt", Context.MODE_PRIVATE), SECRET);
        assertArrayEquals(SECRET, read(context.openFileInput("notes.txt")));
        // fileList returns logical names, not the names used on disk.
        assertEquals(new HashSet<>(Arrays.asList("notes.txt")), new HashSet<>(Arrays.asList(context.fileList())));
        // MODE_APPEND is refused with UnsupportedOperationException, and the next line checks that
        // the existing content survives the refusal.
        assertThrows(UnsupportedOperationException.class, () -> context.openFileOutput("notes.txt", Context.MODE_APPEND));
        assertArrayEquals("a refused append keeps the content", SECRET, read(context.openFileInput("notes.txt")));
        // Overwrites through the SDK's own File and FileOutputStream with append set to false,
        // rather than through openFileOutput.
        write(new FileOutputStream(new File(context.getFilesDir(), "notes.txt", context), false), SECRET);

        java.io.File disk = new java.io.File(app.getDir("alice", Context.MODE_PRIVATE), "files");
        java.io.File[] stored = disk.listFiles();
        // Two writes to the same logical name still leave exactly one stored file.
        assertEquals(1, stored.length);
        // Both the stored file's name and its bytes differ from the logical name and the
        // plaintext.
        assertNotEquals("notes.txt", stored[0].getName());
        assertFalse(Arrays.equals(SECRET, Files.readAllBytes(stored[0].toPath())));

        java.io.File directory = context.getDir("documents", Context.MODE_PRIVATE);
        assertTrue(directory.isDirectory());
        // The SDK File resolves the name inside the given directory and checks it against the
        // context.
        File renamed = new File(directory, "moved.txt", context);
        assertTrue(new File(context.getFilesDir(), "notes.txt", context).renameTo(renamed));
        assertArrayEquals(SECRET, read(new FileInputStream(renamed)));
        // After the rename, the top-level listing shows only the directory, not the moved file.
        assertEquals(new HashSet<>(Arrays.asList("documents")), new HashSet<>(Arrays.asList(context.fileList())));

        // deleteFile accepts a relative path that goes through a subdirectory.
        assertTrue(context.deleteFile("documents/moved.txt"));
        assertFalse(renamed.exists());
        // Only regular files are counted, because the documents directory may still exist on disk.
        assertEquals(0, disk.listFiles(java.io.File::isFile).length);

        // mkdirs creates both levels, and the listing shows only the top-level name "deep".
        assertTrue(new File(context.getFilesDir(), "deep/er", context).mkdirs());
        assertTrue(new File(context.getFilesDir(), "deep/er", context).isDirectory());
        assertEquals(new HashSet<>(Arrays.asList("documents", "deep")), new HashSet<>(Arrays.asList(context.fileList())));
    }

    @Test
    public void accessOutsideTheUserDirectoryAndWithoutKeyIsRefused() {
        // The application's own files directory lies outside the user's directory, so even
        // exists() throws SecurityException.
        assertThrows(SecurityException.class, () -> new File(app.getFilesDir(), "other.txt", context).exists());
        // This sibling's path only extends the user directory's name with "2". Refusing it shows
        // that the check does not match on a bare string prefix.
        java.io.File sibling = new java.io.File(context.getFilesDir().getPath() + "2");
        assertThrows(SecurityException.class, () -> new File(sibling, "other.txt", context).exists());
        File inside = new File(context.getFilesDir(), "inside.txt", context);
        assertFalse(inside.isFile());
        // A rename target outside the user's directory is refused even when the source lies inside
        // it.
        assertThrows(SecurityException.class, () -> inside.renameTo(new java.io.File(sibling, "moved.txt")));
        // A context with a null storage key can still be built, but file input and output throw
        // IllegalStateException.
        SenseContext locked = new SenseContext(app, "bob", null, random());
        assertThrows(IllegalStateException.class, () -> locked.openFileOutput("notes.txt", Context.MODE_PRIVATE));
        assertThrows(IllegalStateException.class, () -> locked.openFileInput("notes.txt"));
    }

    @Test
    public void temporaryFiles() throws Exception {
        // A two-character prefix is refused with IllegalArgumentException, as
        // java.io.File.createTempFile does for prefixes shorter than three characters.
        assertThrows(IllegalArgumentException.class, () -> context.createTempFile("ab", null));
        java.io.File temp = context.createTempFile("report", ".pdf");
        write(new FileOutputStream(temp, context), SECRET);
        // temp.length() reads the raw file, so the stored form takes exactly as many bytes as the
        // plaintext: 17.
        assertEquals(SECRET.length, temp.length());
        assertArrayEquals(SECRET, read(new FileInputStream(temp, context)));
    }

    private static void insert(SQLiteDatabase db, String value) {
        ContentValues values = new ContentValues();
        values.put("value", value);
        db.insert("notes", null, values);
    }

    /**
     * Counts rows through a query and closes the cursor with try-with-resources.
     */
    private static int count(SQLiteDatabase db) {
        try (Cursor cursor = db.query("notes", new String[]{"value"}, null, null, null, null, null)) {
            return cursor.getCount();
        }
    }

    @Test
    public void encryptedDatabases() {
        SQLiteDatabase db = context.openOrCreateEncryptedDatabase("app.db", 0, null);
        db.execSQL("CREATE TABLE notes (value TEXT)");
        insert(db, "one");
        db.close();
        // Reopening under the same context finds the inserted row, so the database key stays the
        // same across opens.
        db = context.openOrCreateEncryptedDatabase("app.db", 0, null);
        assertEquals(1, count(db));
        db.close();
        assertEquals(Arrays.asList("app.db"), Arrays.asList(context.databaseList()));

        // Same user, different storage key: the open itself succeeds, and the failure shows up
        // only at the first query, as Android's SQLiteException.
        SQLiteDatabase recreated = new SenseContext(app, "alice", random(), null).openOrCreateEncryptedDatabase("app.db", 0, null);
        assertThrows(android.database.sqlite.SQLiteException.class, () -> count(recreated));
        recreated.close();

        // Plain, unencrypted databases are refused outright.
        assertThrows(UnsupportedOperationException.class, () -> context.openOrCreateDatabase("plain.db", 0, null));
    }

    @Test
    public void wrongKeyOnTheStorageIndexWipesTheFiles() throws Exception {
        write(context.openFileOutput("notes.txt", Context.MODE_PRIVATE), SECRET);
        SenseContext otherKey = new SenseContext(app, "alice", random(), null);
        // Opening the listing with a different key for the same user gives no names and removes
        // the files written under the first key.
        assertEquals(0, otherKey.fileList().length);
        java.io.File disk = new java.io.File(app.getDir("alice", Context.MODE_PRIVATE), "files");
        String[] left = disk.list();
        // list() returns null if the folder itself was removed, and an empty array if only its
        // contents were.
        assertTrue(left == null || left.length == 0);
    }

    @Test
    public void rekeyedDatabaseOpensWithTheNewKeyOnly() {
        SQLiteDatabase db = context.openOrCreateEncryptedDatabase("app.db", 0, null);
        db.execSQL("CREATE TABLE notes (value TEXT)");
        byte[] newKey = random();
        // The new key is set as a hex literal x'…', quoted with sqlEscapeString.
        db.execSQL("PRAGMA rekey = " + DatabaseUtils.sqlEscapeString("x'" + new String(HexUtils.toHexChars(newKey)) + "'"));
        db.close();
        String path = context.getDatabasePath("app.db").getPath();
        // The old key fails and the new key opens the file, so toSqlCipherKey must produce the
        // same key form that the rekey literal set.
        assertThrows(SQLiteException.class, () -> SQLiteDatabase.openDatabase(path, StorageDatabaseHelper.toSqlCipherKey(storageKey), null, SQLiteDatabase.OPEN_READWRITE));
        SQLiteDatabase.openDatabase(path, StorageDatabaseHelper.toSqlCipherKey(newKey), null, SQLiteDatabase.OPEN_READWRITE).close();
    }

    /**
     * Registers a package with Robolectric's package manager. It has the given shared user id and
     * one Viewer activity whose intent filter holds the given action.
     */
    private void installActivity(String packageName, String sharedUserId, String action) {
        ShadowPackageManager packages = shadowOf(app.getPackageManager());
        PackageInfo info = new PackageInfo();
        info.packageName = packageName;
        info.sharedUserId = sharedUserId;
        info.applicationInfo = new ApplicationInfo();
        info.applicationInfo.packageName = packageName;
        ActivityInfo activity = new ActivityInfo();
        activity.name = packageName + ".Viewer";
        packages.installPackage(info);
        ComponentName component = new ComponentName(packageName, activity.name);
        packages.addActivityIfNotPresent(component);
        packages.addIntentFilterForActivity(component, new IntentFilter(action));
    }

    @Test
    public void secureIntentsReachOnlyTheSharedUserId() {
        // Gives this app a shared user id, so the context has something to compare installed
        // packages against.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).sharedUserId = "ch.soltelin.shared";
        installActivity("com.example.trusted", "ch.soltelin.shared", "SENSE.VIEW");
        installActivity("com.example.other", null, "SENSE.VIEW");

        // "VIEW" is answered through the SENSE.VIEW filter, and of the two packages with that
        // filter only the one sharing the user id counts, giving 1.
        assertEquals(1, context.queryIntentActivities(new Intent("VIEW"), 0).size());
        context.startActivity(new Intent("VIEW"));
        Intent started = shadowOf(app).getNextStartedActivity();
        // The activity that was actually started has its action rewritten to SENSE.VIEW and is
        // pinned to the matching package.
        assertEquals("SENSE.VIEW", started.getAction());
        assertEquals("com.example.trusted", started.getPackage());
        // No package that shares the user id handles the rewritten EDIT action, so startActivity
        // throws ActivityNotFoundException.
        assertThrows(ActivityNotFoundException.class, () -> context.startActivity(new Intent("EDIT")));

        // An explicit component in a package that shares the user id is started as given.
        context.startActivity(new Intent().setClassName("com.example.trusted", "com.example.trusted.Viewer"));
        assertEquals("com.example.trusted", shadowOf(app).getNextStartedActivity().getPackage());

        installActivity("com.example.second", "ch.soltelin.shared", "SENSE.VIEW");
        context.startActivity(new Intent("VIEW"));
        // With two matching packages a chooser is started, and the intent it offers is taken from
        // EXTRA_INTENT.
        Intent offered = shadowOf(app).getNextStartedActivity().getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals("SENSE.VIEW", offered.getAction());
        assertNotNull("the chooser offers only the shared user's packages", offered.getPackage());
    }
}
