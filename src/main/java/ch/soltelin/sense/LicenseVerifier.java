package ch.soltelin.sense;

/**
 * The licence check under its 002 name.
 */
public abstract class LicenseVerifier extends LicenseValidator {
}
