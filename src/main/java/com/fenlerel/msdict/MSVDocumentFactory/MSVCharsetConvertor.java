/*
 * Turns dictionary bytes into text with one charset, fixed when the object is built.
 */
package com.fenlerel.msdict.MSVDocumentFactory;

import java.nio.charset.Charset;

public class MSVCharsetConvertor implements IMSVCharsetConverter {

	private final Charset m_charset;

	/** @param charsetName a Java charset name */
	public MSVCharsetConvertor(String charsetName) {
		// Charset.forName throws for an unknown or illegal name, so a bad name fails here rather
		// than in convert.
		m_charset = Charset.forName(charsetName);
	}

	public String convert(byte[] buf, int off, int len) {
		return new String(buf, off, len, m_charset);
	}
}
