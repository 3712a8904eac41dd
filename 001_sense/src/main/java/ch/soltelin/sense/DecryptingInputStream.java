package ch.soltelin.sense;

import java.io.IOException;
import java.io.InputStream;

/**
 * The SenseRequest reader under its 001 name.
 */
public class DecryptingInputStream extends SenseRequestInputStream {

	public DecryptingInputStream(InputStream in) throws IOException {
		super(in);
	}
}
