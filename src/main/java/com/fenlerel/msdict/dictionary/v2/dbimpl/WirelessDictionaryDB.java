/*
 * Serves dictionary records from files in a local cache and fills that cache over HTTP. IsCached
 * and Read work only on files already on disk. Cache starts a thread that, once per instance,
 * first downloads the index and compares it with the cached copy, then downloads one record,
 * stores it, clears the caching flag and reports through the callback on that thread. The index
 * supplies the record lengths used by RecordLength, Read and IsWholeDbCached, so until an index is
 * loaded from the cache or fetched, no record counts as cached.
 */
package com.fenlerel.msdict.dictionary.v2.dbimpl;

import com.fenlerel.msdict.dictionary.v2.DictionaryChangedException;
import com.fenlerel.msdict.dictionary.v2.IDictionaryDb;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.DataInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.URL;
import java.util.Arrays;

/**
 * Records fetched one at a time from the dictionary server into a FileSystemCache. GET url gives
 * the index (int record count, then one int length per record), GET url/n record n.
 */
public class WirelessDictionaryDB implements IDictionaryDb {

	private final String m_url;
	private final FileSystemCache m_cache;
	private final DictionaryDbCallback m_callback;
	/**
	 * Volatile because the fetch thread writes these fields and caller threads read them.
	 */
	private volatile byte[] m_index;
	private volatile int[] m_lengths;
	// the index is fetched again by the first Cache, to see whether the dictionary has changed
	private volatile boolean m_indexChecked = false;
	private volatile boolean m_caching = false;
	// 0 ask for download, 1 no download, 2 downloading all records
	private int m_downloadingMode = 0;

	public WirelessDictionaryDB(String url, FileSystemCache cache, DictionaryDbCallback callback)
			throws IOException {
		m_url = url;
		m_cache = cache;
		m_callback = callback;
		// With no cached index, m_lengths stays null and IsCached reports false for every record.
		setIndex(cache.load("index"));
	}

	private void setIndex(byte[] index) throws IOException {
		if (index == null)
			return;
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(index));
		// The first int is the record count. An index holding fewer length ints than that count
		// throws EOFException.
		int[] lengths = new int[is.readInt()];
		for (int i = 0; i < lengths.length; ++i)
			lengths[i] = is.readInt();
		m_lengths = lengths;
		m_index = index;
	}

	private static byte[] fetch(String url) throws IOException {
		InputStream is = new URL(url).openStream();
		try {
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[4096];
			for (int n; (n = is.read(buf)) > 0;)
				os.write(buf, 0, n);
			return os.toByteArray();
		} finally {
			is.close();
		}
	}

	private void fetchIndex() throws IOException, DictionaryChangedException {
		byte[] index = fetch(m_url);
		// On a first run there is no cached index to compare, so any fetched index is accepted.
		// Later, an index that differs means the server copy has changed.
		if (m_index != null && !Arrays.equals(index, m_index))
			throw new DictionaryChangedException(m_cache.getProductDir());
		// The index is stored and parsed only after the comparison, so a changed index never
		// overwrites the old one.
		m_cache.store("index", index);
		setIndex(index);
		m_indexChecked = true;
	}

	public boolean IsCached(int record) {
		return m_lengths != null && m_cache.file(String.valueOf(record)).exists();
	}

	public boolean IsCaching() {
		return m_caching;
	}

	/**
	 * Fetches the record on a background thread, then calls cachingCompleted there.
	 */
	public void Cache(final int record) {
		m_caching = true;
		new Thread() {
			public void run() {
				Throwable error = null;
				try {
					if (!m_indexChecked)
						fetchIndex();
					// Record n is fetched from url/n and stored under the file name n, the name
					// that IsCached and Read look for.
					m_cache.store(String.valueOf(record), fetch(m_url + "/" + record));
				} catch (Throwable e) {
					// Every failure, including DictionaryChangedException, goes to the callback
					// instead of being thrown on this thread.
					error = e;
				}
				// The flag is cleared before the callback, so code run by the callback sees
				// IsCaching false and can start the next fetch.
				m_caching = false;
				m_callback.cachingCompleted(WirelessDictionaryDB.this, error);
			}
		}.start();
	}

	public int RecordLength(int record) {
		return m_lengths[record];
	}

	public int Read(int record, int offset, byte[] buf) throws IOException {
		RandomAccessFile f = new RandomAccessFile(m_cache.file(String.valueOf(record)), "r");
		try {
			f.seek(offset);
			// The read is capped at the record length from the index. For offset 100 of a 150-byte
			// record and a 4096-byte buffer, at most 50 bytes are read. End of file gives 0, not
			// -1.
			int read = f.read(buf, 0, Math.min(buf.length, RecordLength(record) - offset));
			return read < 0 ? 0 : read;
		} finally {
			f.close();
		}
	}

	public void close() {
	}

	public boolean IsWholeDbCached() {
		// Checks one file per record on every call.
		return m_lengths != null && getChachedRecordsCount() == m_lengths.length;
	}

	/**
	 * Fetches the index when none is cached.
	 */
	public int RecordCount() throws IOException, DictionaryChangedException {
		if (m_lengths == null)
			fetchIndex();
		return m_lengths.length;
	}

	public int getChachedRecordsCount() {
		int count = 0;
		for (int i = 0; m_lengths != null && i < m_lengths.length; ++i)
			if (IsCached(i))
				++count;
		return count;
	}

	public int getDownloadingMode() {
		return m_downloadingMode;
	}

	public void setDownloadingMode(int mode) {
		m_downloadingMode = mode;
	}
}
