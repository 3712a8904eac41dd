package ch.soltelin.sense;

/**
 * Lets a response stream close the request stream before the response is read.
 */
@Deprecated
public interface OutputCloser {
	/**
	 * Closes the stream, ignoring any error.
	 */
	@Deprecated
	void closeQuietly();
	
}
