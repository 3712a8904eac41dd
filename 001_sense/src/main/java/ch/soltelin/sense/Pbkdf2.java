package ch.soltelin.sense;

/**
 * PBKDF2 under its 001 name.
 */
public class Pbkdf2 extends PasswordKdf {
}
