package com.fenlerel.msdict.MSVDocumentFactory;

/** Dictionary bytes to String. */
public interface IMSVCharsetConverter {
	String convert(byte[] buf, int off, int len);
}
