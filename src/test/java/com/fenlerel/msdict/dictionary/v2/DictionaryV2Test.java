/*
 * Runs DictionaryV2 over WirelessDictionaryDB against a stub HTTP server serving stubs/sample,
 * with a file cache in a temporary folder. A call that needs an uncached record throws
 * DictionaryInProgressException and later reports through cachingCompleted, so await repeats the
 * call until it succeeds. The tests read the header, find phrases, and load articles, variants,
 * topics and images. They also detect a cut stylesheet, work offline from a full cache and notice
 * a changed dictionary.
 */
package com.fenlerel.msdict.dictionary.v2;

import static org.junit.Assert.*;

import com.fenlerel.IntRef;
import com.fenlerel.asnView.MSVDocumentNode;
import com.fenlerel.msdict.MSVDocumentFactory.MSVCharsetConvertor;
import com.fenlerel.msdict.MSVDocumentFactory.MsvFactory;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;
import com.fenlerel.msdict.dictionary.v2.dbimpl.DictionaryDbCallback;
import com.fenlerel.msdict.dictionary.v2.dbimpl.FileSystemCache;
import com.fenlerel.msdict.dictionary.v2.dbimpl.WirelessDictionaryDB;
import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileWriter;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;

import stubs.DictServer;

public class DictionaryV2Test implements DictionaryDbCallback {

	interface Op<T> {
		T run() throws Exception;
	}

	@Rule
	public TemporaryFolder tmp = new TemporaryFolder();
	/**
	 * Takes "ok" or the error of each finished fetch, for await and the offline test to wait on.
	 */
	final LinkedBlockingQueue<Object> completed = new LinkedBlockingQueue<Object>();
	HttpServer server;
	String url, cache;
	IDictionaryDb db;
	DictionaryV2 d = new DictionaryV2(Decompressor::new);
	MSVCharsetConvertor utf8 = new MSVCharsetConvertor("UTF-8");

	public void cachingCompleted(IDictionaryDb db, Throwable error) {
		completed.add(error == null ? "ok" : error);
	}

	/** Runs op again after each fetch it starts, as the engine does. */
	<T> T await(Op<T> op) throws Exception {
		while (true) {
			try {
				return op.run();
			} catch (DictionaryInProgressException e) {
				// Waits up to ten seconds for a fetch to end. An Exception ends the test, while
				// "ok" or a timeout runs op again.
				Object done = completed.poll(10, TimeUnit.SECONDS);
				if (done instanceof Exception)
					throw (Exception) done;
			}
		}
	}

	@Before
	public void open() throws Exception {
		// Port 0 takes any free port, and the url is built from the port actually bound.
		server = DictServer.start(0, new File("stubs/sample"));
		url = "http://127.0.0.1:" + server.getAddress().getPort() + "/sample";
		cache = tmp.newFolder().getPath();
		db = new WirelessDictionaryDB(url, new FileSystemCache(url, cache), this);
		// With an empty cache, the first Open must start a fetch and throw.
		try {
			d.Open(db);
			fail();
		} catch (DictionaryInProgressException e) {
		}
		await(() -> { d.Open(db); return null; });
	}

	@After
	public void stop() {
		server.stop(0);
	}

	public static String text(MSVDocumentNode doc) {
		String s = "";
		for (MSVDocumentNode i = doc; i != null; i = i.NextInFlow())
			s += i.Type() == 1 ? i.Text() : i.Type() == 7 ? "[" + i.Attribute(1) + "]" : "";
		return s;
	}

	MSVDocumentNode article(int index) throws Exception {
		IntRef rec = new IntRef(), off = new IntRef();
		// Two steps, and either may fetch: the phrase index gives a record number and offset,
		// which then locate the article.
		await(() -> { d.GetPhraseData(index, rec, off); return null; });
		return await(() -> d.LoadArticle((int) rec.value, (int) off.value, utf8, new MsvFactory()));
	}

