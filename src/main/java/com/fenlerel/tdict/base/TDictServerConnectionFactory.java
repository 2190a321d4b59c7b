/*
 * Turns an address into a stream of its content, or throws IOException.
 */
package com.fenlerel.tdict.base;

import java.io.IOException;
import java.io.InputStream;

/**
 * Opens a server address.
 */
public interface TDictServerConnectionFactory {
	InputStream open(String address) throws IOException;
}
