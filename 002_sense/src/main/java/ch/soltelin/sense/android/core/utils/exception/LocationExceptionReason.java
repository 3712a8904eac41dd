package ch.soltelin.sense.android.core.utils.exception;

/**
 * Reasons a location check can fail: the context demands a location, permission is missing, or no
 * fix is available.
 */
public enum LocationExceptionReason {
    LOCATION_REQUIRED,
    LOCATION_PERMISSION_NOT_GRANTED,
    NO_LOCATION
}
