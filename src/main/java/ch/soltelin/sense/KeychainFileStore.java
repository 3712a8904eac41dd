/*
 * Supplies the Android storage hooks that KeychainStorage calls. The keychain bytes live in the
 * app-private file sense-keychain.bin, and getSerial takes the device serial from Build.SERIAL.
 */
package ch.soltelin.sense;

import android.content.Context;
import android.os.Build;

import java.io.ByteArrayOutputStream;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;

public class KeychainFileStore extends KeychainStorage {
	private Context context;

	public KeychainFileStore(Context context) {
		this.context = context;
	}

	/**
	 * Saved under the key pushRegId through the inherited storeValue.
	 */
	public void storePushRegId(String pushRegId) throws IOException {
		storeValue("pushRegId", pushRegId);
	}


	@Override
	protected byte[] readData() throws IOException {
		// openFileInput throws FileNotFoundException, an IOException, when the file is absent;
		// exists reports that case without throwing.
		return readStream(context.openFileInput("sense-keychain.bin"));
	}

	/**
	 * Reads 4096-byte chunks until end of stream, and the finally block closes the stream even if
	 * a read fails.
	 */
	private byte[] readStream(FileInputStream openFileInput) throws IOException {
		ByteArrayOutputStream buffer = new ByteArrayOutputStream();

		int nRead;
		byte[] data = new byte[4096];

		try {
			while ((nRead = openFileInput.read(data)) != -1) {
				buffer.write(data, 0, nRead);
			}
		} finally {
			openFileInput.close();
		}
		byte[] readData = buffer.toByteArray();
		return readData;
	}

	@Override
	protected void writeData(byte[] byteArray) throws IOException {
		// MODE_PRIVATE replaces any existing file rather than appending to it, so each write
		// stores the full byte array.
		FileOutputStream openFileOutput = context.openFileOutput(
				"sense-keychain.bin", Context.MODE_PRIVATE);
		try {
			openFileOutput.write(byteArray);
			openFileOutput.flush();
		} finally {
			openFileOutput.close();
		}
	}


	@Override
	protected boolean exists() {
		// Checks the app's file names instead of opening the file, so a missing file gives false
		// rather than an exception.
		String[] fileList = context.fileList();
		boolean found = false;
		for (String s : fileList) {
			if ("sense-keychain.bin".equals(s)) {
				found = true;
				break;
			}
		}
		return found;
	}

	@Override
	protected String getSerial() {
		return Build.SERIAL;
	}



}
