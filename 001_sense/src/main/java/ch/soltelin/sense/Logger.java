package ch.soltelin.sense;

/**
 * The SDK's logger: an slf4j Logger.
 */
public interface Logger extends org.slf4j.Logger {
}
