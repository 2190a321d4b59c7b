// Stand-in for the dictionary server and the talking-dictionary server, written for this project.
// Builds each source folder into a version 2 dictionary in memory, in the format DictionaryV2 reads,
// and serves it at /<folder name>, with the folder's audio/ files at /<folder name>/audio.
// Run: java stubs/DictServer.java PORT FOLDER...
package stubs;

import com.sun.net.httpserver.HttpServer;

import java.io.ByteArrayOutputStream;
import java.io.DataOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.Reader;
import java.net.InetSocketAddress;
import java.nio.ByteBuffer;
import java.nio.charset.Charset;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import java.util.zip.Deflater;

public class DictServer {

	public static void main(String[] args) throws IOException {
		File[] folders = new File[args.length - 1];
		for (int i = 1; i < args.length; i++)
			folders[i - 1] = new File(args[i]);
		start(Integer.parseInt(args[0]), folders);
	}

	/** Builds each folder into a dictionary and serves them all on 127.0.0.1. */
	public static HttpServer start(int port, File... folders) throws IOException {
		Map<String, byte[][]> dicts = new HashMap<>();
		Map<String, File> dirs = new HashMap<>();
		for (File f : folders) {
			dicts.put(f.getName(), new DictServer(f).build());
			dirs.put(f.getName(), f);
		}
		HttpServer server = HttpServer.create(new InetSocketAddress("127.0.0.1", port), 0);
		server.createContext("/", x -> {
			String[] p = x.getRequestURI().getPath().split("/");
			byte[][] d = p.length > 1 ? dicts.get(p[1]) : null;
			byte[] body = null;
			if (d != null && p.length == 2) {
				ByteArrayOutputStream b = new ByteArrayOutputStream();
				DataOutputStream o = new DataOutputStream(b);
				o.writeInt(d.length);
				for (byte[] r : d)
					o.writeInt(r.length);
				body = b.toByteArray();
			} else if (d != null && p.length == 3 && p[2].matches("\\d{1,9}")
					&& Integer.parseInt(p[2]) < d.length)
				body = d[Integer.parseInt(p[2])];
			else if (d != null && p.length == 4 && p[2].equals("audio")) {
				File a = new File(dirs.get(p[1]), "audio");
				if (p[3].equals("words")) {
					StringBuilder s = new StringBuilder();
					for (String n : files(a))
						if (n.endsWith(".wav"))
							s.append(n, 0, n.length() - 4).append('\n');
					body = s.toString().getBytes("UTF-8");
				} else if (p[3].endsWith(".wav") && new File(a, p[3]).isFile())
					body = Files.readAllBytes(new File(a, p[3]).toPath());
			}
			if (body == null)
				x.sendResponseHeaders(404, -1);
			else {
				x.sendResponseHeaders(200, body.length > 0 ? body.length : -1);
				x.getResponseBody().write(body);
			}
			x.close();
		});
		server.start();
		return server;
	}

	private static final List<String> FIELDS = Arrays.asList("textColor", "textDecoration",
			"fontSize", "fontStyle", "alignment", "leftMargin", "topMargin", "rightMargin",
			"bottomMargin", "leftPadding", "topPadding", "rightPadding", "bottomPadding");
	private static final Pattern LINK = Pattern.compile("\\[([^|\\]]*)\\|([^\\]]*)]");

	private final File dir;
	private final Properties props = new Properties();
	private final Charset cs;
	// article records, numbered from artStart; open = the record taking articles, per prefix
	private final List<ByteArrayOutputStream> arts = new ArrayList<>();
	private final Map<Integer, ByteArrayOutputStream> open = new HashMap<>();
	private int artStart;

	private DictServer(File dir) throws IOException {
		this.dir = dir;
		try (Reader r = new InputStreamReader(
				new FileInputStream(new File(dir, "dictionary.properties")), "UTF-8")) {
			props.load(r);
		}
		cs = Charset.forName(props.getProperty("charset"));
	}

