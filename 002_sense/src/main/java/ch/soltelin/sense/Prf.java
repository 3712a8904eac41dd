package ch.soltelin.sense;

/**
 * The pseudo-random function of PBKDF2: a Bouncy Castle Mac.
 */
public interface Prf extends org.bouncycastle.crypto.Mac {
}
