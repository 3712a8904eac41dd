/*
 * Wraps an Android context so that files, directories and databases live under one per-context
 * user directory, and routes activity starts only to packages sharing this app's sharedUserId. The
 * constructors fix the user directory, normalized files path and temporary database directory; the
 * storage key, when given, enables the storage index, the persistent databases directory and
 * openFileInput/openFileOutput. Database opens go through SQLCipher with the storage key, or with
 * the fallback key when no storage key exists. startActivity resolves targets through
 * queryIntentActivities, which prefixes the action with "SENSE." and filters by sharedUserId, and
 * may copy a stream attachment into the cache first.
 */
package ch.soltelin.sense.android.core.service.context;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.ContextWrapper;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.database.DatabaseErrorHandler;
import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.os.Bundle;
import android.os.Parcelable;

import ch.soltelin.sense.client.exception.UncheckedIOException;
import ch.soltelin.sense.DatabaseStorageIndex;
import ch.soltelin.sense.FileUtils;
import ch.soltelin.sense.StringUtils;
import ch.soltelin.sense.StorageDatabaseHelper;

import java.io.FileNotFoundException;
import java.io.FilenameFilter;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

import net.sqlcipher.database.SQLiteDatabaseHook;
import net.sqlcipher.database.SQLiteException;

import org.apache.commons.io.FilenameUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Wrapper for the Context of a SENSE Client Application.
 * 
 */
public class SenseContext extends ContextWrapper {

	/**
	 * Name of the folder that holds databases while no storage key is set; getDatabasePath
	 * switches to it in that case.
	 */
	public final static String TMP_DATABASES_DIR_NAME = "temporaryDatabases";
	public final static String SENSE_INTENT_ACTION_PREFIX = "SENSE.";

	private final String filesPath;
	private final java.io.File userDir;
	/**
	 * Assigned by each public constructor only after the private constructor returns, so code run
	 * inside the private constructor sees it as null.
	 */
	private java.io.File tempDatabasesDir;

	private final Logger log = LoggerFactory.getLogger(SenseContext.class);
	/**
	 * Null means storage is unavailable; isStorageAvailable and getKeyChars both branch on this.
	 */
	private byte[] storageKey;
	private byte[] fallbackKey;
	/**
	 * Only created when a storage key is given, so getStorageIndex returns null otherwise.
	 */
	private StorageIndex storageIndex;

	/**
	 * @param baseContext
	 *            the Context for which this wrapper provides the same behavior
	 * @param storageKey
	 *            the encryption key of the storage
	 * @param fallbackKey
	 *            the encryption key of a non accessible storage
	 */
	public SenseContext(Context baseContext, String contextId,
			byte[] storageKey, byte[] fallbackKey) {
		this(baseContext, baseContext.getDir(contextId, Context.MODE_PRIVATE),
				storageKey, fallbackKey);
		// The temporary databases folder sits directly inside the context's own directory.
		this.tempDatabasesDir = new java.io.File(baseContext.getDir(contextId,
				Context.MODE_PRIVATE), TMP_DATABASES_DIR_NAME);
	}

	/**
	 * @param structure
	 *            the structure context for which this wrapper provides the same
	 *            behavior
	 * @param contextId
	 *            the id of the sub context
	 */
	public SenseContext(SenseContext structure, String contextId) {
		// A null contextId reuses the parent's user directory; otherwise the sub context gets a
		// child folder, and it inherits the parent's keys.
		this(structure.getBaseContext(),
				contextId == null ? structure.userDir : new java.io.File(
						structure.userDir, contextId), structure.storageKey,
				structure.fallbackKey);
		// Placed under the parent's user directory, not the sub context's, so all sub contexts of
		// one structure share a single temporary databases folder.
		this.tempDatabasesDir = new java.io.File(structure.userDir,
				TMP_DATABASES_DIR_NAME);
	}