	private byte[][] build() throws IOException {
		List<String[]> main = lines("articles.txt"), vars = lines("variants.txt");
		List<String[]> topics = lines("topics.txt");
		main.sort((a, b) -> compare(a[0], b[0]));
		vars.sort((a, b) -> compare(a[0], b[0]));
		String[] images = files(new File(dir, "images"));
		Arrays.sort(images, this::compare);
		artStart = 3 + (main.size() + 3) / 4 + (vars.size() + 3) / 4 + (images.length + 3) / 4;

		List<Object[]> mainList = new ArrayList<>(), varList = new ArrayList<>();
		List<Object[]> imageList = new ArrayList<>();
		List<String> heads = new ArrayList<>();
		for (String[] a : main) {
			int[] loc = put(article(a[0], a[1]));
			mainList.add(new Object[] { a[0], loc[0], loc[1] });
			heads.add(a[0]);
		}
		for (String[] v : vars) {
			int i = heads.indexOf(v[1]);
			varList.add(new Object[] { v[0], i >>> 16, i & 0xFFFF });
		}
		List<byte[]> items = new ArrayList<>();
		for (String[] t : topics) {
			int[] loc = put(article(t[1], t[2]));
			items.add(el(0xA9, el(0xA7, str(0x41, loc[0] + "," + loc[1]), str(0x42, t[0]),
					str(4, t[1]))));
		}
		int[] toc = topics.isEmpty() ? new int[2] : put(el(0xA0, el(0xA8, items.toArray(new byte[0][]))));

		List<byte[]> recs = new ArrayList<>();
		recs.add(null);
		byte[] weights = new byte[256];
		for (int i = 0; i < 256; i++)
			weights[i] = (byte) weight((byte) i);
		recs.add(weights);
		recs.add(styles(lines("styles.txt")));

		ByteArrayOutputStream hb = new ByteArrayOutputStream();
		DataOutputStream h = new DataOutputStream(hb);
		String[] version = props.getProperty("version").split("\\.");
		for (String n : new String[] { version[0], version[1], props.getProperty("productId"),
				props.getProperty("siteId"), props.getProperty("bundleId") })
			h.writeShort(Short.parseShort(n));
		h.writeBoolean(Boolean.parseBoolean(props.getProperty("specialized")));
		for (String n : new String[] { "name", "publisher", "language", "charset" })
			h.writeUTF(props.getProperty(n));
		for (int n : new int[] { 1, 1, 2, toc[0], toc[1] })
			h.writeShort(n);

		int imageRec = artStart + arts.size();
		List<byte[]> data = new ArrayList<>();
		for (String n : images) {
			byte[] b = Files.readAllBytes(new File(dir, "images/" + n).toPath());
			imageList.add(new Object[] { n, imageRec + data.size(), b.length });
			for (int i = 0; i < b.length; i += 64)
				data.add(Arrays.copyOfRange(b, i, Math.min(i + 64, b.length)));
		}
		list(h, recs, mainList);
		list(h, recs, varList);
		list(h, recs, imageList);
		for (ByteArrayOutputStream a : arts)
			recs.add(a.toByteArray());
		recs.addAll(data);
		for (String n : new String[] { "title", "copyright" }) {
			byte[] doc = el(0xA0, text(props.getProperty(n)));
			h.writeShort(doc.length);
			h.write(doc);
		}
		recs.set(0, hb.toByteArray());
		return recs.toArray(new byte[0][]);
	}

	/** Writes the entries into records of at most 4, and their (record, count) pairs to h. */
	private void list(DataOutputStream h, List<byte[]> recs, List<Object[]> entries)
			throws IOException {
		h.writeShort((entries.size() + 3) / 4);
		for (int i = 0; i < entries.size(); i += 4) {
			ByteArrayOutputStream b = new ByteArrayOutputStream();
			DataOutputStream o = new DataOutputStream(b);
			List<Object[]> part = entries.subList(i, Math.min(i + 4, entries.size()));
			for (Object[] e : part) {
				byte[] t = ((String) e[0]).getBytes(cs);
				for (int k = 0; k < 2; k++) {
					o.writeByte(t.length);
					o.write(t);
				}
				o.writeInt((Integer) e[1]);
				o.writeInt((Integer) e[2]);
			}
			h.writeShort(recs.size());
			h.writeShort(part.size());
			recs.add(b.toByteArray());
		}
	}

