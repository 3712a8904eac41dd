package ch.soltelin.sense;

/**
 * A key derivation function: Bouncy Castle's DerivationFunction.
 */
public interface KeyDerivationFunction extends org.bouncycastle.crypto.DerivationFunction {
}