	private SenseContext(Context baseContext, java.io.File userDir, byte[] storageKey,
			byte[] fallbackKey) {
		super(baseContext);
		this.userDir = userDir;
		// mkdir creates only the last level, which is enough because the parent comes from getDir
		// or from the enclosing context's existing user directory.
		if (!this.userDir.exists()) {
			this.userDir.mkdir();
		}
		// Normalized absolute path, e.g. "/data/app_ctx/./x/../files" becomes
		// "/data/app_ctx/files"; later paths are built by appending a separator and a name to it.
		this.filesPath = FilenameUtils.normalize(userDir.getAbsolutePath()
				+ File.separator + "files");
		log.trace("SenseContext: user directory: {}",
				this.userDir.getAbsolutePath());
		if (storageKey != null) {
			// The keys are cloned so later changes to the caller's arrays do not affect this
			// context.
			this.storageKey = (byte[]) storageKey.clone();
			this.storageIndex = new DatabaseStorageIndex(this, filesPath);
		}
		if (fallbackKey != null) {
			this.fallbackKey = (byte[]) fallbackKey.clone();
		}
	}

	@Override
	public String[] databaseList() {
		// Always lists the persistent databases folder, even when getDatabasePath would point to
		// the temporary one.
		return createDirectory(userDir.getPath() + File.separator + "databases")
				.list(new FilenameFilter() {
					@Override
					public boolean accept(java.io.File dir, String name) {
						// Hides journal files and the internal storage index database, e.g.
						// "a.db", "a.db-journal", "storageDB" yields only "a.db".
						return !name.contains("-journal") && !name.equals("storageDB");
					}
				});
	}

	@Override
	public boolean deleteDatabase(String name) {
		// Resolved through getDatabasePath, so without a storage key this deletes from the
		// temporary folder.
		java.io.File db = getDatabasePath(name);
		if (db.exists()) {
			return db.delete();
		}
		return false;
	}

	@Override
	public boolean deleteFile(String name) {
		return new File(filesPath + File.separator + name, this).delete();
	}

	@Override
	public String[] fileList() {
		return getFilesDir().list();
	}

	@Override
	public java.io.File getDatabasePath(String name) {
		// Without a storage key, databases go to the temporary folder so nothing is written to the
		// persistent databases folder.
		if (isStorageAvailable()) {
			java.io.File databasesDir = createDirectory(userDir.getPath()
					+ File.separator + "databases");
			return new java.io.File(databasesDir.getPath() + File.separator + name);
		} else {
			if (!tempDatabasesDir.exists()) {
				tempDatabasesDir.mkdir();
			}

			return new java.io.File(tempDatabasesDir, name);
		}
	}

	@Override
	public java.io.File getDir(String name, int mode) {
		// Only "databases" maps to a plain directory beside "files"; every other name becomes a
		// directory inside the files path through the package's File type.
		if ("databases".equals(name)) {
			return createDirectory(userDir.getPath() + File.separator + name);
		} else {
			return createWrappedDirectory(filesPath + File.separator + name);
		}
	}

	String getFilesPath() {
		return filesPath;
	}
	
	String getCanonicalFilesPath() throws IOException {
		return new java.io.File(filesPath).getCanonicalPath();
	}
	
	@Override
	public java.io.File getFilesDir() {
		// The directory is created as a plain java.io.File first, then returned wrapped in the
		// package's File type.
		createDirectory(filesPath);
		return new File(userDir.getPath() + File.separator + "files", this);
	}

	@Override
	public java.io.File getCacheDir() {
		// The cache is the base context's, not per user directory, so temp files and stream copies
		// from all contexts share it.
		return getBaseContext().getCacheDir();
	}

	private File createWrappedDirectory(String path) {
		File directory = new File(path, this);
		if (!directory.exists()) {
			directory.mkdir();
		}
		return directory;
	}

	private java.io.File createDirectory(String path) {
		java.io.File directory = new java.io.File(path);
		if (!directory.exists()) {
			directory.mkdir();
		}
		return directory;
	}

	public java.io.File getFileStreamPath(String path) {
		return new File(filesPath + File.separator + path, this);
	}

