package com.fenlerel.msdict.viewer;

import android.content.SearchRecentSuggestionsProvider;

/**
 * Recent search queries. The authority is the class name of the subclass that the manifest
 * registers.
 */
public class SearchSugguestionsProvider extends SearchRecentSuggestionsProvider {
	public static final int MODE = DATABASE_MODE_QUERIES;

	public SearchSugguestionsProvider() {
		setupSuggestions(getClass().getName(), MODE);
	}
}
