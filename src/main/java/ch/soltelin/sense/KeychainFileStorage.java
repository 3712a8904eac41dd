package ch.soltelin.sense;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

/**
 * A {@link KeychainStore} implementation that uses regular files
 * to persist Keychain secrets and configuration values on
 * a mobile device.
 * 
 * Application context is required to access files. The
 * file is created in private mode, so it can only be
 * accessed by the calling application.
 * 
 */
public class KeychainFileStorage extends KeychainStore {

	/** Android application/activity context. */
    private final Context context;

    public KeychainFileStorage(final Context context) {
        this.context = context;
    }

    public void storePushRegId(String pushRegId) throws IOException {
        setConfigValue("pushRegId", pushRegId);
    }

    public boolean isOfflineAvailable(String username) {
        return isOfflineEnabled(username);
    }

    public byte[] deriveStorageKey(String username, char[] password) {
        return deriveMasterKey(username, password);
    }

    public void clearOfflineKey(String username) {
        disableOfflineAccess(username);
    }

    /**
     * The enterprise password can be changed locally when it protects the user's shared key.
     */
    public boolean isPasswordUpdatable(String username) {
        return isSharedKeyEncrypted(username);
    }

    @Override
    protected byte[] readStore() throws IOException {
        // Throws FileNotFoundException when the file does not exist; callers can check storeExists
        // first.
        return readAll(context.openFileInput("sense-keychain.bin"));
    }

    private byte[] readAll(FileInputStream fis) throws IOException {
        ByteArrayOutputStream output = new ByteArrayOutputStream();
        byte[] buf = new byte[4096];
        int read;
        try {
            while ((read = fis.read(buf)) != -1) {
                output.write(buf, 0, read);
            }
        } finally {
            fis.close();
        }
        return output.toByteArray();
    }

    @Override
    protected void writeStore(byte[] pack) throws IOException {
        // MODE_PRIVATE replaces any existing file and keeps it readable only by this application.
        FileOutputStream fos = context.openFileOutput("sense-keychain.bin", Context.MODE_PRIVATE);
        try {
            fos.write(pack);
            fos.flush();
        } finally {
            fos.close();
        }
    }

    @Override
    protected boolean storeExists() {
        boolean result = false;
        for (String fileName : context.fileList()) {
            if ("sense-keychain.bin".equals(fileName)) {
                result = true;
                break;
            }
        }
        return result;
    }

    @Override
    protected boolean removeStore() {
        return context.deleteFile("sense-keychain.bin");
    }

    @Override
    protected String getDeviceSeed() {
        // The device serial number is used as the device seed.
        return Build.SERIAL;
    }
}
