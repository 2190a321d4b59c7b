package com.fenlerel;

/**
 * Mutable long, used as an out parameter.
 */
public class IntRef {
	public long value;
}
