package com.fenlerel.msdict.MSVDocumentFactory;

import com.fenlerel.asnView.BERParser;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.asnView.MSVStyle;
import com.fenlerel.asnView.MSVStyleSheet;

/**
 * Builds a document from BER events: an element 0xA0|type is a node of that type, OCTET STRING a
 * text child, [APPLICATION n] attribute n. An ended element gets the style "name.class", else
 * "name", with the name from its type.
 */
public class MsvDocumentFactory implements BERParser.DataHandler {

	private static final String[] NAMES = { "body", null, "div", null, null, null, null, "a", "ul",
			"li", null, null, null, "img" };

	private final MSVStyleSheet m_sheet;
	private final IMSVCharsetConverter m_converter;
	private MSVDocumentNode m_root, m_current;

	public MsvDocumentFactory(MSVStyleSheet sheet, IMSVCharsetConverter converter) {
		m_sheet = sheet;
		m_converter = converter;
	}

	public MSVDocumentNode Document() {
		return m_root;
	}

	public void startElement(int tag) {
		int type = tag & 0x1F;
		m_current = m_current == null ? (m_root = MSVDocumentNode.Create(type))
				: m_current.AppendChild(type);
	}

	public void data(int tag, byte[] buf, int off, int len) {
		String s = m_converter.convert(buf, off, len);
		if (tag == 0x04)
			m_current.AppendChild(1).SetText(s);
		else if ((tag & 0xE0) == 0x40)
			m_current.SetAttribute(tag & 0x1F, s);
	}

	public void endElement() {
		int type = m_current.Type();
		String name = type < NAMES.length ? NAMES[type] : null;
		if (name != null) {
			String c = m_current.Attribute(3);
			MSVStyle style = c == null ? null : m_sheet.Style(name + "." + c);
			m_current.SetStyle(style != null ? style : m_sheet.Style(name));
		}
		m_current = m_current.Parent();
	}
}
