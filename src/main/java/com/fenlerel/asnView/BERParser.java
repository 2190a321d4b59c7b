package com.fenlerel.asnView;

import java.util.Arrays;

import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

/**
 * Streaming parser of one BER element with definite lengths and single-byte tags.
 */
public class BERParser {

	/** Receives the elements in document order; tag is the element's tag byte. */
	public interface DataHandler {
		void startElement(int tag);

		void data(int tag, byte[] buf, int off, int len);

		void endElement();
	}

	private DataHandler m_handler;
	private byte[] m_data = new byte[0];
	// first content byte of the element whose header Length read last
	private int m_pos;

	public void SetDataHandler(DataHandler handler) {
		m_handler = handler;
	}

	/**
	 * Adds chunk to the bytes kept from earlier calls. Returns true while the top element is
	 * incomplete, false once it was handed to the handler; bytes after it are ignored.
	 */
	public boolean Parse(byte[] chunk) throws DictionaryCorruptedException {
		if (chunk == null)
			return true;
		int n = m_data.length;
		m_data = Arrays.copyOf(m_data, n + chunk.length);
		System.arraycopy(chunk, 0, m_data, n, chunk.length);
		int len = Length(0, m_data.length);
		if (len < 0 || m_pos + len > m_data.length)
			return true;
		Walk(0, m_pos + len);
		return false;
	}

	/** Reads the header at p: returns the content length, or -1 when the header passes end. */
	private int Length(int p, int end) throws DictionaryCorruptedException {
		if (p + 2 > end)
			return -1;
		int len = m_data[p + 1] & 0xFF;
		p += 2;
		if (len > 0x7F) {
			int n = len - 0x80;
			if (n == 0 || n > 3)
				throw new DictionaryCorruptedException();
			if (p + n > end)
				return -1;
			for (len = 0; n > 0; n--)
				len = len << 8 | m_data[p++] & 0xFF;
		}
		m_pos = p;
		return len;
	}

	private void Walk(int p, int end) throws DictionaryCorruptedException {
		while (p < end) {
			int tag = m_data[p] & 0xFF;
			int len = Length(p, end);
			p = m_pos;
			if (len < 0 || p + len > end)
				throw new DictionaryCorruptedException();
			if ((tag & 0x20) != 0) {
				m_handler.startElement(tag);
				Walk(p, p + len);
				m_handler.endElement();
			} else
				m_handler.data(tag, m_data, p, len);
			p += len;
		}
	}
}