	@Override
	public SharedPreferences getSharedPreferences(String name, int mode) {
		log.warn("Shared preferences are not encrypted yet.");
		return super.getSharedPreferences(name, mode);
	}

	@Override
	public java.io.FileInputStream openFileInput(String name)
			throws FileNotFoundException {
		if (!isStorageAvailable()) {
			throw new IllegalStateException("Storage not available");
		}
		return new FileInputStream(filesPath + File.separator + name, this);
	}

	@Override
	public java.io.FileOutputStream openFileOutput(String name, int mode)
			throws FileNotFoundException {
		if (!isStorageAvailable()) {
			throw new IllegalStateException("Storage not available");
		}
		// Append is on only when MODE_APPEND is set; other mode bits are ignored.
		return new FileOutputStream(new File(filesPath + File.separator + name, this), (mode & Context.MODE_APPEND) != 0);
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory) {
		throw new UnsupportedOperationException("Unimplemented method. Use"
				+ " openOrCreateEncryptedDatabase instead.");
	}

	@Override
	public SQLiteDatabase openOrCreateDatabase(String name, int mode,
			SQLiteDatabase.CursorFactory factory, DatabaseErrorHandler errorHandler) {
		throw new UnsupportedOperationException("Unimplemented method. Use"
				+ " openOrCreateEncryptedDatabase instead.");
	}

	public net.sqlcipher.database.SQLiteDatabase openOrCreateEncryptedDatabase(
			String name, int mode, net.sqlcipher.database.SQLiteDatabase.CursorFactory factory) {
		return openOrCreateEncryptedDatabase(name, mode, factory, null);
	}

	public net.sqlcipher.database.SQLiteDatabase openOrCreateEncryptedDatabase(
			String name, int mode, net.sqlcipher.database.SQLiteDatabase.CursorFactory factory, SQLiteDatabaseHook hook) {
		try {
			// The key comes from getKeyChars, so the same name opens with a different key
			// depending on whether a storage key exists.
			return net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(
					getDatabasePath(name).getPath(), getKeyChars(), factory, hook);
		} catch (SQLiteException e) {
			log.error("Error while opening database {}. Will be recreated...",
					name);
			// The failing database is deleted and opened once more; a second SQLiteException
			// propagates to the caller.
			deleteDatabase(name);
			// When the storage index database itself fails, the whole files tree is removed too,
			// because its files can no longer be described by the recreated index.
			if ("storageDB".equals(name)) {
				log.debug("Storage index is corrupted. Deleting files...");
				FileUtils.delete(new java.io.File(filesPath));
			}
			return net.sqlcipher.database.SQLiteDatabase.openOrCreateDatabase(
					getDatabasePath(name).getPath(), getKeyChars(), factory, hook);
		}
	}

	char[] getKeyChars() {
		return StorageDatabaseHelper
				.toSqlCipherKey(isStorageAvailable() ? storageKey
						: fallbackKey);
	}

	StorageIndex getStorageIndex() {
		return storageIndex;
	}

	public boolean isStorageAvailable() {
		return (storageKey != null);
	}

	public java.io.File createTempFile(String prefix, String suffix) throws IOException {
		// Null, empty or short prefixes such as "ab" are rejected; suffix defaults to ".tmp".
		if (!StringUtils.isEmpty(prefix) && prefix.length() >= 3) {
			if (StringUtils.isEmpty(suffix)) {
				suffix = ".tmp";
			}
			boolean success = false;
			java.io.File tmp = null;
			// Each round builds a fresh UUID name, e.g. "img" + uuid + ".tmp", and repeats until
			// createNewFile reports that it made a new file.
			do {
				tmp = new java.io.File(getCacheDir(), prefix + UUID.randomUUID().toString()
						+ suffix) {
					@Override
					public long length() {
						long trueLength = super.length();
						// reported length leaves out 16 bytes
						long cryptoLength = trueLength - 16;
						return cryptoLength;
					}
				};
				success = tmp.createNewFile();
			} while (!success);
			
			return tmp;
		} else {
			throw new IllegalArgumentException(
					"Prefix must be at least 3 characters");
		}
	}

