/*
 * Buffers written bytes in memory and, on each flush, appends them to the file as one framed
 * record: a four-byte length, a one-byte IV length, the IV, then the bytes. The bytes are sealed
 * with AES-GCM under the key when encryption is on. Writes only fill the pending buffer, so
 * nothing reaches the disk before flush or close. readAll walks the frames back in order and opens
 * each record whose IV is not empty.
 */
package ch.soltelin.sense;

import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.DataOutputStream;
import java.io.EOFException;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.GeneralSecurityException;

import javax.crypto.Cipher;

/**
 * Appends to a file, each flush as one record: its length, then (when encrypted) the IV and the
 * AES-GCM sealed bytes. The file can be reopened for appending and read back whole.
 */
public class AppendingFileStream extends OutputStream {

    private final DataOutputStream file;
    private final byte[] key;
    private final boolean encrypted;
    /**
     * Holds the bytes written since the last flush; together they become one record.
     */
    private final ByteArrayOutputStream pending = new ByteArrayOutputStream();

    public AppendingFileStream(File file, byte[] key, boolean append, boolean encrypted) throws IOException {
        this.file = new DataOutputStream(new FileOutputStream(file, append));
        this.key = key;
        this.encrypted = encrypted;
    }

    @Override
    public void write(int b) {
        pending.write(b);
    }

    @Override
    public void write(byte[] b, int off, int len) {
        pending.write(b, off, len);
    }

    @Override
    public synchronized void flush() throws IOException {
        if (pending.size() > 0) {
            byte[] record = pending.toByteArray();
            pending.reset();
            // An empty IV marks a plain record; readAll relies on a zero IV length to skip
            // decryption.
            byte[] iv = new byte[0];
            if (encrypted) {
                try {
                    Cipher cipher = AesUtil.gcmCipher.createEncryptor(key);
                    iv = cipher.getIV();
                    record = cipher.doFinal(record);
                } catch (GeneralSecurityException e) {
                    throw new IOException(e);
                }
            }
            // The length is that of the stored bytes, sealed or not; for a plain 5-byte record the
            // frame is 4 + 1 + 0 + 5 = 10 bytes.
            file.writeInt(record.length);
            file.writeByte(iv.length);
            file.write(iv);
            file.write(record);
        }
        file.flush();
    }

    @Override
    public void close() throws IOException {
        flush();
        file.close();
    }

    /**
     * Reads every record of the file and returns their plain bytes in order.
     */
    static byte[] readAll(File file, byte[] key) throws IOException {
        ByteArrayOutputStream content = new ByteArrayOutputStream();
        try (DataInputStream in = new DataInputStream(new FileInputStream(file))) {
            while (true) {
                int length;
                try {
                    // A clean end of file before a length ends the loop, while an end inside a
                    // frame makes readFully throw instead.
                    length = in.readInt();
                } catch (EOFException end) {
                    break;
                }
                byte[] iv = new byte[in.readUnsignedByte()];
                in.readFully(iv);
                byte[] record = new byte[length];
                in.readFully(record);
                if (iv.length > 0) {
                    try {
                        record = AesUtil.gcmCipher.createDecryptor(key, iv).doFinal(record);
                    } catch (GeneralSecurityException e) {
                        throw new IOException(e);
                    }
                }
                content.write(record);
            }
        }
        return content.toByteArray();
    }
}
