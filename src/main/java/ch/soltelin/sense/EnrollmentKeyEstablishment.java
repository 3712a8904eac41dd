/*
 * Runs the key establishment exchange for enrollment. The session id is "enrol" plus the SHA-256
 * hex of the user id, and the key comes from PBKDF2 over the given characters with a fixed salt
 * and 20000 iterations.
 */
package ch.soltelin.sense;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.security.InvalidKeyException;

public class EnrollmentKeyEstablishment extends KeyEstablishment {

	private static final byte[] salt = "SALT_PLACEHOLDER".getBytes(StandardCharsets.UTF_8);

	public EnrollmentKeyEstablishment(
			String userId,
			char[] key) throws IOException, InvalidKeyException {
		super(
				"enrol" + Sha256Util.sha256Hex(userId),
				PasswordKdf.pbkdf2(key, salt, 20000));
	}

	@Override
	protected String operationName() {
		return "enrollmentKeyEstablishment";
	}
}
