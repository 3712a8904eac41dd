package ch.soltelin.sense;

import java.io.IOException;
import java.io.OutputStream;
import java.util.Map;

/**
 * The transport envelope writer under its 001 name.
 */
public class EnvelopeOutputStream extends TransportOutputStream {

	public EnvelopeOutputStream(OutputStream out, String application, String service) throws IOException {
		super(out, application, service);
	}

	public EnvelopeOutputStream(OutputStream out, String application, String service,
			Map<String, String> context) throws IOException {
		super(out, application, service, context);
	}
}
