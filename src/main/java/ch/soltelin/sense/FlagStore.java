/*
 * Keeps named on/off flags as one serialized map, whose bytes subclasses read, write and report as
 * initialized. Every change loads the whole map, updates one entry and writes the whole map back.
 * The first load on an uninitialized store writes an empty map first.
 */
package ch.soltelin.sense;

import java.io.Serializable;
import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

/**
 * A store for flag information.
 */

public abstract class FlagStore {

  protected abstract byte[] readFlagBytes();

  protected abstract void writeFlagBytes(byte[] value);

  protected abstract boolean isInitialized();

  /**
   * Gets the enabled flags.
   */
  public Set<String> getEnabledFlags() {
    Map<String, Boolean> flags = loadFlags();

    Set<String> activeUsers = new HashSet<>();
    for (Map.Entry<String, Boolean> user : flags.entrySet()) {
      // Entries set to false stay in the map after disableFlag, so only true values count as
      // enabled.
      if (user.getValue()) {
        activeUsers.add(user.getKey());
      }
    }

    return activeUsers;
  }

  /**
   * Enables a flag.
   */
  public void enableFlag(String flag) {
    setFlag(flag, true);
  }

  /**
   * Disables a flag.
   */
  public void disableFlag(String flag) {
    setFlag(flag, false);
  }

  /**
   * Sets the flag.
   */
  private void setFlag(String flag, boolean value) {
    Map<String, Boolean> flags = loadFlags();
    flags.put(flag, value);
    saveFlags(flags);
  }

  /**
   * Loads the storage.
   */
  @SuppressWarnings("unchecked")
  private Map<String, Boolean> loadFlags() {
    // Writing an empty map before reading means a fresh store yields no flags instead of
    // deserializing absent bytes.
    if (!isInitialized()) {
      saveFlags(new HashMap<String, Boolean>());
    }

    // parse stored content
    return (Map<String, Boolean>) ObjectSerializer.deserialize(readFlagBytes());
  }

  /**
   * Saves the storage.
   */
  private void saveFlags(Map<String, Boolean> flags) {
    writeFlagBytes(ObjectSerializer.serialize((Serializable) flags));
  }

}
