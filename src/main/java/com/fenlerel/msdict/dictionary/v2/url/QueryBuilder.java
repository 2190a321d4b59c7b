/*
 * Assembles a query string from article type, operation and a text or index location, using
 * QueryParser's word tables.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * Writes only the words needed: article type 0 and operation 1 (get) write nothing.
 */
public class QueryBuilder {
	private byte _type;
	private byte _operation = 1;
	private String _location;

	public void setText(String text) {
		try {
			// The text is URL-encoded as UTF-8, so an '&' in it cannot split the query. setText
			// and setIndex overwrite each other.
			_location = "txt=" + URLEncoder.encode(text, "UTF-8");
		} catch (UnsupportedEncodingException e) {
			throw new RuntimeException(e);
		}
	}

	public void setIndex(int index) {
		_location = "idx=" + index;
	}

	public void setArticleType(byte type) {
		_type = type;
	}

	public void setOperation(byte operation) {
		_operation = operation;
	}

	@Override
	public String toString() {
		String s = "";
		for (String w : new String[] {QueryParser.TYPES[_type], QueryParser.OPERATIONS[_operation], _location}) {
			// Null words are skipped, so the defaults alone give an empty string.
			if (w != null)
				s += (s.length() == 0 ? "" : "&") + w;
		}
		return s;
	}
}
