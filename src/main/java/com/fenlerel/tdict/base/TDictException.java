package com.fenlerel.tdict.base;

/**
 * Talking dictionary error. Codes: 1 no pronunciation for the word, 2 no audio module.
 */
public class TDictException extends Exception {

	private final int m_code;

	public TDictException(int code) {
		super(code == 1 ? "No pronunciation for this word" : "No audio module");
		m_code = code;
	}

	public int getCode() {
		return m_code;
	}
}
