/*
 * Collects written bytes as Base64 in memory while a Mac built from the session key is fed through
 * macStream. Only on close does it write them to the wrapped stream, as an AuthenticationRequest
 * element inside a CDATA section whose hmac attribute carries the Base64 MAC. Nothing reaches the
 * wrapped stream before close.
 */
package ch.soltelin.sense;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidKeyException;

import javax.crypto.Mac;
import org.apache.commons.codec.binary.Base64OutputStream;

public class HmacSigningOutputStream extends FilterOutputStream {
	private GrowableByteBuffer buffer;
	private MacOutputStream macStream;
	private boolean finished = false;
	private boolean cdataWrap = true;
	
	public HmacSigningOutputStream(final OutputStream out, byte[] sessionKey) throws IOException, InvalidKeyException {
		super(out);
		buffer = new GrowableByteBuffer();
		Mac mac = HmacFactory.createHmac(sessionKey);
		// Line length -1 turns off line breaking, so the body is one unbroken Base64 run.
		macStream = new MacOutputStream(new Base64OutputStream(buffer,
				true, -1, (byte[]) null), mac);
	}

	@Override
	public void write(byte[] b) throws IOException {
		macStream.write(b);
	}

	@Override
	public void write(int b) throws IOException {
		macStream.write(b);
	}

	@Override
	public void write(byte[] b, int off, int len) throws IOException {
		macStream.write(b, off, len);
	}
	
	private void writeTrailer() throws IOException {
		StringBuilder trailer = new StringBuilder();
		// Closing first flushes the encoder's final padded block into buffer before buffer is
		// written out.
		macStream.close();
		if (cdataWrap) {
			trailer.append("<![CDATA[");
		}
		trailer.append("<AuthenticationRequest hmac=\"");
		trailer.append(Base64Util.encode(macStream.getMac().doFinal()));
		trailer.append("\">");
		out.write(trailer.toString().getBytes());
		buffer.writeTo(out);
		out.write("</AuthenticationRequest>".getBytes());
		if (cdataWrap) {
			out.write("]]>".getBytes());
		}
		finished = true;
	}

	@Override
	public void close() throws IOException {
		if (!finished) {
			writeTrailer();
		}
		super.close();
	}
}
