/*
 * Performs Diffie-Hellman key agreement through the BC provider over one fixed group, whose prime
 * and generator are decoded from hex when the class loads. generateKeyPair creates a local pair,
 * and getPublicKeyBytes and getPrivateKeyBytes turn its values into byte arrays. agreeSecret
 * combines a peer's public bytes with the stored private bytes. The shared secret and the public
 * key are both forced to exactly 256 bytes by padToLength, but the private key keeps its natural
 * length.
 */
package ch.soltelin.sense;

import java.math.BigInteger;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.KeyFactory;
import java.security.KeyPair;
import java.security.KeyPairGenerator;
import java.security.NoSuchAlgorithmException;
import java.security.NoSuchProviderException;
import java.security.SecureRandom;
import java.security.spec.InvalidKeySpecException;

import javax.crypto.KeyAgreement;
import javax.crypto.interfaces.DHPrivateKey;
import javax.crypto.interfaces.DHPublicKey;
import javax.crypto.spec.DHParameterSpec;
import javax.crypto.spec.DHPrivateKeySpec;
import javax.crypto.spec.DHPublicKeySpec;
import org.apache.commons.lang3.ArrayUtils;

public class DhKeyAgreement {



    /**
     * Spaces only group the hex for reading; they are stripped so HexUtils.decode gets a
     * continuous string.
     */
    private static String primeHex = ("87A8E61D B4B6663C FFBBD19C 65195999 8CEEF608 660DD0F2 5D2CEED4 435E3B00 E00DF8F1 D61957D4 FAF7DF45 61B2AA30 " +
            "16C3D911 34096FAA 3BF4296D 830E9A7C 209E0C64 97517ABD 5A8A9D30 6BCF67ED 91F9E672 5B4758C0 22E0B1EF 4275BF7B 6C5BFC11 D45F9088 " +
            "B941F54E B1E59BB8 BC39A0BF 12307F5C 4FDB70C5 81B23F76 B63ACAE1 CAA6B790 2D525267 35488A0E F13C6D9A 51BFA4AB 3AD83477 96524D8E " +
            "F6A167B5 A41825D9 67E144E5 14056425 1CCACB83 E6B486F6 B3CA3F79 71506026 C0B857F6 89962856 DED4010A BD0BE621 C3A3960A 54E710C3 " +
            "75F26375 D7014103 A4B54330 C198AF12 6116D227 6E11715F 693877FA D7EF09CA DB094AE9 1E1A1597")
            .replaceAll(" ", "");

    /**
     * Both key generation and agreement use these bytes, so both peers must hold the same values
     * or they derive different secrets.
     */
    private static byte[] primeBytes = HexUtils.decode(primeHex);

    private static String generatorHex = ("3FB32C9B 73134D0B 2E775066 60EDBD48 4CA7B18F 21EF2054 07F4793A 1A0BA125 10DBC150 77BE463F FF4FED4A AC0BB555 " +
            "BE3A6C1B 0C6B47B1 BC3773BF 7E8C6F62 901228F8 C28CBB18 A55AE313 41000A65 0196F931 C77A57F2 DDF463E5 E9EC144B 777DE62A " +
            "AAB8A862 8AC376D2 82D6ED38 64E67982 428EBC83 1D14348F 6F2F9193 B5045AF2 767164E1 DFC967C1 FB3F2E55 A4BD1BFF E83B9C80 " +
            "D052B985 D182EA0A DB2A3B73 13D3FE14 C8484B1E 052588B9 B7D2BBD2 DF016199 ECD06E15 57CD0915 B3353BBB 64E0EC37 7FD02837 " +
            "0DF92B52 C7891428 CDC67EB6 184B523D 1DB246C3 2F630784 90F00EF8 D647D148 D4795451 5E2327CF EF98C582 664B4C0F 6CC41659")
            .replaceAll(" ", "");

    private static byte[] generatorBytes = HexUtils.decode(generatorHex);


    /**
     * The failure is wrapped as unchecked because the parameters are built in, so an error here
     * comes from the setup and not from any caller input.
     */
    public static KeyPair generateKeyPair() {
        try {
            return createKeyPair(primeBytes, generatorBytes);
        }
        catch (InvalidAlgorithmParameterException e) {
            throw new RuntimeException("Diffie-Helman default parameters have failed init", e);
        }
    }

    /**
     * Reads both arrays as unsigned big-endian values, so a first byte of 0x80 or higher still
     * gives a positive number. The BC provider must be registered, and a missing algorithm or
     * provider surfaces as a RuntimeException.
     */
    private static KeyPair createKeyPair(byte[] primeByteArray, byte[] generatorByteArray) throws InvalidAlgorithmParameterException {
        // Ensure non-negative
        BigInteger prime = new BigInteger(1, primeByteArray);
        BigInteger generator = new BigInteger(1, generatorByteArray);

        DHParameterSpec dhPs = new DHParameterSpec(prime, generator);

        KeyPairGenerator keyGen;
        try {
            keyGen = KeyPairGenerator.getInstance("DH", "BC");
        } catch (NoSuchAlgorithmException e) {
            throw new RuntimeException("Diffie-Hellman unavailable, check classpath.", e);
        } catch (NoSuchProviderException e) {
            throw new RuntimeException("JCE provider BC unavailable, check classpath.", e);
        }

        // A new SecureRandom on each call supplies the randomness for the private value.
        keyGen.initialize(dhPs, new SecureRandom());

        return keyGen.generateKeyPair();
    }

