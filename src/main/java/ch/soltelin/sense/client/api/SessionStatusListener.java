package ch.soltelin.sense.client.api;

/**
 * Listener class dispatching session-related events
 */
public interface SessionStatusListener {

    /**
     * Method declaring the inevitable expiration of the session
     */
    default void willExpire() {
    }

    /**
     * Method called by the session monitor when the session expires
     */
    void hasExpired();

    /**
     * Method called by the session monitor when the session is locked
     */
    void hasLocked();
}
