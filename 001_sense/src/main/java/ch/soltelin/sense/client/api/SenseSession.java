package ch.soltelin.sense.client.api;

import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.model.SessionContext;

/**
 * A session is created by SenseSessionService and should be ended through closeSession.
 */
public interface SenseSession {

    SessionContext getContext();

    void updateSessionInactivityTimer();

    void updateUserInactivityTimer();

    /**
     * Update the offline activity timer.
     *
     * @param timeout the offline activity timer value
     */
    void updateOfflineActivityTimer(long timeout);

    void close();

    /**
     * Tell whether this session is valid.
     */
    boolean isValid();

    /**
     * A locked session is separate from an invalid one. Listeners are told of each through
     * hasLocked and hasExpired.
     */
    boolean isLocked();

    boolean isOffline();

    ProxyConfig getProxyConfig();
}
