package ch.soltelin.sense;

/**
 * Hex decoding under its own name.
 */
public class HexDecoder extends HexUtils {
}
