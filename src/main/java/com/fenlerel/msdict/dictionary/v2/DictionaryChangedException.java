package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryException;

/**
 * The dictionary on the server differs from the cached one. The message is the cache's product
 * directory.
 */
public class DictionaryChangedException extends DictionaryException {

	public DictionaryChangedException(String productDir) {
		super(productDir);
	}
}
