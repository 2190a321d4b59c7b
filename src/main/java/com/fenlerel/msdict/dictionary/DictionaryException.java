/*
 * Base of the dictionary errors, so callers can catch them all in one clause.
 */
package com.fenlerel.msdict.dictionary;

public class DictionaryException extends Exception {

	public DictionaryException() {
	}

	public DictionaryException(String message) {
		super(message);
	}

	public DictionaryException(Throwable cause) {
		super(cause);
	}
}
