package ch.soltelin.sense.common.enums;

/**
 * Represents the reason for which a user does not get access to the server
 *
 */
public enum AccessDeniedReason {
	/** No reason has been specified */
	NO_REASON,
	/** The device used is not compliant */
	UNTRUSTED_DEVICE,
	/** The network used is not trusted */
	UNTRUSTED_NETWORK,
	/** The application used is not allowed for the logging user */
	DISALLOWED_APPLICATION,
	/** A location update is required */
	LOCATION_REQUIRED,
	/** The location received is not trusted */
	UNTRUSTED_LOCATION
}
