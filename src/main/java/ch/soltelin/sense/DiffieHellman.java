package ch.soltelin.sense;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import org.apache.commons.lang3.ArrayUtils;

/**
 * Diffie-Hellman implementation for SENSE.
 *
 */
public class DiffieHellman {

    /**
     * Generates a key pair for Diffie-Hellman communication.
     * @return A key pair using the default prime and generator.
     */
    public static KeyPair generateKeyPair() {
        // The default parameters are fixed, so a failure here is turned into an unchecked
        // exception.
        try {
            return newKeyPair(PRIME, GENERATOR);
        } catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Diffie-Helman default parameters have failed init", e);
        }
    }

    /**
     * Generates a KeyPair using provided prime and generator
     * @param prime number constant
     * @param generator number constant
     * @return Generated Pair
     * @throws InvalidAlgorithmParameterException
     */
    private static KeyPair newKeyPair(byte[] prime, byte[] generator) throws InvalidAlgorithmParameterException {

        // Signum 1 makes the decoded bytes an unsigned value.
        BigInteger p = new BigInteger(1, prime);
        BigInteger g = new BigInteger(1, generator);

        KeyPairGenerator keyGen;
        DHParameterSpec dhSpec = new DHParameterSpec(p, g);
        try {
            // Uses the default JCA provider, so the result depends on what the platform registers
            // for "DH".
            keyGen = KeyPairGenerator.getInstance("DH");
        } catch (NoSuchAlgorithmException e) { // Won't happen
            throw new RuntimeException("Diffie-Hellman unavailable, check classpath.", e);
        }
        keyGen.initialize(dhSpec, new SecureRandom());

        return keyGen.generateKeyPair();
    }

    /**
     * Get byte array representation of the key pair's public value.
     * @param keyPair The key pair instance.
     * @return The public key within the key pair, padded to 256 bytes.
     */
    public static byte[] getPublicKeyBytes(KeyPair keyPair) {
        // Y.toByteArray() may add a sign zero (257 bytes) or be short; leftPad makes it exactly
        // 256.
        return leftPad(((DHPublicKey) keyPair.getPublic()).getY().toByteArray(), DH_KEY_SIZE_BYTES);
    }

    /**
     * Get the raw byte data of the private key within the specified pair.
     * @param keyPair The key pair.
     * @return The private number of the key pair, converted to bytes.
     */
    public static byte[] getPrivateKeyBytes(KeyPair keyPair) {
        // Not padded. Its length varies with X, and computeSharedSecret reads it unsigned, so a
        // sign zero does no harm.
        return ((DHPrivateKey) keyPair.getPrivate()).getX().toByteArray();
    }

    /**
     * Computes the Diffie Hellman shared secret generated between 2 parties, using the default parameters.
     * @param servicePublicKey    The other party's public value.
     * @param cpuPrivateKey    The local private value.
     * @return Encryption key, encoded in 2048 bits.
     * @throws InvalidKeySpecException  If keys are invalid
     * @throws InvalidKeyException      If keys are invalid
     * @throws IllegalStateException    Unlikely
     */
    public static byte[] computeSharedSecret(byte[] servicePublicKey, byte[] cpuPrivateKey)
            throws InvalidKeySpecException, InvalidKeyException, IllegalStateException {
        // Only keys made with the default parameters give a matching secret here.
        return computeSharedSecret(servicePublicKey, cpuPrivateKey, PRIME, GENERATOR);
    }

    /**
     * Computes the Diffie Hellman shared secret generated between 2 parties.
     * @param publicKey    The other party's public value.
     * @param privateKey    The local private value.
     * @return Encryption key, encoded in 2048 bits.
     * @throws InvalidKeySpecException If keys are invalid
     * @throws InvalidKeyException
     * @throws IllegalStateException
     */
    public static byte[] computeSharedSecret(byte[] publicKey, byte[] privateKey, byte[] prime, byte[] generator)
            throws InvalidKeySpecException, InvalidKeyException, IllegalStateException {
        KeyFactory keyFactory;
        KeyAgreement keyAgreement;
        try {
            keyFactory = KeyFactory.getInstance("DH");
            keyAgreement = KeyAgreement.getInstance("DH");
        } catch (NoSuchAlgorithmException e) {
            // Turned into the unchecked IllegalStateException named in the throws clause.
            throw new IllegalStateException(e);
        }

        BigInteger p = new BigInteger(1, prime);
        BigInteger g = new BigInteger(1, generator);

        // Signum 1 makes a padded 256-byte public key read as a positive Y, even when its high bit
        // is set.
        DHPublicKey peerKey = (DHPublicKey) keyFactory.generatePublic(new DHPublicKeySpec(new BigInteger(1, publicKey), p, g));

        // The private value is read unsigned too, matching the toByteArray output of
        // getPrivateKeyBytes.
        keyAgreement.init((DHPrivateKey) keyFactory.generatePrivate(new DHPrivateKeySpec(new BigInteger(1, privateKey), p, g)));
        keyAgreement.doPhase(peerKey, true);
        // Both parties get exactly 256 bytes even when the raw secret is shorter.
        return leftPad(keyAgreement.generateSecret(), DH_KEY_SIZE_BYTES);
    }

    /**
     * Only the front of the array changes. For 256, a 258-byte input loses its first two bytes and
     * a 255-byte input gains one zero.
     */
    private static byte[] leftPad(byte[] data, int allotedSize) {
        byte[] modifiedData = data;

        // remove leading elements while longer than the allotted size
        for (int i = 0, excess = modifiedData.length - allotedSize; i < excess; i++) {
            modifiedData = ArrayUtils.remove(modifiedData, 0);
        }

        // pad array if necessary
        for (int i = 0, missing = allotedSize - modifiedData.length; i < missing; i++) {
            modifiedData = ArrayUtils.insert(0, modifiedData, (byte) 0);
        }
        return modifiedData;
    }

    /**
     * Length of public keys and shared secrets. Private keys are not padded.
     */
    private static final int DH_KEY_SIZE_BYTES = 256;

    /**
     * Prime bytes.
     */
    private static String PRIME_HEX = "87A8E61D B4B6663C FFBBD19C 65195999 8CEEF608 660DD0F2 5D2CEED4 435E3B00" +
            " E00DF8F1 D61957D4 FAF7DF45 61B2AA30 16C3D911 34096FAA 3BF4296D 830E9A7C 209E0C64 97517ABD 5A8A9D30" +
            " 6BCF67ED 91F9E672 5B4758C0 22E0B1EF 4275BF7B 6C5BFC11 D45F9088 B941F54E B1E59BB8 BC39A0BF 12307F5C" +
            " 4FDB70C5 81B23F76 B63ACAE1 CAA6B790 2D525267 35488A0E F13C6D9A 51BFA4AB 3AD83477 96524D8E F6A167B5" +
            " A41825D9 67E144E5 14056425 1CCACB83 E6B486F6 B3CA3F79 71506026 C0B857F6 89962856 DED4010A BD0BE621" +
            " C3A3960A 54E710C3 75F26375 D7014103 A4B54330 C198AF12 6116D227 6E11715F 693877FA D7EF09CA DB094AE9" +
            " 1E1A1597";

    /**
     * The spaces only group the hex for reading and are removed before decoding.
     */
    private static byte[] PRIME = HexUtils.decode(PRIME_HEX.replaceAll(" ", ""));

    /**
     * Generator bytes.
     */
    private static String GENERATOR_HEX = "3FB32C9B 73134D0B 2E775066 60EDBD48 4CA7B18F 21EF2054 07F4793A" +
            " 1A0BA125 10DBC150 77BE463F FF4FED4A AC0BB555 BE3A6C1B 0C6B47B1 BC3773BF" +
            " 7E8C6F62 901228F8 C28CBB18 A55AE313 41000A65 0196F931 C77A57F2 DDF463E5" +
            " E9EC144B 777DE62A AAB8A862 8AC376D2 82D6ED38 64E67982 428EBC83 1D14348F" +
            " 6F2F9193 B5045AF2 767164E1 DFC967C1 FB3F2E55 A4BD1BFF E83B9C80 D052B985" +
            " D182EA0A DB2A3B73 13D3FE14 C8484B1E 052588B9 B7D2BBD2 DF016199 ECD06E15" +
            " 57CD0915 B3353BBB 64E0EC37 7FD02837 0DF92B52 C7891428 CDC67EB6 184B523D" +
            " 1DB246C3 2F630784 90F00EF8 D647D148 D4795451 5E2327CF EF98C582 664B4C0F" +
            " 6CC41659";

    private static byte[] GENERATOR = HexUtils.decode(GENERATOR_HEX.replaceAll(" ", ""));
}
