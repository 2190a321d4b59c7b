package com.fenlerel.msdict.dictionary.v2;

import java.io.IOException;

/**
 * Records of one dictionary. Record 0 is the header. Cache() starts fetching a record and reports
 * its end through DictionaryDbCallback.cachingCompleted.
 */
public interface IDictionaryDb {
	boolean IsCached(int record);

	boolean IsCaching();

	void Cache(int record);

	int RecordLength(int record);

	/**
	 * Reads at most buf.length bytes of the record from offset on and returns their count.
	 */
	int Read(int record, int offset, byte[] buf) throws IOException;

	void close() throws IOException;

	boolean IsWholeDbCached();
}
