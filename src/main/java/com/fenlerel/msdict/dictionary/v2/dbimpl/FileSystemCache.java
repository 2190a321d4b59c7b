package com.fenlerel.msdict.dictionary.v2.dbimpl;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.nio.file.Files;

/**
 * Files of one dictionary under cacheFolder/productDir, productDir made from the url.
 */
public class FileSystemCache {

	private final String m_productDir;
	private final File m_dir;

	public FileSystemCache(String url, String cacheFolder) {
		m_productDir = url.replaceAll("[^A-Za-z0-9.-]", "_");
		m_dir = new File(cacheFolder, m_productDir);
	}

	public String getProductDir() {
		return m_productDir;
	}

	public File file(String name) {
		return new File(m_dir, name);
	}

	/**
	 * null when the file is not cached.
	 */
	public byte[] load(String name) throws IOException {
		File f = file(name);
		return f.exists() ? Files.readAllBytes(f.toPath()) : null;
	}

	/**
	 * Writes to a temporary file first, so that a file that exists is complete.
	 */
	public void store(String name, byte[] data) throws IOException {
		m_dir.mkdirs();
		File tmp = file(name + ".tmp");
		FileOutputStream os = new FileOutputStream(tmp);
		try {
			os.write(data);
		} finally {
			os.close();
		}
		if (!tmp.renameTo(file(name)))
			throw new IOException("Cannot write " + file(name));
	}

	public static void clear(String productDir, String cacheFolder) {
		File dir = new File(cacheFolder, productDir);
		File[] files = dir.listFiles();
		for (int i = 0; files != null && i < files.length; ++i)
			files[i].delete();
		dir.delete();
	}
}
