/*
 * Opens addresses with java.net.URL.openStream through one shared instance. GetFactory creates it
 * on first use and ReleaseFactory drops it, so the next GetFactory makes a new one.
 */
package com.fenlerel.tdict.local;

import com.fenlerel.tdict.base.TDictServerConnectionFactory;

import java.io.IOException;
import java.io.InputStream;
import java.net.URL;

public class ServerConnectionFactoryAndroid implements TDictServerConnectionFactory {

	private static ServerConnectionFactoryAndroid s_factory = null;

	public static synchronized TDictServerConnectionFactory GetFactory() {
		if (s_factory == null)
			s_factory = new ServerConnectionFactoryAndroid();
		return s_factory;
	}

	public static synchronized void ReleaseFactory() {
		s_factory = null;
	}

	public InputStream open(String address) throws IOException {
		return new URL(address).openStream();
	}
}
