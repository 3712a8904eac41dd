package ch.soltelin.sense;

import org.apache.commons.lang3.time.DateFormatUtils;

import java.util.Date;
import java.util.TimeZone;

/**
 * Formats the client time sent with each request, as ISO 8601 with the zone offset.
 */
public class DateFormatter {

    /**
     * ZZ writes the zone offset with a colon, as +01:00, and SSS always writes three millisecond
     * digits.
     */
    public static final String PATTERN = "yyyy-MM-dd'T'HH:mm:ss.SSSZZ";

    public static String format(Date date, TimeZone timeZone) {
        return DateFormatUtils.format(date, PATTERN, timeZone);
    }
}
