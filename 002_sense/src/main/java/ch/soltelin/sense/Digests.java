package ch.soltelin.sense;

/**
 * The SHA-256 helpers under another name.
 */
public class Digests extends Sha256Util {
}
