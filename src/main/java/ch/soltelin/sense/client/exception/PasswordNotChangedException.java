package ch.soltelin.sense.client.exception;

/**
 * Exception to be thrown when a password change has been requested by a user but could not be applied.
 */
@SuppressWarnings("serial")
public class PasswordNotChangedException extends Exception {

	/**
	 * Creates a default {@link PasswordNotChangedException}
	 */
	public PasswordNotChangedException() {
		// Passes no message and no cause, so getMessage() and getCause() both return null.
		super();
	}

	/**
	 * Creates a {@link PasswordNotChangedException} with the given message
	 * @param message The message of the {@link PasswordNotChangedException}
	 */
	public PasswordNotChangedException(String message) {
		super(message);
	}

	/**
	 * Creates a {@link PasswordNotChangedException} with the given exception as underlying cause
	 * @param cause The underlying cause of the {@link PasswordNotChangedException}
	 */
	public PasswordNotChangedException(Throwable cause) {
		// The message is taken from cause.toString(), or is null when the cause is null.
		super(cause);
	}

	/**
	 * Creates a {@link PasswordNotChangedException} with the given message and the given exception as underlying cause
	 * @param message The message of the {@link PasswordNotChangedException}
	 * @param cause The underlying cause of the {@link PasswordNotChangedException}
	 */
	public PasswordNotChangedException(String message, Throwable cause) {
		// Keeps the given message as it is, even when a cause is also given.
		super(message, cause);
	}

}
