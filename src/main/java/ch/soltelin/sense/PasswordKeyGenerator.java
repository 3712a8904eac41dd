/*
 * Base for key derivation that stores the key, iv and round count given by setParameters for
 * subclasses' deriveParameters. toPasswordBytes turns a null password into an empty array.
 */
package ch.soltelin.sense;

import org.bouncycastle.crypto.CipherParameters;

public abstract class PasswordKeyGenerator {

    protected byte[] key;
    protected byte[] iv;
    protected int rounds;

    protected PasswordKeyGenerator() {
    }

    public void setParameters(final byte[] key, final byte[] iv, final int rounds) {
        this.key = key;
        this.iv = iv;
        this.rounds = rounds;
    }

    public abstract CipherParameters deriveParameters(final int keyLength);

    public static byte[] toPasswordBytes(final char[] password) {
        return password != null ? CharArrayCodec.toBytes(password) : new byte[0];
    }

}
