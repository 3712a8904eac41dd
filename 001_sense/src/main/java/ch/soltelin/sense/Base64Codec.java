package ch.soltelin.sense;

/**
 * Base64 under its 001 name.
 */
public class Base64Codec extends Base64Util {
}
