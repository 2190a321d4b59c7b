/*
 * Thrown when dictionary data, such as a BER record, cannot be parsed.
 */
package com.fenlerel.msdict.dictionary;

public class DictionaryCorruptedException extends DictionaryException {

	public DictionaryCorruptedException() {
	}

	public DictionaryCorruptedException(Throwable cause) {
		super(cause);
	}
}
