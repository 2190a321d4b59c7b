/*
 * Gives the talking dictionary one shared cache that puts each audio file in the audio folder
 * under the engine's storage path. GetFactory keeps the first engine passed to it until
 * ReleaseFactory; calls in between return the same factory and ignore their engine.
 */
package com.fenlerel.tdict.local;

import com.fenlerel.msdict.viewer.engine.MSDictEngine;
import com.fenlerel.tdict.base.TDictCacheFactory;

import java.io.File;

/**
 * Keeps the audio files in the audio folder under the engine's storage path.
 */
public class CacheFactoryAndroid implements TDictCacheFactory {

	private static CacheFactoryAndroid s_factory = null;
	private final MSDictEngine m_engine;

	private CacheFactoryAndroid(MSDictEngine engine) {
		m_engine = engine;
	}

	public static synchronized TDictCacheFactory GetFactory(MSDictEngine engine) {
		if (s_factory == null)
			s_factory = new CacheFactoryAndroid(engine);
		return s_factory;
	}

	public static synchronized void ReleaseFactory() {
		s_factory = null;
	}

	public File getFile(String name) {
		return new File(new File(m_engine.getStoragePathForAudio(), "audio"), name);
	}
}
