package ch.soltelin.sense;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;
import org.xmlpull.v1.XmlPullParserFactory;
import org.xmlpull.v1.XmlSerializer;

/**
 * Makes the platform's XML pull parsers and serializers.
 */
public class XmlParserFactory {

    private final XmlPullParserFactory factory;

    private XmlParserFactory() throws XmlPullParserException {
        factory = XmlPullParserFactory.newInstance();
    }

    public static XmlParserFactory getInstance() throws XmlPullParserException {
        return new XmlParserFactory();
    }

    public XmlPullParser newPullParser() throws XmlPullParserException {
        return factory.newPullParser();
    }

    public XmlSerializer newSerializer() throws XmlPullParserException {
        return factory.newSerializer();
    }
}
