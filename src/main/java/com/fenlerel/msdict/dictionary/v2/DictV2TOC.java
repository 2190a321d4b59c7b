package com.fenlerel.msdict.dictionary.v2;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.MSVDocumentNode;

/**
 * The special topics TOC: links whose locator is the topic's id and whose href is
 * "record,offset" of the topic's article.
 */
public class DictV2TOC {

	private final MSVDocumentNode m_toc;

	public DictV2TOC(MSVDocumentNode toc) {
		m_toc = toc;
	}

	private MSVDocumentNode Link(String id) {
		for (MSVDocumentNode i = m_toc; i != null; i = i.NextInFlow())
			if (i.Type() == 7 && id.equals(i.Attribute(2)))
				return i;
		return null;
	}

	public boolean GetArticleDataById(String id, IntRef pRecord, IntRef pOffset) {
		MSVDocumentNode link = Link(id);
		if (link == null)
			return false;
		String[] href = link.Attribute(1).split(",");
		pRecord.value = Integer.parseInt(href[0]);
		pOffset.value = Integer.parseInt(href[1]);
		return true;
	}

	/**
	 * The topic's title, the text of its link.
	 */
	public String TextById(String id) {
		MSVDocumentNode link = Link(id);
		return link == null ? null : link.FirstChild().Text();
	}
}
