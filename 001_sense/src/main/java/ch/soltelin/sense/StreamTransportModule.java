package ch.soltelin.sense;

import ch.soltelin.sense.common.distribution.applicationsInterface.TransportModule;

import java.io.Closeable;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

@Deprecated
public interface StreamTransportModule extends TransportModule, Closeable {
	@Override
	@Deprecated
	void close() throws IOException;

	@Deprecated
	void transfer(InputStream is, OutputStream os) throws IOException;
}
