package ch.soltelin.sense;

/**
 * The session buffer metrics under their 001 name.
 */
public class HeaderEncoder extends LineParser {
}
