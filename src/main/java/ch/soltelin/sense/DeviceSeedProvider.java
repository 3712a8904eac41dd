package ch.soltelin.sense;

import android.content.Context;
import org.apache.commons.io.IOUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.security.GeneralSecurityException;
import java.security.SecureRandom;

/**
 * The 32-byte seed of this installation, which keys the serverless storage when no password is
 * given. It is made once and kept in a private file of the application.
 */
public final class DeviceSeedProvider {

    private static final String FILE_NAME = "sense-device-seed.bin";

    private DeviceSeedProvider() {
    }

    /**
     * Synchronized so that two first-run callers do not each write a different seed.
     */
    public static synchronized byte[] loadDeviceSeed(Context context) throws IOException, GeneralSecurityException {
        File file = new File(context.getFilesDir(), FILE_NAME);
        if (file.exists()) {
            try (InputStream in = context.openFileInput(FILE_NAME)) {
                byte[] seed = IOUtils.toByteArray(in);
                // A wrong length is an error and the seed is not replaced, because a new seed
                // would change the storage key.
                if (seed.length != 32) {
                    throw new GeneralSecurityException("Device seed is corrupted");
                }
                return seed;
            }
        }
        byte[] seed = new byte[32];
        SecureRandom.getInstanceStrong().nextBytes(seed);
        // MODE_PRIVATE keeps the file readable only by this application.
        try (FileOutputStream out = context.openFileOutput(FILE_NAME, Context.MODE_PRIVATE)) {
            out.write(seed);
        }
        return seed;
    }
}
