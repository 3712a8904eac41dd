package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;

/**
 * The transport envelope reader under its 001 name.
 */
public class SafeInputStream extends TransportInputStream {

	public SafeInputStream(InputStream in) throws IOException {
		super(in);
	}
}
