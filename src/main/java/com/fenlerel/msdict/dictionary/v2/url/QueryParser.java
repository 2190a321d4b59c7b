package com.fenlerel.msdict.dictionary.v2.url;

import java.net.URLDecoder;
import java.util.Arrays;

/**
 * Reads a query: words joined by '&' (see QueryBuilder).
 */
public class QueryParser {
	/** Words for article types 0..3 and operations 0..3; null where the value writes no word. */
	static final String[] TYPES = {null, "special", "image", "audio"};
	static final String[] OPERATIONS = {"locate", null, "variants", "list"};

	private int _type;
	private int _operation;
	private int _method;
	private String _text;
	private int _index;
	private String _language;

	/**
	 * @return false for an unknown word, a non-numeric idx or a bad txt encoding
	 */
	public boolean Parse(String query) {
		_type = 0;
		_operation = 1;
		_method = 0;
		_language = null;
		try {
			for (String word : query.split("&")) {
				int i;
				if (word.startsWith("txt=")) {
					_text = URLDecoder.decode(word.substring(4), "UTF-8");
					_method = 1;
				} else if (word.startsWith("idx=")) {
					_index = Integer.parseInt(word.substring(4));
					_method = 2;
				} else if (word.startsWith("lang=")) {
					_language = word.substring(5);
				} else if ((i = Arrays.asList(TYPES).indexOf(word)) >= 0) {
					_type = i;
				} else if ((i = Arrays.asList(OPERATIONS).indexOf(word)) >= 0) {
					_operation = i;
				} else {
					return false;
				}
			}
		} catch (Exception e) {
			return false;
		}
		return true;
	}

	public int articleType() {
		return _type;
	}

	public int operation() {
		return _operation;
	}

	/** 1 by text, 2 by index, 0 none. */
	public int getLocationMethod() {
		return _method;
	}

	public String text() {
		return _text;
	}

	public int index() {
		return _index;
	}

	public String getLanguage() {
		return _language;
	}
}
