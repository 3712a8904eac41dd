/*
 * Streams encrypted bytes either to an existing file in a directory named like the cache
 * directory, or to the backing file of a storage index entry. The constructor picks the target and
 * wraps it in a CipherOutputStream. The write methods forward to that stream. Ciphertext is
 * complete only after close(), because CipherOutputStream finishes the cipher there.
 */
package ch.soltelin.sense.android.core.service.context;

import ch.soltelin.sense.AesUtil;
import ch.soltelin.sense.DatabaseStorageIndex;
import org.apache.commons.io.FilenameUtils;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.CipherOutputStream;

/**
 * Writes a file of the secure storage (or an encrypted temporary file), encrypting its content.
 * Every regular file gets a fresh random key, stored in the storage index.
 */
public class FileOutputStream extends java.io.FileOutputStream
{
    private CipherOutputStream cipherStream;


    public FileOutputStream(String name, SenseContext context) throws FileNotFoundException
    {
        super("/dev/null");

        java.io.File file = new java.io.File(name);
        // The temporary branch is used only when the file already exists. The IV the cipher
        // generated is saved to "<name>.iv" so that FileInputStream can rebuild the decryptor with
        // the fallback key.
        if(file.exists() && context.getCacheDir().getName().equals(file.getParentFile().getName())) {
            final Cipher cipher = this.createEncryptCipher(context.getFallbackKey());
            cipherStream = new CipherOutputStream(new java.io.FileOutputStream(name), cipher);
            try {
                final java.io.FileOutputStream stream = new java.io.FileOutputStream(new java.io.File(name + ".iv"));
                stream.write(cipher.getIV());
                stream.close();
            } catch (IOException e) {
                throw new RuntimeException(e);
            }
        } else {
            // Assume to be a regular file

            StorageIndex index = context.getStorageIndex();
            ch.soltelin.sense.android.core.service.context.File userFile =
                    new ch.soltelin.sense.android.core.service.context.File(name, context);

            // The root and index entries without a filename are directories, and writing to them
            // is refused.
            if (userFile.isDirectory()) {
                throw new FileNotFoundException("File \""
                        + FilenameUtils.normalize(userFile.getAbsolutePath()) + "\" is a directory");
            }

            // A path unknown to the index gets an entry and an empty backing file first, so that
            // the key update and filename lookup below find an entry.
            if (!index.exists(userFile)) {
                try {
                    userFile.createNewFile();
                } catch (IOException e) {
                    throw new IllegalStateException(e);
                }
            }

            final byte[] key = new byte[32];
            new SecureRandom().nextBytes(key);
            final Cipher cipher = this.createEncryptCipher(key);
            // The new key and IV replace the stored ones before the backing file is opened. The
            // entry is then re-read to learn the backing filename.
            index.updateEncryptionKey(userFile, key, cipher.getIV());
            DatabaseStorageIndex.FileEntry fileEntry = index.getFile(userFile);

            // Opening without append truncates the backing file, so content encrypted under the
            // replaced key is discarded.
            cipherStream = new CipherOutputStream(new java.io.FileOutputStream(
                    context.getFileStreamPath(fileEntry.getFilename())), cipher);
        }
    }


    public FileOutputStream(File file) throws FileNotFoundException
    {
        this(file.getAbsolutePath(), file.getSenseContext());
    }


    public FileOutputStream(java.io.File file, SenseContext context) throws FileNotFoundException
    {
        this(file.getAbsolutePath(), context);
    }


    public FileOutputStream(File file, boolean append) throws FileNotFoundException
    {
        // refuseAppend runs inside the argument list because it must precede the this(...) call,
        // which would already replace the key.
        this(refuseAppend(file, append).getAbsolutePath(), file.getSenseContext());
    }

    // Appending isn't implemented: it is refused before the file's key is replaced.
    private static File refuseAppend(File file, boolean append)
    {
        if (append) throw new UnsupportedOperationException("TODO: Implement append");
        return file;
    }

    /**
     * The encryptor chooses its own IV, which callers read back through getIV() to store it.
     */
    private Cipher createEncryptCipher(byte[] key)
    {
        try
        {
            return AesUtil.FileCipher.createEncryptor(key);
        } catch (InvalidKeyException e)
        {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e)
        {
            throw new RuntimeException(e);
        }
    }


    @Override
    public void write(int oneByte) throws IOException
    {
        this.ensureOpen();
        cipherStream.write(oneByte);
    }


    @Override
    public void write(byte[] buffer) throws IOException
    {
        this.ensureOpen();
        cipherStream.write(buffer);
    }


    @Override
    public void write(byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        this.ensureOpen();
        cipherStream.write(buffer, byteOffset, byteCount);
    }


    private void ensureOpen() throws IOException
    {
        if (cipherStream == null) throw new IOException("Stream closed");
    }

    // Direct passthrough methods


    @Override
    public void flush() throws IOException
    {
        // After close() this does nothing instead of throwing.
        if (cipherStream != null) cipherStream.flush();
    }


    @Override
    public void close() throws IOException
    {
        if (cipherStream != null)
        {
            // This call finishes the cipher and writes its final output; omitting it leaves a file
            // that cannot be fully decrypted.
            cipherStream.close();
            cipherStream = null;
        }
        super.close();
    }
}
