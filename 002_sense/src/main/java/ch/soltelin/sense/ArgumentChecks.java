package ch.soltelin.sense;

/**
 * Argument checks: httpcore's Args.
 */
public class ArgumentChecks extends org.apache.http.util.Args {
}