	byte[] getFallbackKey() {
		return fallbackKey;
	}

	public void deleteCacheDirContent() {
		deleteRecursively(getCacheDir());
	}

	/**
	 * Depth first: children are removed before their directory, since a non-empty directory cannot
	 * be deleted.
	 */
	private void deleteRecursively(java.io.File file) {
		if (file.isDirectory()) {
			for (java.io.File f : file.listFiles()) {
				deleteRecursively(f);
			}
		}
		file.delete();
	}

	@Override
	public void startActivities(Intent[] intents) {
		throw new UnsupportedOperationException("Unsupported operation");
	}

	@Override
	public void startActivities(Intent[] intents, Bundle options) {
		throw new UnsupportedOperationException("Unsupported operation");
	}

	@Override
	public void startActivity(Intent intent) {
		startActivity(intent, null);
	}

	@Override
	public void startActivity(Intent intent, Bundle options) {
		// The returned list is already prefixed and filtered to same-sharedUserId packages.
		List<ResolveInfo> activities = queryIntentActivities(intent, 0);
		// Activities are only reachable by the "SENSE."-prefixed action, e.g.
		// "android.intent.action.VIEW" becomes "SENSE.android.intent.action.VIEW". An explicit
		// intent may have no action.
		String action = intent.getAction() != null ? SENSE_INTENT_ACTION_PREFIX.concat(intent.getAction()) : null;
		if (activities.isEmpty()) {
			throw new ActivityNotFoundException("No activity found to handle "
					+ intent.toString()
					+ ". Please verify that the activity is within the"
					+ " same sharedUserId group and exposes the action \""
					+ action + "\".");
		} else {
			// attach stream if possible
			if (intent.hasExtra(Intent.EXTRA_STREAM)) {
				Uri streamUri = intent.getParcelableExtra(Intent.EXTRA_STREAM);
				if (StringUtils.equals("file", streamUri.getScheme())) {
					attachStreamExtra(streamUri.getPath(), intent);
				}
			}

			// create an intent for each resolved activity
			List<Intent> intents = new ArrayList<Intent>();
			for (ResolveInfo resolveInfo : activities) {
				Intent intentCopy = new Intent(intent);
				intentCopy.setAction(action);
				// NEW_TASK is needed because the start goes through a non-Activity context.
				intentCopy
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				// Each copy is pinned to its resolved package so the prefixed action cannot reach
				// other apps.
				intentCopy.setPackage(resolveInfo.activityInfo.packageName);
				log.debug("Activity \"{}\" from package \"{}\" resolved.",
						resolveInfo.activityInfo.name,
						resolveInfo.activityInfo.packageName);
				intents.add(intentCopy);
			}
			// One match starts directly; with three matches the chooser wraps the first and offers
			// the other two as initial intents.
			if (intents.size() == 1) {
				// Start the discovered activity
				log.debug("Starting resolved activity");
				getBaseContext().startActivity(intents.get(0), options);
			} else {
				// Start the activity chooser with the intents as
				// extra_initial_intents
				log
						.debug(
								"Starting activity chooser with {} resolved activities",
								intents.size());
				// The chooser wraps the first prefixed per-package intent; the others are offered
				// as its initial intents.
				Intent chooserIntent = Intent.createChooser(intents.remove(0), null);
				chooserIntent
						.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				chooserIntent.putExtra(Intent.EXTRA_INITIAL_INTENTS,
						(Parcelable[]) intents.toArray(new Parcelable[intents
								.size()]));
				getBaseContext().startActivity(chooserIntent, options);
			}
		}
	}

