package ch.soltelin.sense.android.core.service.context;

import ch.soltelin.sense.DatabaseStorageIndex;

import java.io.IOException;

/**
 * Internal interface to a file index
 */
public interface StorageIndex {

	/**
	 * creates a file in the active database. 
	 * @see File#createNewFile().
	 */
	public boolean createNewFile(File file) throws IOException;

	/**
	 * creates a directory in the active database. 
	 * @see File#mkdir().
	 */
	public boolean mkdir(File file);

	/**
	 * creates all the directories in the active database. 
	 * @see File#mkdirs().
	 */
	public boolean mkdirs(File file);

	/**
	 * Updates encryption keys of files.
	 * @param oldKey The old key
	 * @param iv The old initialization vector of the old key
	 */
	public void updateEncryptionKey(File directory, byte[] oldKey, byte[] iv);

	/**
	 * Returns the file index entry for the current database.
	 * @param parentPath the parent of the file
	 * @return the file entry, or null if the file does not exist.
	 */
	public DatabaseStorageIndex.FileEntry getFile(File parentPath);

	/**
	 * Returns whether the entry for the given file is present in the index.
	 */
	public boolean exists(File file);

	public boolean isDirectory(File file);

	public String[] list(File file);

	/**
	 * Returns the entries directly under the given directory as virtual Files bound to the same
	 * context.
	 */
	public File[] listFiles(File file);

	public boolean delete(File file);

	/**
	 * The target is a java.io.File path, while the source is an indexed File.
	 */
	public boolean renameTo(File file, java.io.File path);

	/**
	 * Returns whether the file exists or not.
	 * @throws IllegalArgumentException if the parent path of the file is null.
	 */
	public boolean exists(DatabaseStorageIndex.FileEntry fileEntry);

	/**
	 * Returns whether the file exist and is a directory or not
	 * @throws IllegalArgumentException if the parent path of the file is null.
	 */
	public boolean isDirectory(DatabaseStorageIndex.FileEntry fileEntry);

}
