/*
 * Checked exception for a security group that cannot be found; it is final and, unlike its
 * siblings, has no byte exception code.
 */
package ch.soltelin.sense.common.server.exception;

public final class SecurityGroupNotFoundException extends Exception {
    public SecurityGroupNotFoundException() {
    }

    public SecurityGroupNotFoundException(String s) {
        super(s);
    }

    public SecurityGroupNotFoundException(Throwable throwable) {
        super(throwable);
    }

    public SecurityGroupNotFoundException(String s, Throwable throwable) {
        super(s, throwable);
    }
}
