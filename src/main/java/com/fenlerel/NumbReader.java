package com.fenlerel;

import java.io.IOException;
import java.io.InputStream;

/**
 * Reads numbers from a stream in a given byte order.
 */
public class NumbReader {

	public static class NumbReaderStreamEndException extends Exception {
	}

	/**
	 * @param order 1 reads the high byte first, any other value the low byte first
	 */
	public static int read2Unsigned(InputStream is, byte order)
			throws NumbReaderStreamEndException, IOException {
		int b0 = is.read();
		int b1 = is.read();
		if (b0 < 0 || b1 < 0)
			throw new NumbReaderStreamEndException();
		return order == 1 ? (b0 << 8) | b1 : (b1 << 8) | b0;
	}
}
