package ch.soltelin.sense.common.model;

import ch.soltelin.sense.common.enums.AccessDeniedReason;
import lombok.Getter;
import lombok.Setter;

/**
 * Mutable holder of an authorization result. It starts as not granted with NO_REASON and with no
 * context until the setters run.
 */
@Getter
public class SessionContextHolder {

    /**
     * Tells whether authorization has succeeded (within that session)
     */
    @Setter
    private boolean accessGranted = false;
    /**
     * If access has been denied, gives the reason for denial.
     */
    @Setter
    private AccessDeniedReason accessDeniedReason = AccessDeniedReason.NO_REASON;
    /**
     * The current session context, describing the user's restrictions and required apps/services
     */
    @Setter
    private SessionContext sessionContext;
}
