package ch.soltelin.sense.android.core.utils.exception;

/**
 * An exception thrown during the gathering of the location.
 */
public class LocationException extends Exception {

    /**
     * The reason can be null if a caller passes null to any constructor.
     */
    private LocationExceptionReason reason;

    public LocationException(LocationExceptionReason reason) {
        super();

        this.reason = reason;
    }

    /**
     * Keeps both the reason and the cause for callers that switch on getReason().
     */
    public LocationException(LocationExceptionReason reason, Throwable cause) {
        super(cause);

        this.reason = reason;
    }

    public LocationException(String detailMessage, LocationExceptionReason reason) {
        super(detailMessage);

        this.reason = reason;
    }

    public LocationException(String detailMessage, LocationExceptionReason reason, Throwable cause) {
        super(detailMessage, cause);

        this.reason = reason;
    }

    /**
     * Get the location exception reason
     *
     * @return LocationExceptionReason the location exception reason
     */
    public LocationExceptionReason getReason() {
        return reason;
    }
}
