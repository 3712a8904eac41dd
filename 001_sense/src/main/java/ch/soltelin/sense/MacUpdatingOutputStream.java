package ch.soltelin.sense;

import java.io.OutputStream;

import javax.crypto.Mac;

/**
 * The MAC-updating output stream under its 001 name.
 */
public class MacUpdatingOutputStream extends MacOutputStream {

	public MacUpdatingOutputStream(OutputStream out, Mac mac) {
		super(out, mac);
	}
}
