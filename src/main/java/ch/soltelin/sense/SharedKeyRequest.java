package ch.soltelin.sense;

import ch.soltelin.sense.common.server.exception.AccessDeniedException;
import ch.soltelin.sense.common.server.exception.AccountLockedException;
import ch.soltelin.sense.common.server.exception.AuthenticationException;
import ch.soltelin.sense.common.server.exception.ServerException;
import ch.soltelin.sense.common.server.exception.SessionException;
import org.apache.commons.lang3.ArrayUtils;

import java.io.IOException;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

/**
 * Request to establish a shared key with the server.
 *
 */
public class SharedKeyRequest extends ServerRequest {

    private byte[] sharedKey = null;
    private boolean updateSucceeded = false;
    /**
     * Starts true, so until a response arrives an update is assumed to be needed.
     */
    private boolean updateRequired = true;

    /**
     * Derives the shared key from the IV and the SHA-256 hash of the certificate and username.
     *
     * @param sessionKey  The session key.
     * @param iv          The IV, also used as key material for the derivation.
     * @param certificate First part of the derivation salt.
     * @param username    Second part of the derivation salt.
     */
    public SharedKeyRequest(String sessionKey, byte[] iv, String certificate, String username) throws IOException, InvalidKeyException, InvalidAlgorithmParameterException {
        // The same iv goes to the base request and into the key derivation below.
        super(sessionKey, iv);

        // The iv is the key material and the hash the salt. Certificate and username are joined
        // without a separator, so "ab" with "c" hashes the same as "a" with "bc".
        this.sharedKey = KeyDerivation.deriveKey(iv, Sha256Util.sha256Bytes(certificate + username));
    }

    @Override
    protected String commandName() {
        return "sharedKeyEstablishment";
    }

    @Override
    protected String[] arguments() {
        return new String[0];
    }

    @Override
    protected int responseCount() {
        return 2;
    }

    @Override
    protected void handleResponse(String[] response) throws SessionException, AuthenticationException, ServerException, AccountLockedException, AccessDeniedException {
        // Boolean.valueOf gives true only for "true" in any letter case, so any other answer reads
        // as failed or not required.
        this.updateSucceeded = Boolean.valueOf(response[0]);
        this.updateRequired = Boolean.valueOf(response[1]);
    }

    /**
     * @return A copy of the derived shared key.
     * @throws ServerException If the server reported that the update failed.
     */
    public byte[] getSharedKey() throws ServerException {
        // Before any response updateSucceeded is still false, so this throws.
        if (updateSucceeded) {
            return ArrayUtils.clone(sharedKey);
        } else {
            throw new ServerException("Shared key update failed server-side");
        }
    }

    /**
     * @return The update flag returned by the server.
     */
    public boolean isUpdateRequired() {
        return updateRequired;
    }
}
