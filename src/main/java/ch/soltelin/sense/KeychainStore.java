/*
 * Persists per-user credentials and offline-login data as one serialized map, held in a byte store
 * that subclasses read and write. Operations load the whole map through loadKeychain, edit that
 * in-memory copy and, for changes, write all of it back with writeKeychain, mostly via
 * touchAndSave, which also stamps the user's lastLogin. The map has a config entry holding the
 * device UUID and derived device ID, plus one record per user keyed "username." followed by the
 * name, holding the shared key, the password salt and the encrypted offline keystore. A
 * password-derived master key yields subkeys: index 2 gives the stored offline check value, index
 * 3 the key that encrypts the keystore of per-item AES keys. Methods that lock use one static
 * read-write lock; because it is reentrant, code holding the write lock can call the read-locking
 * helpers.
 */
package ch.soltelin.sense;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import ch.soltelin.sense.common.model.SessionContext;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;

import java.io.ByteArrayInputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.io.StreamCorruptedException;
import java.security.GeneralSecurityException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReadWriteLock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

import javax.crypto.Cipher;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public abstract class KeychainStore {

	/**
	 * Pairs a username with its stored lastLogin time so listUsernames can sort records before
	 * returning only the names.
	 */
	class UserEntry {

		private final String username;

		private final long lastLogin;

		public UserEntry(final String username, final long lastLogin) {
			this.username = username;
			this.lastLogin = lastLogin;
		}

		public String getUsername() {
			return username;
		}

		public long getLastLogin() {
			return lastLogin;
		}
	}

	/**
	 * Result of unlockOfflineSession: the decrypted session context, the decrypted storage key and
	 * the whole seconds left before offline access ends; the storage key array is kept and
	 * returned as the same reference.
	 */
	public class OfflineSession {

		private final SessionContext context;

		private final byte[] storageKey;

		private final long validitySeconds;

		public OfflineSession(final SessionContext context, final byte[] storageKey, final long validitySeconds) {
			this.context = context;
			this.storageKey = storageKey;
			this.validitySeconds = validitySeconds;
		}

		public SessionContext getContext() {
			return context;
		}

		public byte[] getStorageKey() {
			return storageKey;
		}

		public long getValiditySeconds() {
			return validitySeconds;
		}

	}

	/**
	 * Static, so every KeychainStore instance in the process shares this one lock, whatever store
	 * each subclass uses.
	 */
	private final static ReadWriteLock lock = new ReentrantReadWriteLock();

	private final static Lock readLock = lock.readLock();

	private final static Lock writeLock;

	private final Logger logger = LoggerFactory.getLogger(KeychainStore.class);

	static {
		writeLock = lock.writeLock();
	}

	/**
	 * Holds no state, so one comparator serves every call to listUsernames.
	 */
	private static EntryOrder entryOrder = new EntryOrder();

	public KeychainStore() {
		super();
	}

	/**
	 * Must return the full serialized keychain; readKeychain turns it back into the map.
	 */
	protected abstract byte[] readStore() throws IOException;

	/**
	 * Receives the whole serialized keychain on every save, replacing the previous content.
	 */
	protected abstract void writeStore(byte[] store) throws IOException;

	/**
	 * Decides in loadKeychain whether a fresh keychain is created and saved or the existing one is
	 * read.
	 */
	protected abstract boolean storeExists();

	/**
	 * Called only when the stored bytes cannot be parsed; its result selects which error
	 * loadKeychain throws.
	 */
	protected abstract boolean removeStore();

	public List<String> listUsernames() {
		readLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			List<UserEntry> userEntries = new ArrayList<UserEntry>();
			// Only keys with the username. prefix are user records; the config entry is skipped.
			for (String key : keychain.keySet()) {
				if (key.startsWith("username.")) {
					String username = StringUtils.removeStart(key, "username.");
					Long lastLogin = (Long) keychain.get(key).get("lastLogin");
					userEntries.add(new UserEntry(username, lastLogin));
				}
			}
			if (!userEntries.isEmpty()) {
				// Newest login first: records stamped 500 and 900 come out as 900, then 500.
				Collections.sort(userEntries, entryOrder);
			}

			List<String> usernames = new ArrayList<String>();
			for (int i = 0; i < userEntries.size(); i++) {
				usernames.add(userEntries.get(i).getUsername());
			}
			return usernames;
		} finally {
			readLock.unlock();
		}
	}

	public void removeUser(final String username) {
		writeLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			// Drops the whole record, keys and offline data included; removing an unknown user
			// still rewrites the store.
			keychain.remove("username." + username);
			writeKeychain(keychain);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Marks the key as plain; any earlier sharedKeyInitVector stays in the record but is ignored,
	 * since decryptSharedKey returns early while the flag is false.
	 */
	public void setPlainSharedKey(final String username, final byte[] sharedKey) {
		writeLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			Map<String, Object> userProperties = getUserRecord(username, keychain);
			userProperties.put("sharedKey", sharedKey);
			userProperties.put("sharedKeyEncrypted", false);
			touchAndSave(keychain, username);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Encrypts under derivedKey and saves, the same steps as saveEncryptedSharedKey.
	 */
	public void encryptSharedKey(final String username, final byte[] derivedKey, final byte[] plainSharedKey) {
		writeLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			putEncryptedSharedKey(username, derivedKey, plainSharedKey, keychain);
			touchAndSave(keychain, username);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * When the flag is false or absent the stored bytes come back untouched, so an unknown user
	 * yields null. Otherwise a decryptor is built from derivedKey and the IV saved at encryption
	 * time; any cipher failure surfaces as IllegalStateException, not AuthenticationException.
	 */
	public byte[] decryptSharedKey(final String username, final byte[] derivedKey) {
		readLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			Map<String, Object> userProperties = getUserRecord(username, keychain);
			// These helpers take the read lock again, which the reentrant lock allows, and reload
			// the store; no writer can run in between because the read lock is held.
			byte[] encryptedSharedKey = getSharedKey(username);
			if (!isSharedKeyEncrypted(username)) {
				return encryptedSharedKey;
			}
			byte[] initVector = (byte[]) userProperties.get("sharedKeyInitVector");
			try {
				return AesUtil.CipherProvider.createDecryptor(derivedKey, initVector).doFinal(encryptedSharedKey);
			} catch (GeneralSecurityException e) {
				throw new IllegalStateException(e);
			}
		} finally {
			readLock.unlock();
		}
	}

	public byte[] getSharedKey(final String username) {
		readLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			Map<String, Object> userProperties = getUserRecord(username, keychain);
			return (byte[]) userProperties.get("sharedKey");
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * A record with no flag counts as plain.
	 */
	public boolean isSharedKeyEncrypted(final String username) {
		readLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			Map<String, Object> userProperties = getUserRecord(username, keychain);
			Object fromUserProperties = userProperties.get("sharedKeyEncrypted");
			if (fromUserProperties == null) {
				return false;
			}
			return (Boolean) fromUserProperties;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Unlike setPlainSharedKey, this also drops the IV when switching from encrypted to plain.
	 */
	public void setSharedKey(final String username, final byte[] sharedKey) {
		writeLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();

			Map<String, Object> userProperties = getUserRecord(username, keychain);
			// Calling a read-locking method while holding the write lock works because the lock is
			// reentrant; it reads the stored state, which matches the local map since nothing has
			// changed yet.
			if (isSharedKeyEncrypted(username)) {
				userProperties.put("sharedKeyEncrypted", false);
				userProperties.remove("sharedKeyInitVector");
			}
			userProperties.put("sharedKey", sharedKey);
			touchAndSave(keychain, username);
		} finally {
			writeLock.unlock();
		}
	}

	public void saveEncryptedSharedKey(final String username, final byte[] derivedKey, final byte[] sharedKey) {
		writeLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();

			putEncryptedSharedKey(username, derivedKey, sharedKey, keychain);
			touchAndSave(keychain, username);
		} finally {
			writeLock.unlock();
		}
	}

	public void changePassword(final String username, final char[] previousPassword, final char[] newPassword, final byte[] sharedKey)
	        throws AuthenticationException {
		writeLock.lock();
		try {
			Map<String, Object> sessionMap = null;
			Map<String, Map<String, Object>> keychain = loadKeychain();
			Map<String, Object> userProperties = getUserRecord(username, keychain);
			if (isOfflineEnabled(username)) {
				// decrypt the keystore using the previous masterKey
				byte[] previousMasterKey = deriveMasterKey(username, previousPassword);
				// A wrong previous password fails here with AuthenticationException, before the
				// salt is removed.
				sessionMap = decryptKeystore(previousMasterKey, userProperties);
			}
			// With the salt gone, the next deriveMasterKey creates and saves a fresh random salt
			// for the new password.
			userProperties.remove("masterKeySalt");
			writeKeychain(keychain);

			byte[] masterKey = deriveMasterKey(username, newPassword);
			// re-read keychain in order to use the newly derived masterKey
			keychain = loadKeychain();
			// deriveMasterKey saved the new salt through its own load; writing the older local map
			// instead would erase that salt and the new key could not be derived again.
			userProperties = getUserRecord(username, keychain);

			// encrypt the sharedKey using the newly derived masterKey
			putEncryptedSharedKey(username, masterKey, sharedKey, keychain);
			touchAndSave(keychain, username);

			if (isOfflineEnabled(username)) {
				// re-encrypt the offline session data, and the offline check key, using the new masterKey
				userProperties.put("offlineKey", deriveSubkey(masterKey, (byte) 2));
				touchAndSave(keychain, username);
				// sessionMap was opened with the old key but still holds the item keys, and the
				// SessionContext ciphertext in the record is unchanged, so it still decrypts;
				// storeOfflineSessionData then makes fresh item keys and wraps them under the new
				// master key.
				SessionContext context = decryptSessionContext(username, sessionMap, keychain);
				byte[] storageKey = decryptStorageKey(username, sessionMap);
				storeOfflineSessionData(username, masterKey, context, storageKey);
			}
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Sets the flag, stores the encryptor's fresh IV, then the ciphertext, all in the caller's map
	 * only; a cipher failure throws before the caller saves, so the store keeps its previous key.
	 */
	private void putEncryptedSharedKey(final String username, final byte[] derivedKey, final byte[] plainSharedKey,
	        final Map<String, Map<String, Object>> keychain) {
		Map<String, Object> userProperties = getUserRecord(username, keychain);
		userProperties.put("sharedKeyEncrypted", true);
		try {
			Cipher cipher = AesUtil.CipherProvider.createEncryptor(derivedKey);
			userProperties.put("sharedKeyInitVector", cipher.getIV());
			byte[] encryptedSharedKey = cipher.doFinal(plainSharedKey);
			userProperties.put("sharedKey", encryptedSharedKey);
		} catch (GeneralSecurityException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Takes no lock itself. The first call for a user creates and saves a 32-byte random salt;
	 * later calls reuse it, so one password keeps giving the same key until changePassword removes
	 * the salt. Each call also saves and so stamps lastLogin.
	 */
	public byte[] deriveMasterKey(final String username, final char[] password) {
		Map<String, Map<String, Object>> keychain = loadKeychain();
		Map<String, Object> userProperties = getUserRecord(username, keychain);
		if (!userProperties.containsKey("masterKeySalt")) {
			byte[] salt = new byte[32];
			new SecureRandom().nextBytes(salt);
			userProperties.put("masterKeySalt", salt);
		}
		byte[] salt = (byte[]) userProperties.get("masterKeySalt");
		touchAndSave(keychain, username);

		byte[] derivedKey = PasswordKdf.pbkdf2(password, salt, 20000);
		return derivedKey;
	}

	public void enableOfflineAccess(final String username, final byte[] derivedKey, final SessionContext context, final byte[] storageKey)
	        throws AuthenticationException {
		// Clears any previous offline fields so nothing stale survives the new setup.
		disableOfflineAccess(username);
		Map<String, Map<String, Object>> keychain = loadKeychain();
		Map<String, Object> userProperties = getUserRecord(username, keychain);

		writeLock.lock();
		try {
			// Index 2 is the same one unlockOfflineSession derives and compares, so unlocking
			// succeeds only with the same master key.
			userProperties.put("offlineKey", deriveSubkey(derivedKey, (byte) 2));
			userProperties.put("maxAuthenticationTries", context.getMaximumAuthenticationAttempts());
			userProperties.put("currentAuthenticationTries", 0);
			// Stored as absolute epoch milliseconds: a validity of 3600 seconds at time T gives T
			// + 3,600,000.
			userProperties.put("offlineSessionValidityTimestamp",
			        TimeUnit.SECONDS.toMillis(context.getOfflineAccessValidity()) + System.currentTimeMillis());
			touchAndSave(keychain, username);
		} finally {
			writeLock.unlock();
		}

		// This reloads the store, so it sees the offline fields saved just above.
		storeOfflineSessionData(username, derivedKey, context, storageKey);
	}

	/**
	 * The context and the storage key each get their own random 32-byte key and IV; those keys and
	 * IVs go into sessionMap, which is serialized and encrypted under the index-3 subkey of
	 * derivedKey. The record ends up with three ciphertexts plus the keystore IV, and reading
	 * either item needs derivedKey first.
	 */
	private void storeOfflineSessionData(final String username, final byte[] derivedKey, final SessionContext context, final byte[] storageKey)
	        throws AuthenticationException {
		// write in userProperties
		Map<String, Map<String, Object>> keychain = loadKeychain();

		// store temporarily the sessionContext and storageKey in a map to be encrypted with the password-derived masterKey
		Map<String, Object> sessionMap = new HashMap<String, Object>();

		// store temporary data in userRecord
		Map<String, Object> userProperties = getUserRecord(username, keychain);
		try {
			// store sessionContext
			byte[] sessionContextEncryptionKey = new byte[32];
			new SecureRandom().nextBytes(sessionContextEncryptionKey);
			// The IV comes from an encryptor created for the item key; it is used for encryption
			// here and later read back from the keystore map for decryption.
			byte[] sessionContextIV = AesUtil.CipherProvider.createEncryptor(sessionContextEncryptionKey).getIV();
			sessionMap.put("sessionContextKey", sessionContextEncryptionKey);
			sessionMap.put("sessionContextIV", sessionContextIV);
			byte[] sessionContextBytes = ObjectSerializer.serialize(context);
			byte[] encSessionContext = AesUtil.encrypt(sessionContextBytes, sessionContextEncryptionKey, sessionContextIV);
			userProperties.put("SessionContext", encSessionContext);

			// store storageKey
			byte[] storageEncryptionKey = new byte[32];
			new SecureRandom().nextBytes(storageEncryptionKey);
			byte[] storageKeyIV = AesUtil.CipherProvider.createEncryptor(storageEncryptionKey).getIV();
			sessionMap.put("storageEncryptionKey", storageEncryptionKey);
			sessionMap.put("storageKeyIV", storageKeyIV);
			byte[] storageKeyBytes = ObjectSerializer.serialize((Serializable) storageKey);
			userProperties = getUserRecord(username, keychain);
			userProperties.put("storageKey", AesUtil.encrypt(storageKeyBytes, storageEncryptionKey, storageKeyIV));
			// encrypt sessionMap to temporary user record
			byte[] keystoreKey = deriveKeystoreKey(derivedKey);
			Cipher cipher = AesUtil.CipherProvider.createEncryptor(keystoreKey);
			userProperties.put("keystoreIV", cipher.getIV());
			// Uses the IV just stored as keystoreIV, so decryptKeystore can rebuild the matching
			// cipher.
			byte[] encKeystore = AesUtil.encrypt(ObjectSerializer.serialize((Serializable) sessionMap), keystoreKey, cipher.getIV());
			userProperties.put("keystore", encKeystore);
			// wipe out keyStoreKey
			Arrays.fill(keystoreKey, (byte) 0x00);
		} catch (InvalidAlgorithmParameterException | InvalidKeyException e) {
			// A rejected key or IV is reported as wrong credentials; nothing is saved because
			// touchAndSave is not reached.
			throw new AuthenticationException("wrong credentials", e);
		}
		touchAndSave(keychain, username);
	}

	/**
	 * Removes every field written by enableOfflineAccess and storeOfflineSessionData, keeping the
	 * shared key, salt and lastLogin; isOfflineEnabled turns false because offlineKey is gone.
	 */
	public void disableOfflineAccess(final String username) {
		writeLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			Map<String, Object> userProperties = getUserRecord(username, keychain);
			userProperties.remove("offlineKey");
			userProperties.remove("keystore");
			userProperties.remove("keystoreIV");
			userProperties.remove("storageKey");
			userProperties.remove("SessionContext");
			userProperties.remove("maxAuthenticationTries");
			userProperties.remove("currentAuthenticationTries");
			userProperties.remove("offlineSessionValidityTimestamp");
			touchAndSave(keychain, username);
		} finally {
			writeLock.unlock();
		}
	}

	public OfflineSession unlockOfflineSession(final String username, final byte[] masterKey)
	        throws AccessDeniedException, AuthenticationException, AccountLockedException {
		if (!isOfflineEnabled(username)) {
			throw new AccessDeniedException("Offline mode not enabled for user " + username, AccessDeniedReason.DISALLOWED_APPLICATION);
		}
		// count the attempt before checking the credentials
		registerAuthAttempt(username);

		writeLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			// authenticate by checking if derived masterKey can derive offlineKey that is equal to the one stored in userProperties
			Map<String, Object> userProperties = getUserRecord(username, keychain);
			// A different master key gives a different value and the throw skips the counter
			// reset, so the failed attempt stays counted.
			byte[] offlineKey = deriveSubkey(masterKey, (byte) 2);
			if (!Arrays.equals((byte[]) userProperties.get("offlineKey"), offlineKey)) {
				throw new AuthenticationException("Wrong credentials");
			}

			// password check passed, reset the attempt counter
			userProperties.put("currentAuthenticationTries", 0);
			touchAndSave(keychain, username);

			// decrypt the sensitive information (sessionContext, storageKey)
			Map<String, Object> sessionMap = decryptKeystore(masterKey, userProperties);
			// Despite the name this holds remaining milliseconds: for example 90,500 ms left
			// becomes 90 seconds below, since toSeconds truncates.
			long validitySeconds = (Long) userProperties.get("offlineSessionValidityTimestamp") - System.currentTimeMillis();
			if (validitySeconds <= 0) {
				// Reached after the counter reset was already saved; the reason passed is null.
				throw new AccessDeniedException("Offline mode disabled", null);
			}

			return new OfflineSession(decryptSessionContext(username, sessionMap, keychain), decryptStorageKey(username, sessionMap),
			        TimeUnit.MILLISECONDS.toSeconds(validitySeconds));
		} finally {
			writeLock.unlock();
		}
	}

	public boolean isOfflineEnabled(final String username) {
		readLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			Map<String, Object> userProperties = getUserRecord(username, keychain);
			// An unknown user gives false and, since nothing is saved, no stored record is
			// created.
			return userProperties.get("offlineKey") != null;
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Increments and saves the try counter. When the count exceeds the maximum, offline access is
	 * removed and the account is locked. For example, with a maximum of 3 the fourth attempt locks.
	 * With no maximum stored, the limit is 0 and the first attempt locks.
	 */
	private void registerAuthAttempt(String username) throws AccountLockedException {
		writeLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			Map<String, Object> userProperties = getUserRecord(username, keychain);
			Integer nbTries = (Integer) userProperties.get("currentAuthenticationTries");
			// An absent counter counts as 0, so the first attempt becomes 1.
			nbTries = nbTries == null ? 1 : nbTries.intValue() + 1;
			Integer maxNbTries = (Integer) userProperties.get("maxAuthenticationTries");
			maxNbTries = maxNbTries == null ? 0 : maxNbTries.intValue();
			if (nbTries > maxNbTries) {
				// Re-enters the write lock held here; disableOfflineAccess saves its own copy
				// without offlineKey, so later unlocks stop at the isOfflineEnabled check, while
				// the throw skips saving this method's map.
				disableOfflineAccess(username);
				throw new AccountLockedException("Max authentication attempts reached");
			}
			userProperties.put("currentAuthenticationTries", nbTries);
			touchAndSave(keychain, username);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Combines the item key and IV from the decrypted keystore with the ciphertext in the record,
	 * then deserializes the plaintext back into a byte array.
	 */
	private byte[] decryptStorageKey(String username, Map<String, Object> keystoreProperties) throws AuthenticationException {
		readLock.lock();
		try {
			// decrypt storageKey
			Map<String, Map<String, Object>> keychain = loadKeychain();
			Map<String, Object> userProperties = getUserRecord(username, keychain);
			byte[] storageEncryptionKey = (byte[]) keystoreProperties.get("storageEncryptionKey");
			byte[] decryptedBytes = AesUtil.decrypt((byte[]) userProperties.get("storageKey"), storageEncryptionKey,
			        (byte[]) keystoreProperties.get("storageKeyIV"));
			return (byte[]) ObjectSerializer.deserialize(decryptedBytes);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			throw new AuthenticationException("wrong credentials", e);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Takes no lock. Reuses the existing item key and IV, so only the storageKey ciphertext
	 * changes and the keystore stays as it is; derivedKey must open the current keystore.
	 */
	public void updateStorageKey(final String username, final byte[] derivedKey, final byte[] storageKey) throws AuthenticationException {
		Map<String, Map<String, Object>> keychain = loadKeychain();
		Map<String, Object> userProperties = getUserRecord(username, keychain);
		Map<String, Object> sessionMap = decryptKeystore(derivedKey, userProperties);
		try {
			byte[] storageEncryptionKey = (byte[]) sessionMap.get("storageEncryptionKey");
			byte[] storageKeyIV = (byte[]) sessionMap.get("storageKeyIV");
			userProperties.put("storageKey",
			        AesUtil.encrypt(ObjectSerializer.serialize((Serializable) storageKey), storageEncryptionKey, storageKeyIV));
		} catch (InvalidKeyException | InvalidAlgorithmParameterException e) {
			throw new AuthenticationException("wrong credentials", e);
		}
		touchAndSave(keychain, username);
	}

	/**
	 * Reads the ciphertext from the caller's map rather than reloading; plaintext that cannot be
	 * deserialized becomes IllegalStateException, while a rejected key or IV becomes
	 * AuthenticationException.
	 */
	private SessionContext decryptSessionContext(String username, Map<String, Object> keystoreProperties,
	        Map<String, Map<String, Object>> keychain) throws AuthenticationException {
		readLock.lock();
		try {
			// decrypt sessionContext
			byte[] sessionContextEncryptionKey = (byte[]) keystoreProperties.get("sessionContextKey");
			byte[] decryptedBytes = AesUtil.decrypt((byte[]) getUserRecord(username, keychain).get("SessionContext"),
			        sessionContextEncryptionKey, (byte[]) keystoreProperties.get("sessionContextIV"));
			return (SessionContext) ObjectSerializer.deserialize(decryptedBytes);
		} catch (DeserializationException deserializationException) {
			throw new IllegalStateException("Cannot deserialize SessionContext", deserializationException);
		} catch (InvalidKeyException | InvalidAlgorithmParameterException exception) {
			throw new AuthenticationException("wrong credentials", exception);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * The key is derived before the lock is taken; failing to deserialize the decrypted keystore
	 * is reported as wrong credentials, like a rejected key or IV.
	 */
	private Map<String, Object> decryptKeystore(byte[] derivedKey, Map<String, Object> userProperties) throws AuthenticationException {
		byte[] keystoreKey = deriveKeystoreKey(derivedKey);
		readLock.lock();
		try {
			// decrypt sessionMap
			byte[] keystoreIV = (byte[]) userProperties.get("keystoreIV");
			Cipher cipher = AesUtil.CipherProvider.createDecryptor(keystoreKey, keystoreIV);
			return (Map<String, Object>) ObjectSerializer.deserialize(
			        AesUtil.decrypt((byte[]) userProperties.get("keystore"), keystoreKey, cipher.getIV()));
		} catch (DeserializationException | InvalidAlgorithmParameterException | InvalidKeyException e) {
			throw new AuthenticationException("wrong credentials", e);
		} finally {
			readLock.unlock();
		}
	}

	/**
	 * Index 3 here, whereas the stored offline check value uses index 2; the caller gets a clone,
	 * which storeOfflineSessionData zero-fills after use.
	 */
	private byte[] deriveKeystoreKey(final byte[] masterKey) {
		byte[] keystoreKey = deriveSubkey(masterKey, (byte) 3);
		return keystoreKey.clone();
	}

	private byte[] deriveSubkey(final byte[] masterKey, final byte subkeyIndex) {
		return KeyDerivation.deriveKey(masterKey, new byte[] { subkeyIndex });
	}

	/**
	 * Recomputes the ID from getDeviceSeed and the stored UUID and compares it with the ID saved
	 * when the keychain was created, so a different seed makes the check fail.
	 */
	public void verifyDeviceId() throws AccessDeniedException {
		if (!((String) getConfig().get("deviceId")).equals(deriveDeviceId(getDeviceUuid()))) {
			throw new AccessDeniedException("invalid device ID", AccessDeniedReason.UNTRUSTED_DEVICE);
		}
	}

	public UUID getDeviceUuid() {
		return (UUID) getConfigValue("UUID");
	}

	protected void setConfigValue(final String key, final Object value) {
		writeLock.lock();
		try {
			Map<String, Map<String, Object>> keychain = loadKeychain();
			Map<String, Object> config = keychain.get("config");
			// The config entry is present because createKeychain always adds it.
			config.put(key, value);
			writeKeychain(keychain);
		} finally {
			writeLock.unlock();
		}
	}

	protected Object getConfigValue(final String key) {
		readLock.lock();
		try {
			return getConfig().get(key);
		} finally {
			readLock.unlock();
		}
	}

	private Map<String, Object> getConfig() {
		return loadKeychain().get("config");
	}

	/**
	 * Saves only a new lastLogin, moving the user to the front of listUsernames; an unknown user
	 * gets a stored record holding just that stamp.
	 */
	public void touchUser(final String username) {
		writeLock.lock();
		try {
			touchAndSave(loadKeychain(), username);
		} finally {
			writeLock.unlock();
		}
	}

	/**
	 * Common save path for user changes, so such edits also refresh lastLogin and the order of
	 * listUsernames.
	 */
	private void touchAndSave(final Map<String, Map<String, Object>> keychain, final String username) {
		updateLastLogin(keychain, username);
		writeKeychain(keychain);
	}

	private void updateLastLogin(final Map<String, Map<String, Object>> keychain, final String username) {
		Map<String, Object> userProperties = getUserRecord(username, keychain);
		if (userProperties == null) {
			userProperties = new HashMap<String, Object>();
		}
		userProperties.put("lastLogin", System.currentTimeMillis());
	}

	/**
	 * Every failure becomes a RuntimeException, so callers handle no checked IOException. When no
	 * store exists a new keychain is created and written, which can happen even inside a
	 * read-locked method.
	 */
	private Map<String, Map<String, Object>> loadKeychain() {
		try {
			final Map<String, Map<String, Object>> keychain;
			if (!storeExists()) {
				keychain = createKeychain();
				writeKeychain(keychain);
			} else {
				keychain = readKeychain();
			}
			return keychain;
		} catch (EOFException | StreamCorruptedException exception) {
			logger.error("Keychain is corrupted, it must be removed from internal storage", exception);
			if (removeStore()) {
				logger.info("Keychain file removed from internal storage");
				throw new RuntimeException("Keychain file is corrupted and has been removed", exception);
			} else {
				logger.error("Keychain file not deleted from internal storage");
				throw new RuntimeException("Keychain file is corrupted but cannot be removed ", exception);
			}
		} catch (IOException exception) {
			throw new RuntimeException("Keychain cannot be opened", exception);
		}
	}

	/**
	 * A new random UUID per keychain; the device ID derived from it is fixed at creation and later
	 * checked by verifyDeviceId.
	 */
	private Map<String, Map<String, Object>> createKeychain() throws IOException {
		Map<String, Map<String, Object>> keychain = new HashMap<String, Map<String, Object>>();
		Map<String, Object> config = new HashMap<String, Object>();
		config.put("UUID", UUID.randomUUID());
		config.put("deviceId", deriveDeviceId((UUID) config.get("UUID")));
		keychain.put("config", config);
		return keychain;
	}

	private String deriveDeviceId(final UUID deviceUuid) {
		// Hashes the seed followed by the UUID's text form with Sha256Util.sha256Hex.
		return Sha256Util.sha256Hex(getDeviceSeed().concat(deviceUuid.toString()));
	}

	protected abstract String getDeviceSeed();

	private Map<String, Map<String, Object>> readKeychain() throws IOException {
		byte[] bytes = readStore();
		ByteArrayInputStream bis = new ByteArrayInputStream(bytes);
		ObjectInputStream oos = new ObjectInputStream(bis);
		Map<String, Map<String, Object>> keychain;
		try {
			// The whole map is restored by Java deserialization; a class that cannot be found
			// becomes IllegalStateException.
			keychain = (Map<String, Map<String, Object>>) oos.readObject();
		} catch (ClassNotFoundException e) {
			throw new IllegalStateException(e);
		}
		oos.close();
		return keychain;
	}

	private void writeKeychain(final Map<String, Map<String, Object>> keychain) {
		try {
			GrowableByteBuffer data = new GrowableByteBuffer();
			// Closing the ObjectOutputStream before toByteArray flushes its buffered bytes; every
			// stored value must be Serializable.
			ObjectOutputStream oos = new ObjectOutputStream(data);
			oos.writeObject(keychain);
			oos.close();
			data.close();
			writeStore(data.toByteArray());
		} catch (IOException exception) {
			throw new RuntimeException("Keychain cannot be persisted", exception);
		}
	}

	/**
	 * Inserts an empty record into the given map when missing, so callers never get null; it is
	 * stored only if the caller later saves that map.
	 */
	private Map<String, Object> getUserRecord(final String username, final Map<String, Map<String, Object>> keychain) {
		if (!keychain.containsKey("username." + username)) {
			keychain.put("username." + username, new HashMap<String, Object>());
		}
		return keychain.get("username." + username);
	}

	static class EntryOrder implements Comparator<UserEntry> {

		private EntryOrder() {
		}

		// most recent login first
		public int compareByLastLogin(final UserEntry left, final UserEntry right) {
			// For left stamped 500 and right stamped 900, 900 compared to 500 is positive, so left
			// sorts after right.
			return new Long(right.getLastLogin()).compareTo(left.getLastLogin());
		}

		@Override
		public int compare(final UserEntry left, final UserEntry right) {
			return compareByLastLogin(left, right);
		}
	}
}
