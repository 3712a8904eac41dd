package ch.soltelin.sense;

/**
 * All parameters classes implement this.
 */
public interface CipherParameters {

}
