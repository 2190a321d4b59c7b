package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;

import java.io.ByteArrayInputStream;
import java.io.DataInputStream;
import java.io.IOException;

/**
 * Record 0 of a version 2 dictionary.
 */
public class DictV2Header {

	/**
	 * One record of a list and the number of phrases it holds.
	 */
	public static class ListRecord {
		public int nRecord;
		public int nPhraseCount;
	}

	private short m_major, m_minor, m_productId, m_siteId, m_bundleId;
	private boolean m_specialized;
	private String m_shortName, m_publisher, m_language, m_charset;
	private int m_strcmpRecord, m_variantStrcmpRecord, m_stylesheetRecord, m_tocRecord, m_tocOffset;
	private ListRecord[] m_list, m_variantList, m_imageList;
	private byte[] m_title, m_copyright;

	public DictV2Header(byte[] record0) throws IOException {
		DataInputStream is = new DataInputStream(new ByteArrayInputStream(record0));
		m_major = is.readShort();
		m_minor = is.readShort();
		m_productId = is.readShort();
		m_siteId = is.readShort();
		m_bundleId = is.readShort();
		m_specialized = is.readBoolean();
		m_shortName = is.readUTF();
		m_publisher = is.readUTF();
		m_language = is.readUTF();
		m_charset = is.readUTF();
		// Read as unsigned, so record numbers up to 65535 come out positive.
		m_strcmpRecord = is.readUnsignedShort();
		m_variantStrcmpRecord = is.readUnsignedShort();
		m_stylesheetRecord = is.readUnsignedShort();
		m_tocRecord = is.readUnsignedShort();
		m_tocOffset = is.readUnsignedShort();
		m_list = readList(is);
		m_variantList = readList(is);
		m_imageList = readList(is);
		m_title = new byte[is.readUnsignedShort()];
		is.readFully(m_title);
		m_copyright = new byte[is.readUnsignedShort()];
		is.readFully(m_copyright);
	}

	private static ListRecord[] readList(DataInputStream is) throws IOException {
		// A list count of zero gives an empty array, not null.
		ListRecord[] list = new ListRecord[is.readUnsignedShort()];
		for (int i = 0; i < list.length; ++i) {
			list[i] = new ListRecord();
			list[i].nRecord = is.readUnsignedShort();
			list[i].nPhraseCount = is.readUnsignedShort();
		}
		return list;
	}

	public short BundleId() {
		return m_bundleId;
	}

	public short ProductId() {
		return m_productId;
	}

	public short SiteId() {
		return m_siteId;
	}

	/**
	 * null when the header names no charset.
	 */
	public String Charset() {
		return m_charset.length() == 0 ? null : m_charset;
	}

	public ListRecord[] ListRecords() {
		return m_list;
	}

	/**
	 * null when the dictionary has no variant list.
	 */
	public ListRecord[] VariantListRecords() {
		// Unlike ListRecords, which returns an empty array as it is, an empty variant list is
		// turned into null here.
		return m_variantList.length == 0 ? null : m_variantList;
	}

	public ListRecord[] ImageListRecord() {
		return m_imageList;
	}

	public int StrcmpRecord() {
		return m_strcmpRecord;
	}

	public int VariantStrcmpRecord() {
		return m_variantStrcmpRecord;
	}

	public int StylesheetRecord() {
		return m_stylesheetRecord;
	}

	public boolean IsSpecialized() {
		return m_specialized;
	}

	public String Language() {
		return m_language;
	}

	public String ShortName() {
		return m_shortName;
	}

	public String Publisher() {
		return m_publisher;
	}

	public byte[] Title() {
		return m_title;
	}

	public byte[] Copyright() {
		return m_copyright;
	}

	/**
	 * Record and offset of the special topics TOC article; false when there is none.
	 */
	public boolean SpecialTopicsTOC(IntRef pRecord, IntRef pOffset) {
		// Both out values are set even when the result is false, so the caller then gets record 0
		// and whatever offset was stored.
		pRecord.value = m_tocRecord;
		pOffset.value = m_tocOffset;
		return m_tocRecord != 0;
	}

	public int Version(IntRef pMinor) {
		// pMinor may be null when only the major number is wanted.
		if (pMinor != null)
			pMinor.value = m_minor;
		return m_major;
	}
}
