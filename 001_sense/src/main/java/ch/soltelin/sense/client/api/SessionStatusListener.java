package ch.soltelin.sense.client.api;

/**
 * Listener interface to listen to session status changes.
 */
public interface SessionStatusListener {

    /**
     * Called when the session has expired. This method must be used to perform the logic of session expiration.
     */
    void hasExpired();

    /**
     * Called when the session has locked. This method must be used to perform the logic of locked session.
     */
    void hasLocked();
}
