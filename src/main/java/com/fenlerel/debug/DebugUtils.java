package com.fenlerel.debug;

public class DebugUtils {

	/**
	 * Reports a failed assertion with its stack trace and returns; callers go on after it.
	 */
	public static void Assert(boolean condition) {
		if (!condition)
			new AssertionError("Assertion failed").printStackTrace();
	}
}
