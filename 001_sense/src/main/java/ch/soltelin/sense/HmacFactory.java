package ch.soltelin.sense;

import java.security.InvalidKeyException;
import java.security.Key;
import java.security.NoSuchAlgorithmException;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;

/**
 * Provides HMAC instances
 */
public class HmacFactory {

	public static Mac createHmac(byte[] aesKeyBytes) throws InvalidKeyException {
		Mac hMac256;
		try {
			hMac256 = Mac.getInstance("HmacSHA256");
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
		hMac256.init(toAesKey(aesKeyBytes));
		return hMac256;
	}

    private static Key toAesKey(byte[] aesKeyBytes) {
        Key key = new SecretKeySpec(aesKeyBytes, "AES");
        return key;
    }
}
