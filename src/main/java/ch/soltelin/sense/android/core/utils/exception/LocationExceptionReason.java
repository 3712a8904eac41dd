package ch.soltelin.sense.android.core.utils.exception;

/**
 * This class describes the different error that may occur during the location gathering
 */
public enum LocationExceptionReason {

    /**
     * The client did NOT provide a location
     */
    LOCATION_REQUIRED,

    /**
     * Permission have not been granted
     */
    LOCATION_PERMISSION_NOT_GRANTED,

    /**
     * No location fix is available
     */
    NO_LOCATION

}
