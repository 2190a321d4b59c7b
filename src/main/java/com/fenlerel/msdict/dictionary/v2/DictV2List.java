package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.DictionaryException;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * A sorted list spread over records. An entry is: byte length + display text, byte length + search
 * key, int v1, int v2. The last record read is kept parsed.
 */
public class DictV2List {

	private IDictionaryDb m_pDB;
	private StrComparatorV2 m_pComparator;
	private DictV2Header.ListRecord[] m_list;

	private int m_record = -1;
	private byte[][] m_texts, m_keys;
	private int[] m_v1, m_v2;

	public void AttachDB(IDictionaryDb pDB) {
		m_pDB = pDB;
		m_record = -1;
	}

	public void AttachList(StrComparatorV2 comparator, DictV2Header.ListRecord[] list) {
		m_pComparator = comparator;
		m_list = list;
	}

	public static int ListSize(DictV2Header.ListRecord[] list) {
		int size = 0;
		for (int i = 0; list != null && i < list.length; ++i)
			size += list[i].nPhraseCount;
		return size;
	}

	/**
	 * index: the first entry not below key (may be the list size); count: the entries from there
	 * that match, equal when whole, else starting with key.
	 */
	public void FindPhrase(byte[] key, boolean whole, IntRef pIndex, IntRef pCount)
			throws DictionaryException, IOException {
		int size = ListSize(m_list);
		int i = LowerBound(key, size);
		pIndex.value = i;
		while (i < size && Matches(key, whole, i))
			++i;
		pCount.value = i - pIndex.value;
	}

	/**
	 * Returns whether the entry at index matches (see the other FindPhrase).
	 */
	public boolean FindPhrase(byte[] key, boolean whole, IntRef pIndex)
			throws DictionaryException, IOException {
		int size = ListSize(m_list);
		int i = LowerBound(key, size);
		pIndex.value = i;
		return i < size && Matches(key, whole, i);
	}

	private int LowerBound(byte[] key, int size) throws DictionaryException, IOException {
		int lo = 0, hi = size;
		while (lo < hi) {
			int mid = (lo + hi) >>> 1;
			if (m_pComparator.Compare(Entry(mid), key, Integer.MAX_VALUE) < 0)
				lo = mid + 1;
			else
				hi = mid;
		}
		return lo;
	}

	private boolean Matches(byte[] key, boolean whole, int i) throws DictionaryException,
			IOException {
		byte[] entry = Entry(i);
		if (whole)
			return m_pComparator.Compare(entry, key, Integer.MAX_VALUE) == 0;
		return entry.length >= key.length && m_pComparator.Compare(entry, key, key.length) == 0;
	}

	private byte[] Entry(int i) throws DictionaryException, IOException {
		byte[][] key = new byte[1][];
		GetPhraseInfo(i, null, null, null, key);
		return key[0];
	}

	/**
	 * Gives the two values of entry i, and in pText[0] and pKey[0] its text and key; any may be
	 * null.
	 */
	public void GetPhraseInfo(int i, IntRef pV1, IntRef pV2, byte[][] pText, byte[][] pKey)
			throws DictionaryInProgressException, DictionaryChangedException,
			DictionaryCorruptedException, IOException {
		int r = 0;
		while (i >= m_list[r].nPhraseCount)
			i -= m_list[r++].nPhraseCount;
		LoadRecord(m_list[r]);
		if (pV1 != null)
			pV1.value = m_v1[i];
		if (pV2 != null)
			pV2.value = m_v2[i];
		if (pText != null)
			pText[0] = m_texts[i];
		if (pKey != null)
			pKey[0] = m_keys[i];
	}

	private void LoadRecord(DictV2Header.ListRecord list) throws DictionaryInProgressException,
			IOException {
		if (m_record == list.nRecord)
			return;
		if (!m_pDB.IsCached(list.nRecord)) {
			if (!m_pDB.IsCaching())
				m_pDB.Cache(list.nRecord);
			throw new DictionaryInProgressException();
		}
		byte[] buf = new byte[m_pDB.RecordLength(list.nRecord)];
		m_pDB.Read(list.nRecord, 0, buf);
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(buf));
		int n = list.nPhraseCount;
		m_texts = new byte[n][];
		m_keys = new byte[n][];
		m_v1 = new int[n];
		m_v2 = new int[n];
		for (int i = 0; i < n; ++i) {
			m_texts[i] = new byte[is.readUnsignedByte()];
			is.readFully(m_texts[i]);
			m_keys[i] = new byte[is.readUnsignedByte()];
			is.readFully(m_keys[i]);
			m_v1[i] = is.readInt();
			m_v2[i] = is.readInt();
		}
		m_record = list.nRecord;
	}

	public String GetPhraseText(int i, String charset) throws DictionaryInProgressException,
			DictionaryChangedException, DictionaryCorruptedException, IOException {
		byte[][] text = new byte[1][];
		GetPhraseInfo(i, null, null, text, null);
		return new String(text[0], charset);
	}

	public String GetPhraseSearchKey(int i, String charset) throws DictionaryInProgressException,
			DictionaryChangedException, DictionaryCorruptedException, IOException {
		byte[][] key = new byte[1][];
		GetPhraseInfo(i, null, null, null, key);
		return new String(key[0], charset);
	}
}