	@Test
	public void readsHeaderFindsPhrasesAndLoadsArticles() throws Exception {
		assertEquals("Sample English", d.Name());
		assertEquals("Example Press", d.Publisher());
		assertEquals(13, d.PhraseCount());

		IntRef i = new IntRef(), n = new IntRef();
		assertTrue(await(() -> d.FindPhrase("HOUSE".getBytes(), true, i)));
		assertEquals("house", await(() -> d.GetPhraseText((int) i.value)));
		assertTrue(text(article((int) i.value)).contains("A building where people live."));
		await(() -> { d.FindPhrase("car".getBytes(), false, i, n); return null; });
		assertEquals(2, i.value);
		assertEquals(3, n.value);
		assertFalse(await(() -> d.FindPhrase("zz".getBytes(), true, i)));
		// A phrase that is not found leaves i at 13, the phrase count, one past the last index.
		assertEquals(13, i.value);

		// a stylesheet record that ends inside its last style
		File styles = new FileSystemCache(url, cache).file("2");
		Files.write(styles.toPath(), Arrays.copyOf(Files.readAllBytes(styles.toPath()), 60));
		DictionaryV2 cut = new DictionaryV2(Decompressor::new);
		// Not wrapped in await, because open() already cached what Open reads, so the cut file is
		// what gets parsed.
		cut.Open(db);
		try {
			await(() -> cut.LoadVariants("car".getBytes(), false, utf8, new MsvFactory()));
			fail();
		} catch (DictionaryCorruptedException e) {
		}
	}

	@Test
	public void variantsTopicsAndImages() throws Exception {
		MSVDocumentNode list = await(() -> d.LoadVariants("colour".getBytes(), false, utf8, new MsvFactory()));
		// The variants come as links to idx queries, each followed by its phrase.
		assertEquals("[?idx=6]colourful[?idx=5]color", text(list));
		assertTrue(text(await(() -> d.LoadVariants("hallo".getBytes(), true, utf8, new MsvFactory())))
				.startsWith("helloA word said"));

		IntRef rec = new IntRef(), off = new IntRef();
		assertTrue(d.SpecialTopicsTOC(rec, off));
		DictV2TOC toc = new DictV2TOC(await(() -> d.LoadArticle((int) rec.value, (int) off.value, utf8, new MsvFactory())));
		assertTrue(toc.GetArticleDataById("grammar", rec, off));
		assertEquals("Grammar notes", toc.TextById("grammar"));
		assertTrue(text(d.LoadArticle((int) rec.value, (int) off.value, utf8, new MsvFactory())).contains("Nouns name things"));

		byte[] image = await(() -> {
			DictionaryV2.IRawDataReader r = d.LoadImage(0);
			ByteArrayOutputStream os = new ByteArrayOutputStream();
			byte[] buf = new byte[100];
			// Reads 100 bytes at a time until Read returns 0 or less; the result must equal the
			// image file byte for byte.
			for (int s; (s = r.Read(buf, buf.length)) > 0;)
				os.write(buf, 0, s);
			return os.toByteArray();
		});
		assertArrayEquals(Files.readAllBytes(new File("stubs/sample/images/square.png").toPath()), image);
	}

	/** The sample with one more article, in a folder of the same name. */
	public static File changedSample(File parent) throws Exception {
		File changed = new File(parent, "sample");
		changed.mkdir();
		// Only plain files are copied, so subfolders such as images are left out.
		for (File f : new File("stubs/sample").listFiles())
			if (f.isFile())
				Files.copy(f.toPath(), new File(changed, f.getName()).toPath());
		// Appends the article "new", so the served dictionary differs from the cached one.
		new FileWriter(new File(changed, "articles.txt"), true).append("new\tA new word.\n").close();
		return changed;
	}

	@Test
	public void worksOfflineAndSeesAChangedDictionary() throws Exception {
		WirelessDictionaryDB wdb = (WirelessDictionaryDB) db;
		// Fetches each missing record one at a time and waits for its "ok" before the next.
		for (int r = 0; r < wdb.RecordCount(); ++r)
			if (!db.IsCached(r)) {
				db.Cache(r);
				assertEquals("ok", completed.poll(10, TimeUnit.SECONDS));
			}
		assertTrue(db.IsWholeDbCached());
		int port = server.getAddress().getPort();
		server.stop(0);
		// With the server stopped, a fresh db over the same cache must serve article 0 without the
		// network.
		d.Open(new WirelessDictionaryDB(url, new FileSystemCache(url, cache), this));
		assertTrue(text(article(0)).startsWith("aboutOn the subject of"));

		// The same port keeps the cached url pointing at the restarted server.
		server = DictServer.start(port, changedSample(tmp.newFolder()));
		new WirelessDictionaryDB(url, new FileSystemCache(url, cache), this).Cache(1);
		Object error = completed.poll(10, TimeUnit.SECONDS);
		// The error's message names a product folder under the cache, which clear then removes.
		assertTrue(error instanceof DictionaryChangedException);
		File productDir = new File(cache, ((Exception) error).getMessage());
		assertTrue(productDir.isDirectory());
		FileSystemCache.clear(productDir.getName(), cache);
		assertFalse(productDir.exists());
	}
}
