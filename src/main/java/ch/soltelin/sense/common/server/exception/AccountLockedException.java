/*
 * Checked exception for a locked-out user account, holding nothing beyond Exception's message and
 * cause.
 */
package ch.soltelin.sense.common.server.exception;

/**
 * Indicates, that the user-account is locked out.
 */
public class AccountLockedException extends Exception {

    /**
     * Unique among this package's exception codes, which run from 0x1 to 0x5.
     */
    public static final byte ACCOUNT_LOCKED_EXCEPTION_CODE = 0x4;

    public AccountLockedException() {
        super();    }

    public AccountLockedException(String message) {
        super(message);    }

    public AccountLockedException(String message, Throwable cause) {
        super(message, cause);
    }
}
