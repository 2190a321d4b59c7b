package com.fenlerel.msdict.dictionary.v2.url;

/**
 * Only "msdict" is taken as a scheme, so a dictionary's http url is all path.
 */
public class UriParser extends Uri {
	public void Parse(String uri) {
		_scheme = null;
		if (uri.regionMatches(true, 0, "msdict:", 0, 7)) {
			_scheme = uri.substring(0, 6);
			uri = uri.substring(7);
		}
		int q = uri.indexOf('?');
		_query = q < 0 ? null : uri.substring(q + 1);
		if (q >= 0)
			uri = uri.substring(0, q);
		_path = uri.length() == 0 ? null : uri;
	}
}
