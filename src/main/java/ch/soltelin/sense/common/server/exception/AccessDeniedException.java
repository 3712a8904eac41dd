package ch.soltelin.sense.common.server.exception;

import ch.soltelin.sense.common.enums.AccessDeniedReason;

/**
 * The AccessDeniedException indicates, that access to requested resource is denied.
 * It normally contains an {@link AccessDeniedReason} to specialize the problem.
 */
public class AccessDeniedException extends Exception {

    /**
     * Code 0x5 differs from the other exception codes in this package (0x1 to 0x4), so each
     * exception type has its own byte value.
     */
    public static final byte ACCESS_DENIED_EXCEPTION_CODE = 0x5;

    /**
     * The reason is stored as passed and never checked, so getReason may return null.
     */
    private AccessDeniedReason reason;

    public AccessDeniedException(AccessDeniedReason reason) {
        super();
        this.reason = reason;
    }

    public AccessDeniedException(AccessDeniedReason reason, Throwable cause) {
        super(cause);
        this.reason = reason;
    }

    public AccessDeniedException(String message, AccessDeniedReason reason) {
        super(message);
        this.reason = reason;
    }

    public AccessDeniedException(String message, AccessDeniedReason reason, Throwable cause) {
        super(message, cause);
        this.reason = reason;
    }

    public AccessDeniedReason getReason() {
        return reason;
    }
}
