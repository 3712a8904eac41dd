package ch.soltelin.sense;

import java.io.InputStream;

/**
 * The Base64 decoder of element content under its 001 name.
 */
public class XmlContentSource extends Base64InputStream {

	public XmlContentSource(InputStream in) {
		super(in);
	}
}
