package ch.soltelin.sense;

import android.content.Context;

import ch.soltelin.sense.client.exception.UncheckedIOException;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * The single sign-on store of one-time passwords, kept in a private file of the application.
 */
public class SsoOtpStorage extends OtpStorage {

    private static final String FILE_NAME = "sense-sso.bin";

    private final Context context;

    public SsoOtpStorage(Context context) {
        this.context = context;
    }

    @Override
    protected byte[] readStorageBytes() {
        return read(context, FILE_NAME);
    }

    @Override
    protected void writeStorageBytes(byte[] value) {
        write(context, FILE_NAME, value);
    }

    @Override
    protected boolean isInitialized() {
        return new File(context.getFilesDir(), FILE_NAME).exists();
    }

    @Override
    protected boolean clearStorage() {
        // Returns false when the file did not exist or could not be deleted.
        return context.deleteFile(FILE_NAME);
    }

    static byte[] read(Context context, String fileName) {
        try (InputStream in = context.openFileInput(fileName)) {
            // Reads the whole file into memory. A missing file throws FileNotFoundException, which
            // reaches the caller wrapped unchecked.
            return IOUtils.toByteArray(in);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }

    static void write(Context context, String fileName, byte[] value) {
        // MODE_PRIVATE without append truncates, so after each write the file holds exactly value.
        try (FileOutputStream out = context.openFileOutput(fileName, Context.MODE_PRIVATE)) {
            out.write(value);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
    }
}
