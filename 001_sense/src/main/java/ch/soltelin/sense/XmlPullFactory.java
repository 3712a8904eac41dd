package ch.soltelin.sense;

import org.xmlpull.v1.XmlPullParserException;

/**
 * The XML parser factory under its 001 name.
 */
public class XmlPullFactory extends XmlParserFactory {

    private XmlPullFactory() throws XmlPullParserException {
    }
}
