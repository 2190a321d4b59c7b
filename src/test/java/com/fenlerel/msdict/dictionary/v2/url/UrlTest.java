/*
 * Round-trips engine queries through QueryBuilder and QueryParser, rejects malformed queries, and
 * checks how UriParser splits the URIs exec receives.
 */
package com.fenlerel.msdict.dictionary.v2.url;

import static org.junit.Assert.*;

import org.junit.Test;

public class UrlTest {
	private static final String URL = "http://localhost:8765/sample";
	/**
	 * Contains "&", "=", a space and "ü", so the text must survive encoding to parse back
	 * unchanged.
	 */
	private static final String TEXT = "a&b=c ü";

	private static void assertQuery(String query, int type, int op, String text, int index) {
		QueryParser p = new QueryParser();
		assertTrue(query, p.Parse(query));
		assertEquals(type, p.articleType());
		assertEquals(op, p.operation());
		// Location method 1 means by text and 2 means by index.
		assertEquals(text != null ? 1 : 2, p.getLocationMethod());
		if (text != null)
			assertEquals(text, p.text());
		else
			assertEquals(index, p.index());
	}

	private static String build(int type, int op, String text, int index) {
		QueryBuilder b = new QueryBuilder();
		if (text != null)
			b.setText(text);
		else
			b.setIndex(index);
		b.setArticleType((byte) type);
		b.setOperation((byte) op);
		return b.toString();
	}

	@Test
	public void engineQueriesParseBack() {
		String find = build(0, 0, TEXT, 0);
		assertTrue(find.startsWith("locate&txt="));
		assertQuery(find, 0, 0, TEXT, 0);
		assertEquals("idx=5", build(0, 1, null, 5));
		String link = build(1, 1, TEXT, 0);
		assertTrue(link.startsWith("special&txt="));
		assertQuery(link, 1, 1, TEXT, 0);
		// Type 1 adds "special&" and operation 0 adds "locate&"; with both and empty text, the
		// parser still finds type 1, operation 0 and "".
		assertQuery("special&locate&txt=", 1, 0, "", 0);
		UriParser variant = new UriParser();
		variant.Parse("?idx=12");
		assertQuery(variant.getQuery(), 0, 1, null, 12);
	}

	@Test
	public void invalidQueriesFail() {
		// An unknown keyword and a non-numeric index both fail.
		assertFalse(new QueryParser().Parse("bogus&idx=1"));
		assertFalse(new QueryParser().Parse("idx=x"));
	}

	@Test
	public void urisSplitAsExecExpects() {
		UriParser u = new UriParser();
		u.Parse(URL);
		assertNull(u.getScheme());
		assertEquals(URL, u.getPath());
		assertNull(u.getQuery());
		u.Parse("msdict:" + URL + "?idx=5");
		assertEquals("msdict", u.getScheme());
		assertEquals(URL, u.getPath());
		u.Parse("?locate&txt=a");
		assertNull(u.getPath());
		assertEquals("locate&txt=a", u.getQuery());
		// The copy keeps the null scheme and the query, so only the new path, then "?" and the
		// query, are printed.
		UriBuilder rerun = new UriBuilder(u);
		rerun.setPath(URL);
		assertEquals(URL + "?locate&txt=a", rerun.toString());
	}
}