	private void attachStreamExtra(String streamPath, Intent intent) {
		java.io.File file = new java.io.File(streamPath);
		// An existing real file must lie under the parent of the base files directory, the app's
		// data folder; it is then sent unchanged.
		if (file.exists()) {
			// is the file not in user directory?
			if (!StringUtils.startsWith(FilenameUtils.normalize(file
					.getAbsolutePath()), FilenameUtils
					.normalize(getBaseContext().getFilesDir()
							.getParentFile().getAbsolutePath()))) {
				throw new IllegalArgumentException("File "
						+ file.getAbsolutePath() + " not in user directory");
			}
		} else {
			// if the streamPath is not a file, then it should be virtual file
			// path. 
			if (!StringUtils.startsWith(
					FilenameUtils.normalize(file.getAbsolutePath()),
					FilenameUtils.normalize(getFilesDir().getAbsolutePath()))) {
				// The file doesn't exist as a java.io.File nor is
				// a child path of the files directory.
				throw new IllegalArgumentException("No file found at path"
						+ "\"" + streamPath + "\"");
			}
			// The path must resolve inside this context's files area through the package's File
			// type.
			File virtualFile = new File(streamPath, this);
			if (!virtualFile.exists()) {
				// The file doesn't exist as a child path of the
				// files directory.
				throw new IllegalArgumentException("No file found at path \""
						+ streamPath + "\"");
			}

			// file is assumed to exist from here to the end of
			// the method
			file = copyToCacheFile(virtualFile);
			intent.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(file));
		}
	}

	private java.io.File copyToCacheFile(File file) {
		// Only the file name is kept, so files with equal names in different folders overwrite the
		// same cache entry; any old copy is removed first.
		java.io.File cacheFile = new java.io.File(getCacheDir(), file.getName());
		if (cacheFile.exists()) {
			cacheFile.delete();
		}
		try {
			FileUtils.copy(new FileInputStream(file, this), cacheFile);
			return cacheFile;
		} catch (IOException e) {
			log.error("Error while creating temporary file", e);
			// The IOException is wrapped unchecked so attachStreamExtra and startActivity need not
			// declare it.
			throw new UncheckedIOException(e);
		}
	}

	/**
	 * Returns a list of applications that can handle the specified intent and are part of the same user
	 * id that the current application. Only applications also using SENSE Client Application can handle
	 *  the specified intent.
	 * 
	 * @param intent
	 *            The intent to match intent filters against
	 * @return The intent filters that can handle the intent
	 */
	@SuppressWarnings("unchecked")
	public List<ResolveInfo> queryIntentActivities(Intent intent, int flags) {
		// Works on a copy so the caller's intent keeps its unprefixed action; an intent without an
		// action is queried as is.
		Intent intentCopy = new Intent(intent);
		if (intent.getAction() != null) {
			intentCopy.setAction(SENSE_INTENT_ACTION_PREFIX.concat(intent.getAction()));
		}
		List<ResolveInfo> activities = (List<ResolveInfo>) getPackageManager()
				.queryIntentActivities(intentCopy, flags);

		List<ResolveInfo> filteredActivities = new ArrayList<ResolveInfo>();
		// Keeps only activities whose package has the same sharedUserId as this app.
		for (ResolveInfo resolveInfo : activities) {
			if (isSameSharedUserId(resolveInfo.activityInfo.packageName)) {
				filteredActivities.add(resolveInfo);
			}
		}
		log.debug("{} activities resolved for intent action {} ({} with the same sharedUserId)", new Object[]{activities.size(), intentCopy.getAction(), filteredActivities.size()});
		return filteredActivities;
	}

	private boolean isSameSharedUserId(String packageName) {
		try {
			PackageManager pm = getPackageManager();
			// Compares this app's sharedUserId with the target's; an unknown package name ends in
			// IllegalStateException.
			return StringUtils
					.equals(pm.getPackageInfo(getPackageName(), 0).sharedUserId,
							pm.getPackageInfo(packageName, 0).sharedUserId);
		} catch (PackageManager.NameNotFoundException e) {
			throw new IllegalStateException("Package \"" + packageName
					+ "\" not found", e);
		}
	}

}
