package ch.soltelin.sense.client.exception;

/**
 * Exception to be thrown when the new password specified by a user could not be validated.
 */
@SuppressWarnings("serial")
public class InvalidNewPasswordException extends Exception {

	/**
	 * Creates a default {@link InvalidNewPasswordException}
	 */
	public InvalidNewPasswordException() {
		// Passes no message and no cause, so getMessage() and getCause() both return null.
		super();
	}

	/**
	 * Creates a {@link InvalidNewPasswordException} with the given message
	 * @param message The message of the {@link InvalidNewPasswordException}
	 */
	public InvalidNewPasswordException(String message) {
		super(message);
	}

	/**
	 * Creates a {@link InvalidNewPasswordException} with the given exception as underlying cause
	 * @param cause The underlying cause of the {@link InvalidNewPasswordException}
	 */
	public InvalidNewPasswordException(Throwable cause) {
		// The message is taken from cause.toString(), or is null when the cause is null.
		super(cause);
	}

	/**
	 * Creates a {@link InvalidNewPasswordException} with the given message and the given exception as underlying cause
	 * @param message The message of the {@link InvalidNewPasswordException}
	 * @param cause The underlying cause of the {@link InvalidNewPasswordException}
	 */
	public InvalidNewPasswordException(String message, Throwable cause) {
		// Keeps the given message as it is, even when a cause is also given.
		super(message, cause);
	}

}
