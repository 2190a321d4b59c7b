package com.fenlerel.asnView;

import java.util.HashMap;

/**
 * A node of a document tree. Types: 0 body, 1 text, 2 block, 7 link, 8 list, 9 list item,
 * 13 image. Attributes: 1 href, 2 locator, 3 class, 4 source.
 */
public class MSVDocumentNode {

	private final int m_type;
	private MSVDocumentNode m_parent, m_first, m_last, m_prev, m_next;
	private MSVStyle m_style;
	private String m_text;
	private final HashMap<Integer, String> m_attributes = new HashMap<Integer, String>();

	private MSVDocumentNode(int type) {
		m_type = type;
	}

	public static MSVDocumentNode Create(int type) {
		return new MSVDocumentNode(type);
	}

	/** Returns the new last child. */
	public MSVDocumentNode AppendChild(int type) {
		return AppendChild(new MSVDocumentNode(type));
	}

	/** Appends child (with its subtree) as the last child; null is ignored. */
	public MSVDocumentNode AppendChild(MSVDocumentNode child) {
		if (child != null) {
			child.m_parent = this;
			child.m_prev = m_last;
			if (m_last != null)
				m_last.m_next = child;
			else
				m_first = child;
			m_last = child;
		}
		return child;
	}

	public void SetStyle(MSVStyle style) {
		m_style = style;
	}

	public MSVStyle Style() {
		return m_style;
	}

	public void SetAttribute(int attr, String value) {
		m_attributes.put(attr, value);
	}

	/** null when unset */
	public String Attribute(int attr) {
		return m_attributes.get(attr);
	}

	public void SetText(String text) {
		m_text = text;
	}

	public String Text() {
		return m_text;
	}

	public int Type() {
		return m_type;
	}

	public MSVDocumentNode Parent() {
		return m_parent;
	}

	public MSVDocumentNode FirstChild() {
		return m_first;
	}

	public MSVDocumentNode LastChild() {
		return m_last;
	}

	/** The next node in document order (pre-order), or null. */
	public MSVDocumentNode NextInFlow() {
		if (m_first != null)
			return m_first;
		MSVDocumentNode n = this;
		while (n != null && n.m_next == null)
			n = n.m_parent;
		return n == null ? null : n.m_next;
	}

	/** The previous node in document order (pre-order), or null. */
	public MSVDocumentNode PrevInFlow() {
		if (m_prev == null)
			return m_parent;
		MSVDocumentNode n = m_prev;
		while (n.m_last != null)
			n = n.m_last;
		return n;
	}

	/** Unlinks this node and its subtree from its parent. */
	public void FreeMSVDocumentNode() {
		if (m_prev != null)
			m_prev.m_next = m_next;
		else if (m_parent != null)
			m_parent.m_first = m_next;
		if (m_next != null)
			m_next.m_prev = m_prev;
		else if (m_parent != null)
			m_parent.m_last = m_prev;
		m_parent = m_prev = m_next = null;
	}
}
