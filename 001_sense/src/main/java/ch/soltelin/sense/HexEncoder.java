package ch.soltelin.sense;

/**
 * Hex encoding under its 001 name.
 */
public class HexEncoder extends HexUtils {
}
