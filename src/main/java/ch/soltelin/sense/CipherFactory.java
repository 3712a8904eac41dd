/*
 * Builds JCE Cipher objects for one transformation, key length and IV length fixed at
 * construction. Each create method only chooses the mode and whether an IV is passed, then hands
 * off to initCipher, which checks the key length, obtains a fresh cipher, supplies a random IV for
 * encryption when none is given, and picks a GCM or plain IV spec by transformation.
 */
package ch.soltelin.sense;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;

import javax.crypto.Cipher;
import javax.crypto.NoSuchPaddingException;
import javax.crypto.spec.GCMParameterSpec;
import javax.crypto.spec.IvParameterSpec;
import javax.crypto.spec.SecretKeySpec;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Creates JCE cipher implementations.
 *
 */
public class CipherFactory {

    private final String algorithm;
    private final String transformation;
    /**
     * Exact key length in bytes that initCipher demands; any other length is rejected before a
     * cipher is obtained.
     */
    private final int keySize;
    /**
     * Length in bytes of the random IV made for encryption when the caller gives none.
     */
    private final int ivSize;

    /**
     * Create a cipher for encrypting data, with a random IV.
     *
     * @see #createEncryptor(byte[], byte[])
     */
    public Cipher createEncryptor(byte[] key) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // The null IV makes initCipher generate a random one, read back from the returned cipher's
        // getIV().
        return initCipher(Cipher.ENCRYPT_MODE, key, null);
    }

    /**
     * Create a cipher for encrypting data.
     *
     * @see #createDecryptor(byte[], byte[])
     */
    @SuppressWarnings("WeakerAccess")
    Cipher createEncryptor(byte[] key, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
        return initCipher(Cipher.ENCRYPT_MODE, key, iv);
    }

    /**
     * Create a cipher for decrypting data.
     *
     * @see #createEncryptor(byte[])
     * @see #createEncryptor(byte[], byte[])
     */
    public Cipher createDecryptor(byte[] key, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
        return initCipher(Cipher.DECRYPT_MODE, key, iv);
    }

    private Cipher initCipher(int cipherMode, byte[] key, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
        // With keySize 32, a 16-byte key fails here with the message "Expected 32 byte(s), actual
        // 16 byte(s)."
        if (key == null || key.length != keySize) {
            throw new InvalidKeyException("Invalid key length. Expected " + keySize + " byte(s), actual " +
                    (key != null ? key.length : "<null key>") + " byte(s).");
        }

        Cipher cipher;
        try {
            cipher = Cipher.getInstance(transformation);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchPaddingException e) {
            throw new IllegalStateException(e);
        }

        // Only encryption gets a random IV; decryption needs the IV the data was encrypted with.
        if (cipherMode == Cipher.ENCRYPT_MODE && ArrayUtils.isEmpty(iv)) {
            iv = new byte[ivSize];
            SecureRandom random = new SecureRandom();
            random.nextBytes(iv);
        }

        if (StringUtils.startsWith(transformation, "AES/GCM")) {
            try {
                // GCM uses a 128-bit tag; if this spec is rejected or its class is absent, a plain
                // IvParameterSpec is tried instead.
                cipher.init(cipherMode, new SecretKeySpec(key, algorithm), new GCMParameterSpec(128, iv));
            } catch (InvalidAlgorithmParameterException e) {
                // GCM parameters rejected => fall back to a plain IV spec
                cipher.init(cipherMode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
            } catch (NoClassDefFoundError e){
                // GCMParameterSpec class not available
                cipher.init(cipherMode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
            }
        } else {
            cipher.init(cipherMode, new SecretKeySpec(key, algorithm), new IvParameterSpec(iv));
        }

        return cipher;
    }

    public CipherFactory(String algorithm, String transformation, int keySize, int ivSize) {
        this.algorithm = algorithm;
        this.transformation = transformation;
        this.keySize = keySize;
        this.ivSize = ivSize;
    }
}
