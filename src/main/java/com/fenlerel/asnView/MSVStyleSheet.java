/*
 * Maps style names to styles. Inserting a name again replaces its style, and a name never inserted
 * gives null.
 */
package com.fenlerel.asnView;

import java.util.HashMap;

public class MSVStyleSheet {

	private final HashMap<String, MSVStyle> m_styles = new HashMap<String, MSVStyle>();

	public void InsertStyle(String name, MSVStyle style) {
		m_styles.put(name, style);
	}

	/** null when absent */
	public MSVStyle Style(String name) {
		return m_styles.get(name);
	}
}
