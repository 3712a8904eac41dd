package ch.soltelin.sense;

/**
 * Derives keys from a shared secret and a salt using HKDF with SHA-256 (KeyDerivation).
 */
public class HkdfSha256 extends KeyDerivation {
}
