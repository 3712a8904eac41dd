package ch.soltelin.sense;

import java.math.BigInteger;
import java.security.KeyFactory;
import java.security.NoSuchAlgorithmException;
import java.security.PublicKey;
import java.security.interfaces.RSAPublicKey;
import java.security.spec.InvalidKeySpecException;
import java.security.spec.X509EncodedKeySpec;

public class RsaUtil {

	public static PublicKey parsePublicKey(byte[] b) {
		try {
			X509EncodedKeySpec spec = new X509EncodedKeySpec(b);
			KeyFactory keyFactory = KeyFactory.getInstance("RSA");
			return keyFactory.generatePublic(spec);
		} catch (InvalidKeySpecException e) {
			throw new IllegalStateException(e);
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] rsaEncrypt(byte[] data, RSAPublicKey key) {
		// XXX THIS IS NOT A NORMAL RSA IMPLEMENTATION - IN PARTICULAR THERE IS
		// NO PADDING APPLIED
		BigInteger dAsInt = new BigInteger(data);
		BigInteger ct = dAsInt.modPow(key.getPublicExponent(), key.getModulus());
		byte[] encryptedData = ct.toByteArray();
		return encryptedData;
	}

}
