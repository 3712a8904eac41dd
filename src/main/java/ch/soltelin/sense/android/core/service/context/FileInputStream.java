/*
 * Streams decrypted bytes from one of two sources: an existing file in a directory named like the
 * cache directory, or the backing file of a storage index entry. The constructor picks the source
 * and wraps it in a CipherInputStream. The read methods forward to that stream. After close() the
 * field is null, so reads throw "Stream closed" while skip and available return 0.
 */
package ch.soltelin.sense.android.core.service.context;

import ch.soltelin.sense.AesUtil;
import ch.soltelin.sense.DatabaseStorageIndex;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.Cipher;
import javax.crypto.CipherInputStream;

/**
 * Reads a file of the secure storage (or an encrypted temporary file), decrypting its content.
 */
public class FileInputStream extends java.io.FileInputStream
{
    private CipherInputStream cipherStream;

    public FileInputStream(String name, SenseContext context) throws FileNotFoundException
    {
        super("/dev/null");

        java.io.File file = new java.io.File(name);
        // The temporary branch depends only on the file existing and its parent directory having
        // the cache directory's name. Its IV is read from the sibling "<name>.iv" and its key is
        // the context's fallback key.
        if(file.exists() && context.getCacheDir().getName().equals(file.getParentFile().getName()))  {
            byte[] iv = new byte[16];
            try {
                java.io.FileInputStream stream = new java.io.FileInputStream(name + ".iv");
                stream.read(iv, 0, 16);
                stream.close();
            } catch (IOException e) {
                // A missing or unreadable IV file is reported as a missing file, so callers see
                // one exception type.
                throw new FileNotFoundException("File \"" + name + "\" does not exist or is not a valid temporary file.");
            }
            cipherStream = new CipherInputStream(new java.io.FileInputStream(file), createDecryptCipher(context.getFallbackKey(), iv));
        } else {
            // Building the context File applies its access check, so a path outside the files
            // directory throws SecurityException here. A missing entry, or an entry without a key,
            // is reported as FileNotFoundException.
            DatabaseStorageIndex.FileEntry fileEntry = context.getStorageIndex().getFile(new File(name, context));
            if(fileEntry == null || fileEntry.getKey() == null) throw new FileNotFoundException(
                    "File \"" + name + "\" does not exist or is not a file.");

            // The ciphertext is the entry's backing file in the app's files directory, decrypted
            // with the key and IV the index stored for it.
            cipherStream = new CipherInputStream(new java.io.FileInputStream(context.getFileStreamPath(fileEntry.getFilename())),
                    createDecryptCipher(fileEntry.getKey(), fileEntry.getIv()));
        }
    }


    public FileInputStream(File file) throws FileNotFoundException
    {
        this(file.getAbsolutePath(), file.getSenseContext());
    }


    public FileInputStream(java.io.File file, SenseContext context) throws FileNotFoundException
    {
        this(file.getAbsolutePath(), context);
    }

    /**
     * Key and parameter errors are rethrown unchecked because the constructors declare only
     * FileNotFoundException.
     */
    private Cipher createDecryptCipher(byte[] key, byte[] iv) {
        try
        {
            return AesUtil.FileCipher.createDecryptor(key, iv);
        } catch (InvalidKeyException e) {
            throw new RuntimeException(e);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException(e);
        }
    }

    @Override
    public int read() throws IOException
    {
        this.ensureOpen();
        return cipherStream.read();
    }

    @Override
    public int read(byte[] buffer) throws IOException
    {
        this.ensureOpen();
        return cipherStream.read(buffer);
    }

    @Override
    public int read(byte[] buffer, int byteOffset, int byteCount) throws IOException
    {
        this.ensureOpen();
        return cipherStream.read(buffer, byteOffset, byteCount);
    }

    private void ensureOpen()  throws IOException {
        if(cipherStream == null) throw new IOException("Stream closed");
    }

    // Direct passthrough methods

    @Override
    public long skip(long byteCount) throws IOException
    {
        return cipherStream == null ? 0 : cipherStream.skip(byteCount);
    }

    @Override
    public int available() throws IOException
    {
        return cipherStream == null ? 0 : cipherStream.available();
    }

    @Override
    public void close() throws IOException
    {
        // Closing the cipher stream also closes the underlying file stream. Clearing the field is
        // what later makes ensureOpen throw.
        if(cipherStream != null) {
            cipherStream.close();
            cipherStream = null;
        }
        super.close();
    }

    @Override
    public boolean markSupported()
    {
        return false;
    }
}
