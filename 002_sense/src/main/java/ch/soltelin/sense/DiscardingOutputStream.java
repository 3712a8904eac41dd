package ch.soltelin.sense;

/**
 * The discarding stream under its other name.
 */
public class DiscardingOutputStream extends NullOutputStream {
}
