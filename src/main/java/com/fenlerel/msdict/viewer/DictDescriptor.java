/*
 * Holds the fixed facts of one dictionary: its name, language, product and site numbers, url and
 * audio server. Every field is final and is set only by the constructor.
 */
package com.fenlerel.msdict.viewer;

/**
 * A dictionary listed in res/xml/dictionary.xml. Its url is its id.
 */
public class DictDescriptor {

	private final String m_name, m_language, m_url, m_audioServerURI;
	private final int m_productId, m_siteId;

	public DictDescriptor(String name, String language, int productId, int siteId, String url,
			String audioServerURI) {
		m_name = name;
		m_language = language;
		m_productId = productId;
		m_siteId = siteId;
		m_url = url;
		m_audioServerURI = audioServerURI;
	}

	/**
	 * The url doubles as the id, so two descriptors with the same url have the same id.
	 */
	public String getId() {
		return m_url;
	}

	public String getName() {
		return m_name;
	}

	public String getUrl() {
		return m_url;
	}

	public String getLanguage() {
		return m_language;
	}

	public int getProductId() {
		return m_productId;
	}

	public int getSiteId() {
		return m_siteId;
	}

	public String getAudioServerURI() {
		return m_audioServerURI;
	}
}
