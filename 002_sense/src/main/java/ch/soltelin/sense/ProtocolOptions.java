package ch.soltelin.sense;

/**
 * The byte buffer under its 002 name.
 */
public class ProtocolOptions extends GrowableByteBuffer {
}
