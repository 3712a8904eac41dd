package ch.soltelin.sense;

/**
 * HMAC as the PBKDF2 pseudo-random function: Bouncy Castle's HMac.
 */
public class HmacPrf extends org.bouncycastle.crypto.macs.HMac implements Prf {

    public HmacPrf(org.bouncycastle.crypto.Digest digest) {
        super(digest);
    }
}
