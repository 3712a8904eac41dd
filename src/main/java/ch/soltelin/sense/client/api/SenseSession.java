package ch.soltelin.sense.client.api;

import ch.soltelin.sense.client.proxy.ProxyConfig;
import ch.soltelin.sense.common.model.SessionContext;

/**
 * Represents a logged-in mobile application within the Sense secure environment. The state of the session and all
 * surrounding configuration is encoded in the {@link SessionContext} class.<br>
 * Note that a usual Sense session may not outlive a single app execution and hence the persistence of the state is the
 * responsibility of the client, if required.
 */
public interface SenseSession {

    /**
     * Retrieves the context of the session, containing any configuration, temporal or spatial restrictions, etc.
     *
     * @return the session context
     */
    SessionContext getContext();

    /**
     * Gets the name of the user whose actions are authenticated within this session
     *
     * @return the name of the user associated to the session
     */
    String getUsername();

    /**
     * Resets the time the session may be idle before expiring. This method should be invoked when the application is
     * deemed active, i.e. is in the foreground, is logged-in, etc.
     */
    void updateSessionInactivityTimer();

    /**
     * Resets the time the session may remain locked before expiring. This method should be invoked when the application
     * is locked, i.e. is in the background or passive.
     */
    void updateUserInactivityTimer();

    /**
     * Resets the time the session is allowed to authenticate the user whose credentials were used to open this session
     * without having to connect to the Sense server (out-of-band).
     *
     * @param lastValidatedOnServer the server authoritative time (i.e. epoch time in seconds, provided from the Sense
     *                              Server side)
     */
    void updateOfflineActivityTimer(long lastValidatedOnServer);

    /**
     * Invalidates (closes) the session, informing both the server and all internal state objects and listeners. Any
     * further attempt to use this session will result in a {@code SessionException} being thrown.
     */
    void close();

    /**
     * Checks whether the session is still valid, meaning that it has not been closed and its timers have not elapsed.
     *
     * @return true if the session is still valid, false otherwise
     */
    boolean isValid();

    /**
     * Checks whether the session has entered the locked state or not. The lock state is entered when the session is
     * still valid but the user inactivity timer has elapsed.
     *
     * @return true if the session is locked, false otherwise
     */
    boolean isLocked();

    /**
     * Checks whether the session is running in an offline state, i.e. no server requests could be issued successfully.
     *
     * @return true if the session is currently in offline state, false otherwise
     */
    boolean isOffline();

    /**
     * Retrieves the proxy configuration set by the Sense Service. Since offline mode may be enabled, this configuration
     * is kept in the current session instance, as long as the state remains valid.
     *
     * @return the current proxy configuration. Defaults to disabled if set to null from the server-side.
     */
    ProxyConfig getProxyConfig();
}
