package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

/**
 * Streaming decompressor for one article. start() sets the compressed range and the article stream
 * that continues it, then get() is called repeatedly to fill output buffers.
 */
public interface AbstractDecompressor {
	
	/**
	 * Returns uncompressed data.
	 * 
	 * @param buffer
	 *            output buffer
	 * @return number of decompressed bytes
	 */
	public int get(byte[] buffer) throws DictionaryCorruptedException;

	/**
	 * Initializes decompressor
	 * 
	 * @param input
	 *            array that contains byte range, which should be decompressed
	 * @param inputOffset
	 *            offset in input array
	 * @param inputLength
	 *            input data length
	 * @param vacantBits
	 *            number of vacantBits
	 * @param article
	 *            byte array that contains decompressor's stream
	 * @param articleOffset
	 *            offset in article array
	 */
	public void start(byte[] input, int inputOffset, int inputLength,
			byte vacantBits, byte[] article, int articleOffset);

}
