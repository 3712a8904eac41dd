package ch.soltelin.sense;

import android.content.Context;

import java.io.File;

/**
 * The registry of locked sessions, kept in a private file of the application.
 */
public class SsoFlagStore extends FlagStore {

    /**
     * A separate file from the one-time password store, written with the same SsoOtpStorage
     * helpers.
     */
    private static final String FILE_NAME = "sense-locks.bin";

    private final Context context;

    public SsoFlagStore(Context context) {
        this.context = context;
    }

    @Override
    protected byte[] readFlagBytes() {
        return SsoOtpStorage.read(context, FILE_NAME);
    }

    @Override
    protected void writeFlagBytes(byte[] value) {
        SsoOtpStorage.write(context, FILE_NAME, value);
    }

    @Override
    protected boolean isInitialized() {
        // getFilesDir() is the directory that openFileInput and openFileOutput use, so this checks
        // the same file.
        return new File(context.getFilesDir(), FILE_NAME).exists();
    }
}
