package ch.soltelin.sense.common.model;

import ch.soltelin.sense.common.enums.AccessDeniedReason;

/**
 * Wrapper around the access flag, the access denied reason and the {@link SessionContext} of a Sense session.
 */
public class SessionContextHolder {
    private boolean accessGranted;

    private AccessDeniedReason accessDeniedReason;

    private SessionContext sessionContext;

    /**
     * A new holder starts as denied, with NO_REASON and a null session context.
     */
    public SessionContextHolder() {
        super();

        this.accessGranted = false;
        // Starts as NO_REASON instead of null, so getAccessDeniedReason is non-null unless the
        // setter is given null.
        this.accessDeniedReason = AccessDeniedReason.NO_REASON;
    }

    /**
     * Returns the value of the access granted flag.
     * @return <code>true</code> if access is granted. <code>false</code> otherwise
     */
    public boolean isAccessGranted() {
        return this.accessGranted;
    }

    /**
     * Returns the reason for which access was denied. Defaults to {@link AccessDeniedReason#NO_REASON}.
     * @return <code>AccessDeniedReason</code> representing the reason why access was denied
     */
    public AccessDeniedReason getAccessDeniedReason() {
        return this.accessDeniedReason;
    }

    /**
     * Returns the {@link SessionContext} of the session.
     * @return A {@link SessionContext} which details the settings of the current session
     */
    public SessionContext getSessionContext() {
        return this.sessionContext;
    }

    /**
     * Nothing links this flag to the reason, so granting access does not reset the denied reason.
     */
    public void setAccessGranted(boolean accessGranted) {
        this.accessGranted = accessGranted;
    }

    public void setSessionContext(final SessionContext sessionContext) {
        this.sessionContext = sessionContext;
    }

    public void setAccessDeniedReason(AccessDeniedReason accessDeniedReason) {
        this.accessDeniedReason = accessDeniedReason;
    }
}
