package ch.soltelin.sense.android.core.service.context;

import ch.soltelin.sense.EncryptedStorageIndex;

import java.io.IOException;

/**
 * This class will maintain the tree structure of deeply encrypted storage files.
 */
public interface StorageIndex {

    /**
     * The storage-aware File methods go through these calls, so the index tree and the files on
     * disk must stay in step.
     */
    public boolean createNewFile(File file) throws IOException;

    public boolean mkdir(File file);

    public boolean mkdirs(File file);

    /**
     * Sets the key used for one file, along with an alternate key.
     */
    public void updateEncryptionKey(File file, byte[] key, byte[] alternate);

    public EncryptedStorageIndex.EncryptedStorageFile getFile(File parent);

    public boolean exists(File file);

    public boolean isDirectory(File file);

    public String[] list(File directory);

    public File[] listFiles(File directory);

    public boolean delete(File file);

    /**
     * The destination is a plain java.io.File, while the source is a storage File.
     */
    public boolean renameTo(File src, java.io.File dst);

    public boolean exists(EncryptedStorageIndex.EncryptedStorageFile list);

    public boolean isDirectory(EncryptedStorageIndex.EncryptedStorageFile encryptedStorageFile);
}
