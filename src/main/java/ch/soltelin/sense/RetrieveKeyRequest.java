package ch.soltelin.sense;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;
import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * Request to retrieve a key from the SENSE server.
 *
 */
public class RetrieveKeyRequest extends ServerRequest {

    private String status;
    private byte[] key;
    /**
     * Filled from the response, apart from the iv given to the constructor.
     */
    private byte[] iv;

    /**
     * Retrieve a key from the SENSE server.
     *
     * @param sessionKey The session key.
     * @param iv          The IV for the exchange.
     */
    public RetrieveKeyRequest(String sessionKey, byte[] iv) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
        super(sessionKey, iv);
    }

    @Override
    protected String commandName() {
        return "retrieveKey";
    }

    @Override
    protected String[] arguments() {
        return new String[0];
    }

    @Override
    protected int responseCount() {
        return 3;
    }

    @Override
    protected void handleResponse(String[] response) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
        // One element sets only the key and leaves iv null. Two set key and iv. Any other length
        // leaves both unset.
        if (response.length == 1) {
            this.key = Base64Util.decode(response[0]);
        } else if (response.length == 2) {
            this.key = Base64Util.decode(response[0]);
            this.iv = Base64Util.decode(response[1]);
        }
    }

    @Override
    protected String[] exchange(TransportModule module, int challengeLength) throws AuthenticationException, IOException {
        String[] arguments = new String[0];
        // the first line carries the status, which decides how many lines follow
        this.status = super.exchange(module, 1)[0];
        if (!isInvalid()) {
            arguments = super.exchange(module, 1);
        } else {
            arguments = super.exchange(module, 2);
        }
        return arguments;
    }

    /**
     * @return True if the server reported the status "invalid".
     */
    public boolean isInvalid() {
        // Exact, case-sensitive match. Throws NullPointerException if called before exchange set
        // the status.
        return status.equals("invalid");
    }

    /**
     * @return The retrieved key.
     */
    public byte[] getKey() {
        // Returns the internal array, not a copy.
        return this.key;
    }

    /**
     * @return The retrieved IV, if the server sent one.
     */
    public byte[] getIv() {
        return this.iv;
    }

}
