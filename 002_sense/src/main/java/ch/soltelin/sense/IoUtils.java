package ch.soltelin.sense;

/**
 * Stream helpers: commons-io's IOUtils.
 */
public class IoUtils extends org.apache.commons.io.IOUtils {
}
