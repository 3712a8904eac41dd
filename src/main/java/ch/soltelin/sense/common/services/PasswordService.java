package ch.soltelin.sense.common.services;

import ch.soltelin.sense.common.server.exception.AuthenticationException;

/**
 * JSON-RPC service of the security server that changes the enterprise password of the session's
 * user.
 */
public interface PasswordService {

    static final String SERVICE_NAME = "PasswordService";

    void changePassword(String currentPassword, String newPassword) throws AuthenticationException;
}
