package ch.soltelin.sense.client.exception;

/**
 * Exception to be thrown when the user tries to enroll an account that is already enrolled.
 */
@SuppressWarnings("serial")
public class UserAlreadyEnrolledException extends Exception {

	/**
	 * Creates a default {@link UserAlreadyEnrolledException}
	 */
	public UserAlreadyEnrolledException() {
		// Passes no message and no cause, so getMessage() and getCause() both return null.
		super();
	}

	/**
	 * Creates a {@link UserAlreadyEnrolledException} with the given message
	 * @param message The message of the {@link UserAlreadyEnrolledException}
	 */
	public UserAlreadyEnrolledException(String message) {
		super(message);
	}

	/**
	 * Creates a {@link UserAlreadyEnrolledException} with the given exception as underlying cause
	 * @param cause The underlying cause of the {@link UserAlreadyEnrolledException}
	 */
	public UserAlreadyEnrolledException(Throwable cause) {
		// The message is taken from cause.toString(), or is null when the cause is null.
		super(cause);
	}

	/**
	 * Creates a {@link UserAlreadyEnrolledException} with the given message and the given exception as underlying cause
	 * @param message The message of the {@link UserAlreadyEnrolledException}
	 * @param cause The underlying cause of the {@link UserAlreadyEnrolledException}
	 */
	public UserAlreadyEnrolledException(String message, Throwable cause) {
		// Keeps the given message as it is, even when a cause is also given.
		super(message, cause);
	}

}
