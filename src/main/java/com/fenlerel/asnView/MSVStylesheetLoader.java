package com.fenlerel.asnView;

import java.nio.charset.StandardCharsets;

/**
 * Fills a stylesheet from the stylesheet record: SEQUENCE of SEQUENCE { OCTET STRING name,
 * [n] INTEGER ... }, n the field index from textColor 0 to bottomPadding 12 (unsigned, big-endian).
 */
public class MSVStylesheetLoader implements BERParser.DataHandler {

	private static final int[] MASKS = { 512, 8192, 16, 64, 4, 2, 2, 2, 2, 16384, 16384, 16384,
			16384 };

	private final MSVStyleSheet m_sheet;
	private MSVStyle m_style;
	private String m_name;

	public MSVStylesheetLoader(MSVStyleSheet sheet) {
		m_sheet = sheet;
	}

	public void startElement(int tag) {
		m_style = new MSVStyle();
	}

	public void data(int tag, byte[] buf, int off, int len) {
		if (tag == 0x04) {
			m_name = new String(buf, off, len, StandardCharsets.ISO_8859_1);
			return;
		}
		int v = 0;
		for (int i = 0; i < len; i++)
			v = v << 8 | buf[off + i] & 0xFF;
		MSVStyle s = m_style;
		int n = tag & 0x1F;
		switch (n) {
		case 0: s.textColor = v & 0xFFFFFFFFL; break;
		case 1: s.textDecoration = v; break;
		case 2: s.fontSize = v; break;
		case 3: s.fontStyle = v; break;
		case 4: s.alignment = v; break;
		case 5: s.leftMargin = v; break;
		case 6: s.topMargin = v; break;
		case 7: s.rightMargin = v; break;
		case 8: s.bottomMargin = v; break;
		case 9: s.leftPadding = v; break;
		case 10: s.topPadding = v; break;
		case 11: s.rightPadding = v; break;
		case 12: s.bottomPadding = v; break;
		default: return;
		}
		s.mask |= MASKS[n];
	}

	/** An inner SEQUENCE with a name goes into the sheet; the outer one has none left. */
	public void endElement() {
		if (m_name != null)
			m_sheet.InsertStyle(m_name, m_style);
		m_name = null;
	}
}
