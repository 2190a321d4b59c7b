package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

import java.io.IOException;

/**
 * Reads len bytes that start at the beginning of record and run on into the following records.
 */
public class RawDataReaderImpl implements DictionaryV2.IRawDataReader {

	private final IDictionaryDb m_pDB;
	private int m_record;
	private int m_offset = 0;
	private int m_left;

	public RawDataReaderImpl(IDictionaryDb pDB, int record, int len) {
		m_pDB = pDB;
		m_record = record;
		m_left = len;
	}

	/**
	 * Reads at most max bytes into buf and returns their count, 0 at the end. A record that is not
	 * cached starts caching and throws DictionaryInProgressException.
	 */
	public int Read(byte[] buf, int max) throws IOException, DictionaryChangedException,
			DictionaryInProgressException, DictionaryCorruptedException {
		if (m_left == 0)
			return 0;
		if (!m_pDB.IsCached(m_record)) {
			if (!m_pDB.IsCaching())
				m_pDB.Cache(m_record);
			throw new DictionaryInProgressException();
		}
		byte[] tmp = new byte[Math.min(max, m_left)];
		int read = m_pDB.Read(m_record, m_offset, tmp);
		System.arraycopy(tmp, 0, buf, 0, read);
		m_offset += read;
		m_left -= read;
		if (m_offset >= m_pDB.RecordLength(m_record)) {
			++m_record;
			m_offset = 0;
		}
		return read;
	}

	public void Release() {
	}
}
