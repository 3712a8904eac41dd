package ch.soltelin.sense.common.distribution.serverException;

/**
 * Deprecated checked exception used by selectService and the service operations.
 */
@Deprecated
public class ServiceException extends Exception {

	/**
	 * Initialize the exception with a message
	 */
	@Deprecated
	public ServiceException(String message) {
		super(message);
	}

	/**
	 * Initialize the exception from another one and
	 * add a message on top of this one
	 */
	@Deprecated
	public ServiceException(String message, Throwable t) {
		super(message, t);
	}

	/**
	 * Initialize the exception from another one.
	 */
	@Deprecated
	public ServiceException(Throwable t) {
		// The message is taken from t.toString(), or is null when t is null.
		super(t);
	}

}// ServiceException
