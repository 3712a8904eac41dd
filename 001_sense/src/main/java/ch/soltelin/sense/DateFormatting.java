package ch.soltelin.sense;

/**
 * The date formatter under its 001 name.
 */
public class DateFormatting extends DateFormatter {
}
