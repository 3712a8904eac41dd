package ch.soltelin.sense;

import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.Serializable;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * OTP Storage management
 */
public abstract class OtpStorage {

  private final Logger logger = LoggerFactory.getLogger(OtpStorage.class);

  /**
   * Retrieves the persisted bytes from the storage.
   */
  protected abstract byte[] readStorageBytes();

  /**
   * Persists bytes to the storage.
   */
  protected abstract void writeStorageBytes(byte[] value);

  /**
   * Checks whether the storage has been initialized.
   *
   * @return true if the storage has been initialized
   */
  protected abstract boolean isInitialized();

  /**
   * Clears the storage.
   */
  protected abstract boolean clearStorage();

  // -------------------------------------------------------------------------

  /**
   * Gets the current SSO app group identifier.
   */
  public String getAppGroupIdentifier() {
    // Every accessor locks on the class object, so all instances in the process share one lock.
    // Without it, two interleaved load/modify/save cycles could overwrite each other's changes.
    synchronized (OtpStorage.class) {
      Map<String, Object> storage = loadStorage();
      // The identifier is a random UUID created only when the storage is initialized or recreated
      // after a failed read. A corrupt storage therefore also changes this value.
      return (String) storage.get("appGroupIdentifier");
    }
  }

  /**
   * Gets the current set of active user names.
   */
  @SuppressWarnings("unchecked")
  public Set<String> getActiveUsers() {
    synchronized (OtpStorage.class) {
      Map<String, Object> storage = loadStorage();
      Map<String, Map<String, Object>> users =
          (Map<String, Map<String, Object>>) storage.get("users");

      Date date = new Date();
      Set<String> activeUsers = new HashSet<>();
      for (Map.Entry<String, Map<String, Object>> user : users.entrySet()) {
        Date expirationDate = (Date) user.getValue().get("expiration");
        // An expiration equal to the current instant already counts as expired.
        if (expirationDate.after(date)) {
          activeUsers.add(user.getKey());
        }
      }

      return activeUsers;
    }
  }

  /**
   * Gets the current OTP for a given user name.
   * Throws if the OTP of this user is missing or expired.
   */
  @SuppressWarnings("unchecked")
  public String getOtp(String username) throws AuthenticationException {
    synchronized (OtpStorage.class) {
      // load data from storage
      Map<String, Object> storage = loadStorage();
      Map<String, Map<String, Object>> users =
          (Map<String, Map<String, Object>>) storage.get("users");
      Map<String, Object> user = users.get(username);
      // A user is dropped and the storage rewritten before the throw. A later call therefore also
      // fails, with the entry already gone.
      if (user == null || !((Date) user.get("expiration")).after(new Date())) {
        // user is not present or expired => clean user data and throw
        users.remove(username);
        saveStorage(storage);
        throw new AuthenticationException("Missing or expired SSO OTP for user \"" + username + "\"");
      }
      return (String) user.get("otp");
    }
  }

  /**
   * Stores a OTP for a given user name.
   */
  @SuppressWarnings("unchecked")
  public void storeOtp(String username, String otp, Date expiration) {
    synchronized (OtpStorage.class) {
      // load data from storage
      Map<String, Object> storage = loadStorage();
      Map<String, Map<String, Object>> users =
          (Map<String, Map<String, Object>>) storage.get("users");

      // update user info and save storage
      Map<String, Object> user = new HashMap<>();
      user.put("otp", otp);
      user.put("expiration", expiration);
      users.put(username, user);
      saveStorage(storage);
    }
  }

  /**
   * Removes a user from the storage.
   */
  @SuppressWarnings("unchecked")
  public void removeUser(String username) {
    synchronized (OtpStorage.class) {
      // load data from storage
      Map<String, Object> storage = loadStorage();
      Map<String, Map<String, Object>> users =
          (Map<String, Map<String, Object>>) storage.get("users");

      // remove user from storage
      users.remove(username);
      saveStorage(storage);
    }
  }

  /**
   * Updates the expiration for an OTP for a given user name.
   * Throws if this user is not in the storage.
   */
  @SuppressWarnings("unchecked")
  public void updateOtpExpiration(String username, Date expiration) throws SessionException {
    // Unlike getOtp, an expired user is still present here and its expiration can be extended.
    synchronized (OtpStorage.class) {
      // load data from storage
      Map<String, Object> storage = loadStorage();
      Map<String, Map<String, Object>> users =
          (Map<String, Map<String, Object>>) storage.get("users");
      Map<String, Object> user = users.get(username);
      if (user == null) {
        throw new SessionException("Updating an OTP exiration for a non-existing user");
      }

      // update expiration in user object
      user.put("expiration", expiration);
      // save user into the storage
      saveStorage(storage);
    }
  }

  // -------------------------------------------------------------------------

  /**
   * Loads the storage.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Object> loadStorage() {
    // The storage is initialized on first access. The map is therefore always read back from the
    // persisted bytes and is never built in memory only.
    if (!isInitialized()) {
      initStorage();
    }
    try {
      // parse stored content
      return (Map<String, Object>) ObjectSerializer.deserialize(readStorageBytes());
    } catch (DeserializationException e) {
      // could not deserialize storage content so create a fresh storage
      logger.error("Failed to deserialize OtpStorage. Recreate a clean storage ", e);
      // When deserialization fails, all users are discarded and a new appGroupIdentifier is
      // generated. The second deserialize is not guarded and reads the freshly written empty map.
      clearStorage();
      initStorage();
      return (Map<String, Object>) ObjectSerializer.deserialize(readStorageBytes());
    }
  }

  private void initStorage() {
    Map<String, Object> storage = new HashMap<>();
    storage.put("appGroupIdentifier", UUID.randomUUID().toString());
    // Other methods cast this entry without a null check, so it must always be present.
    storage.put("users", new HashMap<String, Map<String, Object>>());
    saveStorage(storage);
  }

  /**
   * Saves the storage.
   */
  private void saveStorage(Map<String, Object> storage) {
    writeStorageBytes(ObjectSerializer.serialize((Serializable) storage));
  }

}
