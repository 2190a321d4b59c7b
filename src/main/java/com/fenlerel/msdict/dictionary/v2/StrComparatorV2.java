package com.fenlerel.msdict.dictionary.v2;

/**
 * The collation of list keys: the record holds the sort weight of each byte value.
 */
public class StrComparatorV2 {

	private final byte[] m_weights;

	public StrComparatorV2(byte[] record) {
		m_weights = record;
	}

	/**
	 * Compares the first n bytes at most, weight by weight; on a tie the shorter key is first.
	 */
	public int Compare(byte[] a, byte[] b, int n) {
		int len = Math.min(n, Math.min(a.length, b.length));
		for (int i = 0; i < len; ++i) {
			int d = (m_weights[a[i] & 0xff] & 0xff) - (m_weights[b[i] & 0xff] & 0xff);
			if (d != 0)
				return d;
		}
		return Math.min(n, a.length) - Math.min(n, b.length);
	}
}
