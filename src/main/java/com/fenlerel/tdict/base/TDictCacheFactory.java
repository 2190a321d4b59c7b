package com.fenlerel.tdict.base;

import java.io.File;

/**
 * Where the audio files are kept.
 */
public interface TDictCacheFactory {
	File getFile(String name);
}
