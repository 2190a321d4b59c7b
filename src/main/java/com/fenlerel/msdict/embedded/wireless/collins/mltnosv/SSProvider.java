/*
 * Declares a subclass of SearchSugguestionsProvider that inherits all of its behaviour and adds or
 * overrides nothing.
 */
package com.fenlerel.msdict.embedded.wireless.collins.mltnosv;

import com.fenlerel.msdict.viewer.SearchSugguestionsProvider;

public class SSProvider extends SearchSugguestionsProvider {

}
