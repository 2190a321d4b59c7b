package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;

public interface DictionaryDbCallback {
	/**
	 * A fetch started by IDictionaryDb.Cache has ended; error is null on success.
	 */
	void cachingCompleted(IDictionaryDb db, Throwable error);
}
