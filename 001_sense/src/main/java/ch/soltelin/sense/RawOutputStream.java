package ch.soltelin.sense;

import java.io.IOException;
import java.io.OutputStream;

/**
 * The SenseRequest writer under its 001 name.
 */
public class RawOutputStream extends SenseRequestOutputStream {

	public RawOutputStream(OutputStream out, String id, boolean base64Encoded) throws IOException {
		super(out, id, base64Encoded);
	}
}
