package ch.soltelin.sense.common.enums;

/**
 * Any logging request has to be as targeted and detailed as possible. These enumeration values are used to enable
 * loggers on specific component types.
 */
public enum LoggingLevel {
    /**
     * DISABLED is declared first and is the default in SessionContext; later constants give more
     * detailed output.
     */
    DISABLED,
    ERROR, // unexpected condition, error, etc.
    WARN,  // alert, warning, important user action
    INFO,  // normal status update
    DEBUG, // usual debugging information
    TRACE, // intermediate steps, details, etc.
}
