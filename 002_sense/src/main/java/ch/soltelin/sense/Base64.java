package ch.soltelin.sense;

/**
 * Base64 under its short name.
 */
public class Base64 extends Base64Util {
}
