/*
 * Checks under Robolectric that a query saved through SearchRecentSuggestions, with the SSProvider
 * class name as its authority, comes back from that provider's suggestion URI for a matching
 * prefix.
 */
package com.fenlerel.msdict.embedded.wireless.collins.mltnosv;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.SearchManager;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.provider.SearchRecentSuggestions;

import com.fenlerel.msdict.viewer.SearchSugguestionsProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class SSProviderTest {

	@Test
	public void offersSavedQuery() {
		Context context = RuntimeEnvironment.getApplication();
		// The same string serves as the authority for saving and for the query URI, so both reach
		// one provider.
		String authority = SSProvider.class.getName();
		new SearchRecentSuggestions(context, authority, SearchSugguestionsProvider.MODE)
				.saveRecentQuery("apple", null);

		// The typed prefix is the first selection argument; "ap" must match the saved "apple".
		Cursor c = context.getContentResolver().query(
				Uri.parse("content://" + authority + "/" + SearchManager.SUGGEST_URI_PATH_QUERY),
				null, null, new String[] { "ap" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("apple", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
	}
}
