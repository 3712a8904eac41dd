package ch.soltelin.sense;

/**
 * Base64 as the licence check calls it.
 */
public class Base64Codec extends Base64Util {
}
