package ch.soltelin.sense;

import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;

import javax.crypto.BadPaddingException;
import javax.crypto.Cipher;
import javax.crypto.IllegalBlockSizeException;

/**
 * AES cipher creation and use.
 *
 */
public class AesUtil {

    /**
     * Cipher factory for AES in GCM mode.
     */
    public static final CipherFactory gcmCipher = new CipherFactory("AES", "AES/GCM/NoPadding", 32, 16);

    /**
     * Cipher factory for AES in CFB mode without padding.
     *
     * @see #encrypt(byte[], byte[], byte[])
     * @see #decrypt(byte[], byte[], byte[])
     */
    public static final CipherFactory cfbCipher = new CipherFactory("AES", "AES/CFB/NoPadding", 32, 16);

    /**
     * Cipher factory of the keychain entries: AES in CFB mode, as encrypt and decrypt use.
     */
    public static final CipherFactory CipherProvider = cfbCipher;

    /**
     * Cipher factory of the encrypted files: AES in GCM mode, whose 16-byte tag the temporary
     * files leave out of their length.
     */
    public static final CipherFactory FileCipher = gcmCipher;

    /**
     * CFB with NoPadding keeps the length, e.g. 20 bytes in give 20 bytes out; AES in CFB takes a
     * 16-byte IV.
     */
    public static byte[] encrypt(byte[] data, byte[] key, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
        return doFinal(cfbCipher.createEncryptor(key, iv), data);
    }

    /**
     * Needs the same key and IV as encrypt; CFB has no integrity check, so a wrong key gives wrong
     * bytes rather than an exception.
     */
    public static byte[] decrypt(byte[] data, byte[] key, byte[] iv) throws InvalidKeyException, InvalidAlgorithmParameterException {
        return doFinal(cfbCipher.createDecryptor(key, iv), data);
    }

    /**
     * Folds both checked doFinal failures into InvalidAlgorithmParameterException, keeping the
     * original as cause.
     */
    private static byte[] doFinal(Cipher cipher, byte[] data) throws InvalidAlgorithmParameterException {
        byte[] result;
        try {
            result = cipher.doFinal(data);
        } catch (IllegalBlockSizeException e) {
            throw new InvalidAlgorithmParameterException(e);
        } catch (BadPaddingException e) {
            throw new InvalidAlgorithmParameterException(e);
        }
        return result;
    }
}