    /**
     * Returns a padded public key
     */
    public static byte[] getPublicKeyBytes(KeyPair keyPair) {
        // toByteArray can return 257 bytes when the top bit is set, because it adds a zero sign
        // byte, or fewer than 256 when high bytes are zero; padToLength turns both into exactly
        // 256 bytes.
        DHPublicKey dhPublicKey = (DHPublicKey) keyPair.getPublic();
        byte[] key = dhPublicKey.getY().toByteArray();
        return padToLength(key, 256);
    }

    /**
     * Returns byte representation of a BigInteger.
     * According to the java docs "The byte array will be in big-endian byte-order: the most significant byte is in the zeroth element.
     * The array will contain the minimum number of bytes required to represent this BigInteger, including at least one sign bit,
     * which is (ceil((this.bitLength() + 1)/8))."
     * So the recipient needs to take this into account (and not just make assumptions based on the expected key size)
     */
    public static byte[] getPrivateKeyBytes(KeyPair keyPair) {
        // Not padded, so the length follows X and can include a leading sign byte;
        // computeSharedSecret reads it as unsigned, so that byte does not change the value.
        DHPrivateKey dhPrivateKey = (DHPrivateKey) keyPair.getPrivate();
        return dhPrivateKey.getX().toByteArray();
    }



    /**
     * Uses the built-in group, so the private bytes must come from a pair made by generateKeyPair.
     */
    public static byte[] agreeSecret(byte[] otherPublicKeyBytes, byte[] mySecretKeyBytes)
            throws InvalidKeySpecException, InvalidKeyException, IllegalStateException {
        return computeSharedSecret(otherPublicKeyBytes, mySecretKeyBytes, primeBytes, generatorBytes);
    }

    /**
     * Accepts any group. A missing DH algorithm or BC provider is reported as
     * IllegalStateException, while bad key input raises InvalidKeySpecException or
     * InvalidKeyException.
     */
    public static byte[] computeSharedSecret(byte[] otherPublicKeyBytes, byte[] mySecretKeyBytes, byte[] primeByteArray,
                                              byte[] generatorByteArray) throws InvalidKeySpecException, InvalidKeyException, IllegalStateException {

        KeyFactory fact;
        KeyAgreement keyAgree;
        try {
            fact = KeyFactory.getInstance("DH", "BC");
            keyAgree = KeyAgreement.getInstance("DH", "BC");
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        } catch (NoSuchProviderException e) {
            throw new IllegalStateException(e);
        }

        // Ensure non-negative
        BigInteger prime = new BigInteger(1, primeByteArray);
        BigInteger generator = new BigInteger(1, generatorByteArray);


        // The peer value must lie strictly between 1 and p-1. For example, a value of 1 would make
        // the secret 1 whatever the private key, and p-1 would give only 1 or p-1.
        BigInteger otherPublicValue = new BigInteger(1, otherPublicKeyBytes);
        if (otherPublicValue.compareTo(BigInteger.ONE) <= 0
                || otherPublicValue.compareTo(prime.subtract(BigInteger.ONE)) >= 0) {
            throw new InvalidKeyException("Diffie-Hellman public value out of range");
        }

        DHPublicKey dhKeyRemote = (DHPublicKey) fact.generatePublic(new DHPublicKeySpec(
                otherPublicValue, prime, generator));

        // The private bytes are read unsigned, which matches the possibly sign-prefixed output of
        // getPrivateKeyBytes.
        DHPrivateKey dhPrivate = (DHPrivateKey) fact.generatePrivate(new DHPrivateKeySpec(new BigInteger(1, mySecretKeyBytes),
                prime, generator));
        keyAgree.init(dhPrivate);
        // true marks this as the final phase, because a two-party exchange has only one.
        keyAgree.doPhase(dhKeyRemote, true);

        // The raw secret's length may differ from 256 bytes, so it is normalised before it is
        // returned.
        byte[] sharedSecretGenerated = keyAgree.generateSecret();

        // Trim or zero-pad the secret to 256 bytes
        return padToLength(sharedSecretGenerated, 256);
    }

    /**
     * Removes leading bytes while the array is too long, then adds leading zero bytes while it is
     * too short. For example, 257 bytes lose their first byte, and 254 bytes gain two zeros in
     * front. Working at the front keeps the low-order end of the big-endian value. ArrayUtils
     * returns new arrays, so the caller's array is not modified.
     */
    private static byte[] padToLength(byte[] secret, int length) {
        // Ensure the key matches the prescribed size
        int excess = secret.length - length;
        for (int i = 0; i < excess; i++) {
            secret = ArrayUtils.remove(secret, 0);
        }
        int missing = length - secret.length;
        for (int i = 0; i < missing; i++) {
            secret = ArrayUtils.insert(0, secret, (byte) 0);
        }
        return secret;
    }

}
