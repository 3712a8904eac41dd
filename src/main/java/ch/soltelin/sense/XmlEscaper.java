package ch.soltelin.sense;

import org.apache.commons.lang3.StringEscapeUtils;

/**
 * Escapes XML text and attribute values.
 */
@SuppressWarnings("deprecation")
public class XmlEscaper {

    /**
     * Applies XML 1.0 rules: markup characters become entities, and characters not allowed in XML
     * 1.0 are removed.
     */
    public static String escape(String text) {
        return StringEscapeUtils.escapeXml10(text);
    }
}
