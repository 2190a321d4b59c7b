/*
 * Inflates raw deflate data, with no zlib wrapper because the Inflater is built with nowrap true,
 * whose bytes are stored shifted by vacantBits bits. start feeds a given input range after
 * patching its last byte with bits from the article stream. get then pulls output and feeds the
 * article in 64-byte chunks whenever the inflater runs dry. The article array is rewritten in
 * place while it is fed, so decoding it again needs a fresh copy.
 */
package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

import java.util.zip.DataFormatException;
import java.util.zip.Inflater;

public class Decompressor implements AbstractDecompressor {

	public Decompressor() {
		inflater = new Inflater(true);
	}

	public boolean finished() {
		return inflater.finished();
	}

	@Override
	public int get(byte[] buffer) throws DictionaryCorruptedException {
		return get(buffer, 0, buffer.length);
	}

	/**
	 * Loops until the requested length is filled, the stream ends, or the inflater wants input and
	 * the article has no bytes left. Returns the total written, which can be less than length at
	 * the end of the stream. A DataFormatException becomes DictionaryCorruptedException.
	 */
	public int get(byte[] buffer, int offset, int length)
			throws DictionaryCorruptedException {
		int r, ret = 0;
		int off = offset;
		int len = length;
		try {
			while (true) {
				r = inflater.inflate(buffer, off, len);
				ret += r;
				off += r;
				len -= r;
				if (len <= 0 || inflater.finished())
					break;
				if (inflater.needsInput() && articleOffset >= article.length)
					break;
				provideInputToInflater();
			}
		} catch (DataFormatException ex) {
			throw new DictionaryCorruptedException(ex);
		}
		return ret;
	}

	@Override
	public void start(byte[] input, int inputOffset, int inputLength,
			byte vacantBits, byte[] article, int articleOffset) {
		this.vacantBits = vacantBits;
		this.article = article;
		this.articleOffset = articleOffset;
		inflater.reset();
		// The low vacantBits bits of the first article byte fill the unused top bits of the last
		// input byte. For vacantBits 3 and article byte 0xCD, (0xCD & 7) << 5 gives 0xA0.
		byte tmp = (byte) (article[articleOffset] & mask());
		tmp <<= (8 - vacantBits);
		input[inputOffset + inputLength - 1] |= tmp;
		inflater.setInput(input, inputOffset, inputLength);
	}
	
	///////////////////////////////////////////////////////////////////
	//
	///////////////////////////////////////////////////////////////////
	
	protected Inflater inflater = null;

	/**
	 * Mask of the low vacantBits bits: 3 gives 7, and 0 gives 0.
	 */
	protected byte mask() {
		return (byte) ((1 << vacantBits) - 1);
	}

	// зависимые данные, которые необходимо передать в start()
	private byte vacantBits;
	private byte[] article = null;
	private int articleOffset = 0;

	// Shifts out the vacant bits of the next chunk of the article and
	// passes that chunk to the inflater
	protected void provideInputToInflater() {
		byte mask = mask();
		short tmp16;
		int e = articleOffset + 64;
		if (e > article.length)
			e = article.length;
		// Each byte is shifted right by vacantBits and takes its top bits from the next byte,
		// which is still unshifted. With vacantBits 3, bytes 0xAB, 0xCD give 0x15 | 0xA0 = 0xB5.
		// The last byte of the array keeps zero top bits.
		for (int i = articleOffset; i < e; ++i) {
			tmp16 = (short) (article[i] & 0x00ff);
			tmp16 >>>= vacantBits;
			article[i] = (byte) tmp16;

			if (i + 1 < article.length) {
				byte next = (byte) (article[i + 1] & mask);
				article[i] = (byte) (next << (8 - vacantBits) | article[i]);
			}
		}
		inflater.setInput(article, articleOffset, e - articleOffset);
		// Moving past the chunk lets the next call continue where this one stopped.
		articleOffset = e;
	}

}
