package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;

/**
 * The element reader under its 001 name.
 */
public class AuthenticationXmlReader extends ElementInputStream {

	public AuthenticationXmlReader(InputStream in, String tagname) throws IOException {
		super(in, tagname);
	}
}
