package ch.soltelin.sense;

/**
 * HKDF input key material and salt, with no info.
 */
public class HkdfParameters extends org.bouncycastle.crypto.params.HKDFParameters {

    public HkdfParameters(byte[] keyMaterial, byte[] salt) {
        super(keyMaterial, salt, null);
    }
}
