package ch.soltelin.sense;

import java.io.InputStream;

import javax.crypto.Mac;

/**
 * The MAC-updating input stream under its 001 name.
 */
public class MacUpdatingSource extends MacInputStream {

	public MacUpdatingSource(InputStream in, Mac mac) {
		super(in, mac);
	}
}
