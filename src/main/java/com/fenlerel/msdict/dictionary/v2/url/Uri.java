package com.fenlerel.msdict.dictionary.v2.url;

/**
 * A URI of the form [scheme:]path[?query]; absent parts are null.
 */
public abstract class Uri {
	protected String _scheme;
	protected String _path;
	protected String _query;

	public String getScheme() {
		return _scheme;
	}

	public String getPath() {
		return _path;
	}

	public String getQuery() {
		return _query;
	}

	@Override
	public String toString() {
		return (_scheme == null ? "" : _scheme + ":") + (_path == null ? "" : _path)
				+ (_query == null ? "" : "?" + _query);
	}
}
