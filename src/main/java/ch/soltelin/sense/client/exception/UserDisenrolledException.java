package ch.soltelin.sense.client.exception;

/**
 * Checked exception for a user that is disenrolled, so callers must catch or declare it.
 */
@SuppressWarnings("serial")
public class UserDisenrolledException extends Exception {

	/**
	 * Creates a default {@link UserDisenrolledException}
	 */
	public UserDisenrolledException() {
		super();
	}

	/**
	 * Creates a {@link UserDisenrolledException} with the given message
	 * @param message The message of the {@link UserDisenrolledException}
	 */
	public UserDisenrolledException(String message) {
		super(message);
	}

	/**
	 * Creates a {@link UserDisenrolledException} with the given exception as underlying cause
	 * @param cause The underlying cause of the {@link UserDisenrolledException}
	 */
	public UserDisenrolledException(Throwable cause) {
		// The message is taken from cause.toString(), or is null when the cause is null.
		super(cause);
	}

	/**
	 * Creates a {@link UserDisenrolledException} with the given message and the given exception as underlying cause
	 * @param message The message of the {@link UserDisenrolledException}
	 * @param cause The underlying cause of the {@link UserDisenrolledException}
	 */
	public UserDisenrolledException(String message, Throwable cause) {
		// Keeps the given message as it is, even when a cause is also given.
		super(message, cause);
	}
}
