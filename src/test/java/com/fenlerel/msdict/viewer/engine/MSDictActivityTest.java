/*
 * Drives MSDictActivity under Robolectric against a local HTTP server that DictServer builds from
 * the sample folders. The tests check the dictionary list, phrase lookups, articles, audio,
 * downloads, cache settings and the about page. Recorder subclasses the activity and logs each
 * engine callback as a short string. The tests wait on that log, or on engine state, through
 * idleUntil, which alternates main-looper idling with real sleeps so that background network work
 * can finish. The server is started once per class on port 8765. Tests that stop or replace it
 * start the standard one again in a finally block, so later tests still find it.
 */
package com.fenlerel.msdict.viewer.engine;

import static com.fenlerel.msdict.dictionary.v2.DictionaryV2Test.changedSample;
import static com.fenlerel.msdict.dictionary.v2.DictionaryV2Test.text;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.SearchManager;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Looper;
import android.view.MenuItem;

import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.fenlerel.msdict.embedded.wireless.collins.mltnosv.R;
import com.fenlerel.msdict.embedded.wireless.collins.mltnosv.SSProvider;
import com.fenlerel.msdict.viewer.DictDescriptor;
import com.fenlerel.msdict.viewer.MSDictActivity;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.InputStream;
import java.time.Duration;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.fakes.RoboMenu;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowToast;
import org.robolectric.shadows.util.DataSource;

import stubs.DictServer;

@RunWith(RobolectricTestRunner.class)
public class MSDictActivityTest {

	/** The app's start, with its callbacks recorded. */
	public static class Recorder extends MSDictActivity {
		/**
		 * Entries are appended in callback order, such as "doc <title> <url>" or "progress
		 * <current>/<total>", so tests can check both presence and relative order with indexOf.
		 */
		final List<String> log = new ArrayList<String>();
		/**
		 * The last document passed to loadDocument, which tests read through text().
		 */
		MSVDocumentNode doc;
		/**
		 * Bytes of the last loaded image, kept so a test can compare them with the source file.
		 */
		byte[] image;

		/**
		 * Gives tests the engine the activity created, read from its _engine field.
		 */
		MSDictEngine engine() {
			return _engine;
		}

		/**
		 * Each override records its entry before delegating to super, so the entry comes ahead of
		 * any callback that super makes synchronously.
		 */
		public void dictionaryChanged() {
			log.add("changed");
			super.dictionaryChanged();
		}

		public void networkOperationStarted() {
			log.add("started");
			super.networkOperationStarted();
		}

		public void networkOperationFinnished() {
			log.add("finished");
			super.networkOperationFinnished();
		}

		public void loadDocument(String title, MSVDocumentNode doc, String url) {
			log.add("doc " + title + " " + url);
			this.doc = doc;
			super.loadDocument(title, doc, url);
		}

		public void setSearchText(String text) {
			log.add("text " + text);
			super.setSearchText(text);
		}

		public void scrollList(int index) {
			log.add("scroll " + index);
			super.scrollList(index);
		}

		public void documentNotFound(String url) {
			log.add("notfound " + url);
			super.documentNotFound(url);
		}

		public void imageLoaded(String url, InputStream is) {
			// The stream is read fully here and super gets a fresh ByteArrayInputStream over the
			// copy, since the original is already consumed; a read failure is rethrown unchecked
			// because this override declares no checked exception.
			try {
				image = is.readAllBytes();
			} catch (Exception e) {
				throw new RuntimeException(e);
			}
			log.add("image " + url);
			super.imageLoaded(url, new ByteArrayInputStream(image));
		}

		public void listUpdated() {
			log.add("list");
			super.listUpdated();
		}

		public void setProgress(int current, int total) {
			log.add("progress " + current + "/" + total);
			super.setProgress(current, total);
		}

		public void downloadStopped() {
			log.add("stopped");
			super.downloadStopped();
		}
	}

	/**
	 * Matches the port and first folder name given to DictServer in startServer; dictionary ids
	 * and article URLs in the assertions are built from it.
	 */
	static final String URL = "http://127.0.0.1:8765/sample";
	static HttpServer server;
	ActivityController<Recorder> c;
	Recorder a;
	MSDictEngine e;

	@BeforeClass
	public static void startServer() throws Exception {
		// Each folder is served under its own name, at /sample and /sample-fr, which is where URL
		// and URL + "-fr" point.
		server = DictServer.start(8765, new File("stubs/sample"), new File("stubs/sample-fr"));
	}

	@AfterClass
	public static void stopServer() {
		server.stop(0);
	}