	/** Compresses a document into an article record; returns {record, offset}. */
	private int[] put(byte[] doc) {
		Deflater d = new Deflater(Deflater.BEST_COMPRESSION, true);
		d.setInput(doc);
		d.finish();
		ByteArrayOutputStream s = new ByteArrayOutputStream();
		byte[] buf = new byte[1024];
		while (!d.finished())
			s.write(buf, 0, d.deflate(buf));
		d.end();
		byte[] z = s.toByteArray();
		int prefix = z[0] & 7;
		ByteArrayOutputStream r = open.get(prefix);
		if (r == null || r.size() > 2048) {
			open.put(prefix, r = new ByteArrayOutputStream());
			// vacantBits 5, prefix length 1, the prefix: the stream's first 3 bits
			r.write(5 << 5);
			r.write(0);
			r.write(1);
			r.write(prefix);
			arts.add(r);
		}
		int[] loc = { artStart + arts.indexOf(r), r.size() };
		// the rest of the stream from its bit 3
		for (int i = 0; i < z.length; i++)
			r.write((z[i] & 0xFF) >>> 3 | (i + 1 < z.length ? z[i + 1] << 5 : 0));
		return loc;
	}

	private byte[] article(String head, String text) {
		return el(0xA0, el(0xA2, str(0x43, "hw"), str(4, head)), text(text));
	}

	/** A block of text runs, with each [label|href] made a link. */
	private byte[] text(String s) {
		List<byte[]> l = new ArrayList<>();
		Matcher m = LINK.matcher(s);
		int p = 0;
		while (m.find()) {
			if (m.start() > p)
				l.add(str(4, s.substring(p, m.start())));
			l.add(el(0xA7, str(0x41, m.group(2)), str(4, m.group(1))));
			p = m.end();
		}
		if (p < s.length())
			l.add(str(4, s.substring(p)));
		return el(0xA2, l.toArray(new byte[0][]));
	}

	private byte[] styles(List<String[]> lines) {
		List<byte[]> l = new ArrayList<>();
		for (String[] s : lines) {
			List<byte[]> f = new ArrayList<>();
			f.add(str(4, s[0]));
			for (String kv : s[1].trim().split(" +")) {
				String[] a = kv.split("=");
				f.add(el(0x80 | FIELDS.indexOf(a[0]),
						ByteBuffer.allocate(4).putInt(Long.decode(a[1]).intValue()).array()));
			}
			l.add(el(0x30, f.toArray(new byte[0][])));
		}
		return el(0x30, l.toArray(new byte[0][]));
	}

	private byte[] str(int tag, String s) {
		return el(tag, s.getBytes(cs));
	}

	/** One BER element with a definite length. */
	private static byte[] el(int tag, byte[]... parts) {
		ByteArrayOutputStream c = new ByteArrayOutputStream();
		for (byte[] p : parts)
			c.write(p, 0, p.length);
		int n = c.size();
		ByteArrayOutputStream o = new ByteArrayOutputStream();
		o.write(tag);
		if (n > 255) {
			o.write(0x82);
			o.write(n >> 8);
		} else if (n > 127)
			o.write(0x81);
		o.write(n);
		o.write(c.toByteArray(), 0, n);
		return o.toByteArray();
	}

	/** ASCII case folded: 'a'..'z' weigh as 'A'..'Z'. */
	private static int weight(byte b) {
		int c = b & 0xFF;
		return c >= 'a' && c <= 'z' ? c - 32 : c;
	}

	private int compare(String a, String b) {
		byte[] x = a.getBytes(cs), y = b.getBytes(cs);
		for (int i = 0; i < x.length && i < y.length; i++)
			if (weight(x[i]) != weight(y[i]))
				return weight(x[i]) - weight(y[i]);
		return x.length - y.length;
	}

	private List<String[]> lines(String name) throws IOException {
		File f = new File(dir, name);
		List<String[]> l = new ArrayList<>();
		if (f.isFile())
			for (String s : Files.readAllLines(f.toPath()))
				if (!s.isEmpty())
					l.add(s.split("\t"));
		return l;
	}

	private static String[] files(File dir) {
		String[] l = dir.list();
		if (l == null)
			return new String[0];
		Arrays.sort(l);
		return l;
	}
}
