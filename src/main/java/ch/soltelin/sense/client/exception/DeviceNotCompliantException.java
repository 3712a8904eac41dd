package ch.soltelin.sense.client.exception;

/**
 * Exception to be thrown when the device used by the user is not compliant with Sense compliancy rules.
 * 
 */
public class DeviceNotCompliantException extends Exception {
	/**
	 * Creates a default {@link DeviceNotCompliantException}
	 */
	public DeviceNotCompliantException() {
		// Passes no message and no cause, so getMessage() and getCause() both return null.
		super();
	}

	/**
	 * Creates a {@link DeviceNotCompliantException} with the given message
	 * @param message The message of the {@link DeviceNotCompliantException}
	 */
	public DeviceNotCompliantException(String message) {
		super(message);
	}

	/**
	 * Creates a {@link DeviceNotCompliantException} with the given exception as underlying cause
	 * @param cause The underlying cause of the {@link DeviceNotCompliantException}
	 */
	public DeviceNotCompliantException(Throwable cause) {
		// The message is taken from cause.toString(), or is null when the cause is null.
		super(cause);
	}

	/**
	 * Creates a {@link DeviceNotCompliantException} with the given message and the given exception as underlying cause
	 * @param message The message of the {@link DeviceNotCompliantException}
	 * @param cause The underlying cause of the {@link DeviceNotCompliantException}
	 */
	public DeviceNotCompliantException(String message, Throwable cause) {
		// Keeps the given message as it is, even when a cause is also given.
		super(message, cause);
	}

}
