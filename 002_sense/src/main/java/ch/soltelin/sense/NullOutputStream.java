package ch.soltelin.sense;

/**
 * A stream that discards what is written: commons-io's NullOutputStream.
 */
public class NullOutputStream extends org.apache.commons.io.output.NullOutputStream {
}
