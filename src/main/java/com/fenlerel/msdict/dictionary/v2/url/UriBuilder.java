/*
 * A Uri whose path and query can be changed, starting empty or as a copy of another Uri's scheme,
 * path and query.
 */
package com.fenlerel.msdict.dictionary.v2.url;

public class UriBuilder extends Uri {
	public UriBuilder() {
	}

	public UriBuilder(Uri uri) {
		_scheme = uri.getScheme();
		_path = uri.getPath();
		_query = uri.getQuery();
	}

	public void setPath(String path) {
		_path = path;
	}

	public void setQuery(String query) {
		_query = query;
	}
}
