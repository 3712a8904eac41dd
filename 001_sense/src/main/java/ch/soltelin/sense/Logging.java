package ch.soltelin.sense;

/**
 * The logger factory under its other 001 name.
 */
public class Logging extends LoggerFactory {
}
