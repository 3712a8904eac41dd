package ch.soltelin.sense;

import java.io.UnsupportedEncodingException;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public class Sha256Util {

	public static String sha256HexOfString(String string) {
		byte[] stringAsBytes;
		try {
			stringAsBytes = string.getBytes("UTF-8");
			return sha256Hex(stringAsBytes);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static String sha256Hex(byte[] bytes) {
		byte[] sha256Bytes = sha256(bytes);
		String hexEncoded = HexEncoder.b(sha256Bytes);
		return hexEncoded;
	}

	public static byte[] sha256OfString(String string) {
		byte[] stringAsBytes;
		try {
			stringAsBytes = string.getBytes("UTF-8");
			return sha256(stringAsBytes);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	public static byte[] sha256(byte[] bytes) {
		try {
			MessageDigest instance = MessageDigest.getInstance("SHA-256");
			instance.update(bytes);
			byte[] digest = instance.digest();
			return digest;
		} catch (NoSuchAlgorithmException e) {
			throw new SecurityException("SHA-256 not supported", e);
		}
	}

}
