/*
 * Checks that Decompressor inflates a raw deflate stream whose 3-bit block header sits in a
 * separate prefix byte with five bits vacant.
 */
package com.fenlerel.msdict.dictionary.v2;

import static org.junit.Assert.assertEquals;

import java.util.Arrays;
import java.util.zip.Deflater;

import org.junit.Test;

public class DecompressorTest {

	@Test
	public void inflatesStreamSplitAfterBlockHeader() throws Exception {
		byte[] text = "An article, an article, an article.".getBytes("UTF-8");
		Deflater deflater = new Deflater(Deflater.BEST_COMPRESSION, true);
		deflater.setInput(text);
		deflater.finish();
		byte[] s = new byte[200];
		int n = deflater.deflate(s);
		// prefix: the 3-bit block header (vacantBits 5); the article: the stream from bit 3 on
		byte[] record = new byte[4 + n];
		// The low three bits of s[0] are the block header. Each record byte after it shifts the
		// stream down three bits and takes the low three bits of s[i+1] as its top bits, so bit 3
		// of s[0] becomes bit 0 of record[4].
		record[3] = (byte) (s[0] & 7);
		for (int i = 0; i < n; ++i)
			record[4 + i] = (byte) (((s[i] & 0xff) >>> 3) | (s[i + 1] << 5));

		Decompressor decompressor = new Decompressor();
		decompressor.start(record, 3, 1, (byte) 5, record, 4);
		byte[] out = new byte[256];
		int len = decompressor.get(out);
		assertEquals(new String(text, "UTF-8"), new String(Arrays.copyOf(out, len), "UTF-8"));
	}
}
