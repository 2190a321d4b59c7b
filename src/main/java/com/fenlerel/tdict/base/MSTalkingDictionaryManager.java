/*
 * Plays single words through a file cache. Both mainDictionaryChanged variants queue a fetch of
 * server/words, the second adding the dictionary's numbers as a query, and report the outcome to
 * engine.audioWordListInitFinished. sayWord is queued on the same worker, so it runs after any
 * list load queued before it, and it reports its outcome to engine.audioPlayingFinished. Without a
 * player set, sayWord reports the resulting exception.
 */
package com.fenlerel.tdict.base;

import com.fenlerel.msdict.viewer.engine.MSDictEngineBase;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.net.URLEncoder;
import java.util.HashSet;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.ThreadFactory;

/**
 * Pronunciations from a talking-dictionary server: GET server/words gives one word a line,
 * GET server/word.wav the word's audio. One background worker loads the word list, then plays the
 * words asked for, in order.
 */
public class MSTalkingDictionaryManager {

	/**
	 * A single thread runs the tasks one at a time in the order they were queued, so loading and
	 * playing never overlap. As a daemon it does not keep the process alive.
	 */
	private final ExecutorService m_worker = Executors.newSingleThreadExecutor(new ThreadFactory() {
		public Thread newThread(Runnable r) {
			Thread t = new Thread(r);
			t.setDaemon(true);
			return t;
		}
	});
	/**
	 * Written and read only inside worker tasks, so the tasks never use it at the same time.
	 */
	private final HashSet<String> m_words = new HashSet<String>();
	private String m_server;
	private MSPlayerInterface m_player;

	public void mainDictionaryChanged(MSDictEngineBase engine, String server) {
		loadWordList(engine, server, "");
	}

	public void mainDictionaryChanged(MSDictEngineBase engine, String server, short publisher,
			short product, short site, short bundle, int version, String language) {
		// Publisher 1, product 2, site 3, bundle 4, version 5 and "en" give
		// "?publisher=1&product=2&site=3&bundle=4&version=5&lang=en".
		loadWordList(engine, server, "?publisher=" + publisher + "&product=" + product + "&site="
				+ site + "&bundle=" + bundle + "&version=" + version + "&lang=" + language);
	}

	private void loadWordList(final MSDictEngineBase engine, final String server,
			final String query) {
		m_server = server;
		m_worker.execute(new Runnable() {
			public void run() {
				Throwable error = null;
				try {
					InputStream is = engine.getServerConnectionFactory().open(server + "/words" + query);
					BufferedReader r = new BufferedReader(new InputStreamReader(is, "UTF-8"));
					for (String word; (word = r.readLine()) != null;)
						m_words.add(word);
					r.close();
				} catch (Exception e) {
					error = e;
				}
				// Receives null on success or the exception that stopped the read; words read
				// before a failure stay in the set.
				engine.audioWordListInitFinished(error);
			}
		});
	}

	public void setPlayer(MSPlayerInterface player) {
		m_player = player;
	}

	/**
	 * Fetches the word's audio into the cache unless it is there, plays it, then calls
	 * engine.audioPlayingFinished.
	 */
	public void sayWord(final MSDictEngineBase engine, final String word) {
		m_worker.execute(new Runnable() {
			public void run() {
				try {
					if (!m_words.contains(word))
						throw new TDictException(1);
					File file = engine.getCacheFactory().getFile(
							(m_server + "/" + word).replaceAll("[^A-Za-z0-9.-]", "_") + ".wav");
					if (!file.exists()) {
						file.getParentFile().mkdirs();
						InputStream is = engine.getServerConnectionFactory().open(
								m_server + "/" + URLEncoder.encode(word, "UTF-8") + ".wav");
						FileOutputStream os = new FileOutputStream(file);
						byte[] buf = new byte[4096];
						for (int n; (n = is.read(buf)) > 0;)
							os.write(buf, 0, n);
						os.close();
						is.close();
					}
					m_player.play(file.getPath(), new MSPlayerInterface.Listener() {
						public void playingFinished(Throwable error) {
							engine.audioPlayingFinished(error);
						}
					});
				} catch (Exception e) {
					engine.audioPlayingFinished(e);
				}
			}
		});
	}
}