	void idleUntil(BooleanSupplier done) throws Exception {
		// Polls at most 500 times, each round advancing the main looper's clock by 20 ms and
		// sleeping 20 ms of real time for worker threads, so it gives up after about 10 seconds of
		// sleep; on failure the message shows the callback log and the latest toast.
		for (int i = 0; i < 500 && !done.getAsBoolean(); ++i) {
			shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(20));
			Thread.sleep(20);
		}
		assertTrue(a.log + " " + ShadowToast.getTextOfLatestToast(), done.getAsBoolean());
	}

	/** Starts the app and waits until it has opened the first dictionary. */
	void start() throws Exception {
		// setup() runs the activity through its creation and resume callbacks before the engine is
		// read.
		c = Robolectric.buildActivity(Recorder.class).setup();
		a = c.get();
		e = a.engine();
		// The wait also needs isCaching() to be false, so the test goes on only after the engine's
		// background caching has stopped.
		idleUntil(() -> e.hasOpenDictionary() && !e.isCaching());
	}

	/** The options menu as the app makes and prepares it. */
	RoboMenu menu() {
		// A fresh menu is built and prepared on each call, so enabled and visible states reflect
		// the engine as it is now rather than as it was for an earlier menu.
		RoboMenu menu = new RoboMenu(a);
		a.onCreateOptionsMenu(menu);
		a.onPrepareOptionsMenu(menu);
		return menu;
	}

	@Test
	public void listsDictionariesAndOpensTheFirst() throws Exception {
		start();
		// Index 1 is the French dictionary, the second folder given to the server; its id and
		// audio URI are built from URL plus "-fr".
		DictDescriptor fr = e.getDictionaries()[1];
		assertEquals("Sample French", fr.getName());
		assertEquals("fr", fr.getLanguage());
		assertEquals(URL + "-fr", fr.getId());
		assertEquals(URL + "-fr/audio", fr.getAudioServerURI());
		assertEquals(26, fr.getProductId());
		assertEquals(1, e.getBundleInfo().getSiteId());
		assertFalse(e.showAds());
		assertNull(e.getAdvertisingUrl());
		assertTrue(e.supportsTOC());

		// The log must show a network start before the last dictionary-changed callback.
		assertTrue(a.log.indexOf("started") < a.log.lastIndexOf("changed"));
		assertEquals("Sample English", e.getName());
		assertEquals("Example Press", e.getPublisher());
		assertEquals(26, e.getDictProductId());
		assertEquals(1, e.getDictSiteId());
		assertEquals(26, e.getDictBundleId());
		// The English sample has 13 phrases, indices 0 to 12; the French one has 3, checked after
		// switching.
		assertEquals(13, e.phraseCount());
		assertNotNull(ShadowAlertDialog.getLatestAlertDialog());

		// Selecting the menu item titled with a dictionary's name switches to it; the wait checks
		// the name because hasOpenDictionary alone is already true for the English one.
		a.onOptionsItemSelected(menu().findMenuItem("Sample French"));
		idleUntil(() -> e.hasOpenDictionary() && "Sample French".equals(e.getName()));
		assertEquals("Sample French", a.getTitle().toString());
		assertEquals(3, e.phraseCount());
	}

	@Test
	@Config(qualifiers = "mcc999")
	public void dictionaryWithoutUrlIsAnError() {
		a = Robolectric.buildActivity(Recorder.class).setup().get();
		assertNull(a.engine().getDictionaries());
		assertTrue(ShadowToast.getTextOfLatestToast().contains("'url'"));
	}

	@Test
	public void phraseListFindAndArticles() throws Exception {
		start();
		// Right after opening, phrase 12 is not yet available and gives null; the test then waits
		// for it to arrive as "zebra", with a "list" callback logged.
		assertNull(e.getPhraseText(12));
		idleUntil(() -> "zebra".equals(e.getPhraseText(12)));
		assertTrue(a.log.contains("list"));

		// findPhrase scrolls the list to the match: "CA" lands on 2, where "car" is, so case is
		// ignored; "zz" sorts past every headword and lands on the last index, 12.
		e.findPhrase("CA");
		idleUntil(() -> a.log.contains("scroll 2"));
		e.findPhrase("zz");
		idleUntil(() -> a.log.contains("scroll 12"));

		e.openArticle(8);
		idleUntil(() -> a.log.contains("doc house " + URL + "?idx=8"));
		assertTrue(text(a.doc).contains("A building where people live."));
		// Index 13 is one past the last phrase, so openArticle must produce no callback at all.
		a.log.clear();
		e.openArticle(13);
		assertTrue(a.log.isEmpty());

		// A ?txt= lookup also sets the search text and scrolls to the word; for "zz", which has no
		// article, it reports notfound and moves the text and list to the nearest entry, zebra at
		// 12.
		e.exec("?txt=car");
		idleUntil(() -> a.log.contains("doc car " + URL + "?txt=car"));
		assertTrue(a.log.containsAll(Arrays.asList("text car", "scroll 2")));
		e.exec("?txt=zz");
		idleUntil(() -> a.log.contains("notfound " + URL + "?txt=zz"));
		assertTrue(a.log.containsAll(Arrays.asList("text zebra", "scroll 12")));
	}

	@Test
	public void variantsTopicsAndImages() throws Exception {
		start();
		// A ?list lookup gives a document of links, shown here as text() renders them,
		// [href]label, pointing to entries 6 and 5.
		e.exec("?list&txt=colour");
		idleUntil(() -> a.log.contains("doc colour " + URL + "?list&txt=colour"));
		assertEquals("[?idx=6]colourful[?idx=5]color", text(a.doc));
		e.exec("?variants&txt=hallo");
		idleUntil(() -> a.log.contains("doc hallo " + URL + "?variants&txt=hallo"));
		assertTrue(text(a.doc).startsWith("helloA word said"));

		assertTrue(e.hasSpecialTopics());
		// The special-topics table of contents loads with a null title at ?special&locate&txt=,
		// listing each topic as a link.
		e.loadSpecialTopicsTOC();
		idleUntil(() -> a.log.contains("doc null " + URL + "?special&locate&txt="));
		assertEquals("[?special&txt=grammar]Grammar notes[?special&txt=abbrev]Abbreviations", text(a.doc));
		e.exec("?special&txt=grammar");
		idleUntil(() -> a.log.contains("doc Grammar notes " + URL + "?special&txt=grammar"));
		assertTrue(text(a.doc).contains("Nouns name things"));
		// the sample's product and site ids are among those whose TOC loses lists nested in two
		MSVDocumentNode toc = MSVDocumentNode.Create(0);
		// The link (type 7, attribute 1 set to "1,4") sits under six nested nodes alternating
		// types 8 and 9; after conversion only the sibling branch's text "after" must remain.
		MSVDocumentNode deep = toc.AppendChild(8).AppendChild(9).AppendChild(8).AppendChild(9).AppendChild(8);
		deep.AppendChild(9).AppendChild(7).SetAttribute(1, "1,4");
		toc.AppendChild(2).AppendChild(1).SetText("after");
		assertEquals("after", text(e.convertTOCArticle(toc)));

		// Image 0 is the first name in the sample's sorted images folder; the callback gets the
		// relative URL, and the bytes must equal square.png.
		e.exec("?image&idx=0");
		idleUntil(() -> a.log.contains("image ?image&idx=0"));
		assertArrayEquals(Files.readAllBytes(new File("stubs/sample/images/square.png").toPath()), a.image);
	}

	void addMedia(String server, String word) {
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(e.getStoragePathForAudio() + "/audio/"
				+ (server + "/" + word).replaceAll("[^A-Za-z0-9.-]", "_") + ".wav"),
				new ShadowMediaPlayer.MediaInfo(100, 0));
	}

	@Test
	public void pronouncesWords() throws Exception {
		start();
		addMedia(URL + "/audio", "hello");
		addMedia(URL + "-fr/audio", "bonjour");
		// Clearing the log lets the waits below see only this test's started and finished entries.
		a.log.clear();
		e.playSound("hello");
		idleUntil(() -> a.log.contains("finished"));
		// lang=fr selects the French dictionary's audio server; the wait compares last positions
		// so it catches this second playback finishing, not the first.
		e.exec("?audio&txt=bonjour&lang=fr");
		idleUntil(() -> a.log.lastIndexOf("finished") > a.log.lastIndexOf("started"));
		assertNull(ShadowToast.getTextOfLatestToast());

		// zebra has no media registered, which must give the no-pronunciation toast.
		e.playSound("zebra");
		idleUntil(() -> "No pronunciation for this word".equals(ShadowToast.getTextOfLatestToast()));
		// With the audio module set to null, playSound shows its toast synchronously, so no wait
		// is needed.
		e.loadAudioModule(null, true);
		e.playSound("hello");
		assertEquals("No audio module", ShadowToast.getTextOfLatestToast());
	}

	@Test
	public void downloadsWholeDictionary() throws Exception {
		start();
		WirelessDictionaryDB db = (WirelessDictionaryDB) e._dictionaryDb;
		// The record count before downloading; the final progress callback must report it as both
		// current and total.
		int n = db.RecordCount();
		assertTrue(menu().findItem(R.id.download).isEnabled());
		a.onOptionsItemSelected(menu().findItem(R.id.download));
		// "stopped" marks the end of the download, and the wait also requires an open dictionary.
		idleUntil(() -> a.log.contains("stopped") && e.hasOpenDictionary());
		assertTrue(a.log.contains("progress " + n + "/" + n));
		assertFalse(e.canDownloadDictionary());
		assertFalse(menu().findItem(R.id.download).isEnabled());
		assertFalse(a.askForDownload());
		// With the server down, article 12 must still open, so it comes from the downloaded copy;
		// the server is restarted in finally for later tests.
		server.stop(0);
		try {
			e.openArticle(12);
			idleUntil(() -> a.log.contains("doc zebra " + URL + "?idx=12"));
		} finally {
			startServer();
		}
	}

	@Test
	public void stopsDownloading() throws Exception {
		start();
		// The stop item is hidden until a download is running.
		assertFalse(menu().findItem(R.id.stop_download).isVisible());
		a.onOptionsItemSelected(menu().findItem(R.id.download));
		MenuItem stop = menu().findItem(R.id.stop_download);
		assertTrue(stop.isVisible());
		a.onOptionsItemSelected(stop);
		idleUntil(() -> e.hasOpenDictionary() && !e.isCaching());
		WirelessDictionaryDB db = (WirelessDictionaryDB) e._dictionaryDb;
		// Fewer cached records than the total shows the download was cut short.
		assertTrue(db.getChachedRecordsCount() < db.RecordCount());
		assertEquals("Sample English", a.getTitle().toString());
		assertFalse(menu().findItem(R.id.stop_download).isVisible());
	}

	@Test
	public void cacheFolderAndChangedDictionary() throws Exception {
		start();
		e.setCacheFolder(MSDictEngine.CACHE_LOCATION_CARD);
		assertEquals(MSDictEngine.CACHE_LOCATION_CARD, e.cacheLocation());
		e.setCacheFolder(MSDictEngine.CACHE_LOCATION_PHONE);
		assertEquals(MSDictEngine.CACHE_LOCATION_PHONE, e.cacheLocation());
		try {
			// The value 2 must be rejected with IllegalArgumentException.
			e.setCacheFolder(2);
			fail();
		} catch (IllegalArgumentException ex) {
		}

		server.stop(0);
		// The server is replaced by one serving the dictionary that changedSample builds in a
		// temporary folder, at the same URL.
		server = DictServer.start(8765, changedSample(Files.createTempDirectory("changed").toFile()));
		try {
			start();
			e.getPhraseText(12);
			// Asking for phrase 12 must end with no open dictionary and no cache folder left for
			// the old URL, named with ':' and '/' turned into '_'.
			idleUntil(() -> !e.hasOpenDictionary());
			assertFalse(new File(e.getCacheFolder(), "http___127.0.0.1_8765_sample").exists());
		} finally {
			// stopServer ends the replacement and startServer brings the standard samples back for
			// later tests.
			stopServer();
			startServer();
		}
	}

	@Test
	public void aboutPage() throws Exception {
		start();
		MSVDocumentNode extra = MSVDocumentNode.Create(2);
		extra.AppendChild(1).SetText("Extra. ");
		// The extra paragraph's text must appear right after the dictionary title in the result.
		MSVDocumentNode about = e.aboutDictionary(extra);
		assertEquals("Example Press", about.FirstChild().FirstChild().Attribute(4));
		assertEquals("Sample English DictionaryExtra. Copyright 2026 Example Press. [?txt=about]About",
				text(about));
		assertEquals("Sample English Dictionary", text(e.getDictTitle()));
		MSVDocumentNode link = e.getDictCopyright().FirstChild().LastChild();
		assertEquals(0xff, link.Style().textColor);
	}

	@Test
	public void searchedQueryIsSuggested() throws Exception {
		start();
		// newIntent delivers an ACTION_SEARCH as a running activity would get it; the search opens
		// the apple article and saves the query, which the suggestions provider then returns for
		// the prefix "app".
		c.newIntent(new Intent(Intent.ACTION_SEARCH).putExtra(SearchManager.QUERY, "apple"));
		idleUntil(() -> a.log.contains("doc apple " + URL + "?txt=apple"));
		String authority = SSProvider.class.getName();
		Cursor c = a.getContentResolver().query(Uri.parse("content://" + authority + "/"
				+ SearchManager.SUGGEST_URI_PATH_QUERY), null, null, new String[] { "app" }, null);
		assertTrue(c.moveToFirst());
		assertEquals("apple", c.getString(c.getColumnIndex(SearchManager.SUGGEST_COLUMN_TEXT_1)));
	}
}
