/*
 * Maps the storage hooks of KeychainStore onto four simpler primitives that subclasses implement:
 * reading and writing raw bytes, an existence check, and a serial that serves as the device seed.
 */
package ch.soltelin.sense;

import java.io.IOException;

/**
 * A keychain whose store implements readData, writeData, exists and getSerial.
 */
public abstract class KeychainStorage extends KeychainStore {

	protected abstract byte[] readData() throws IOException;

	protected abstract void writeData(byte[] data) throws IOException;

	protected abstract boolean exists();

	protected abstract String getSerial();

	protected void storeValue(String key, String value) {
		setConfigValue(key, value);
	}

	@Override
	protected byte[] readStore() throws IOException {
		return readData();
	}

	@Override
	protected void writeStore(byte[] store) throws IOException {
		writeData(store);
	}

	@Override
	protected boolean storeExists() {
		return exists();
	}

	/**
	 * These stores can't remove themselves.
	 */
	@Override
	protected boolean removeStore() {
		return false;
	}

	@Override
	protected String getDeviceSeed() {
		// The serial is returned unchanged as the device seed.
		return getSerial();
	}
}
