package ch.soltelin.sense;

/**
 * Key bytes: Bouncy Castle's KeyParameter.
 */
public class KeyParameter extends org.bouncycastle.crypto.params.KeyParameter implements CipherParameters {

    public KeyParameter(byte[] key) {
        super(key);
    }

    public KeyParameter(byte[] key, int keyOff, int keyLen) {
        super(key, keyOff, keyLen);
    }
}
