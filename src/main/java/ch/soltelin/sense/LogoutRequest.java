package ch.soltelin.sense;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * Request to logout the user of a SENSE session.
 *
 */
public class LogoutRequest extends ServerRequest {

    /**
     * Log out of a SENSE session.
     *
     * @param sessionKey The session key.
     * @param iv          The IV for the exchange.
     */
    public LogoutRequest(String sessionKey, byte[] iv) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
        super(sessionKey, iv);
    }

    @Override
    protected String commandName() {
        // Names this request as the logout command. The session key and IV go to ServerRequest
        // unchanged.
        return "logout";
    }
}
