/*
 * Tests the BER parser feeding the document factory and the stylesheet loader, with input built by
 * a small encoder. It checks resuming across split buffers, truncated against malformed input,
 * styles chosen by element and class, and freeing a node in the middle of a walk.
 */
package com.fenlerel.asnView;

import static org.junit.Assert.*;

import java.io.ByteArrayOutputStream;
import java.util.Arrays;

import org.junit.Test;

import com.fenlerel.msdict.MSVDocumentFactory.MSVCharsetConvertor;
import com.fenlerel.msdict.MSVDocumentFactory.MsvDocumentFactory;
import com.fenlerel.msdict.dictionary.DictionaryCorruptedException;

public class DocumentsTest {

	/** BER element: tag, definite length, then the parts (byte[], or a String's bytes). */
	static byte[] e(int tag, Object... parts) {
		ByteArrayOutputStream c = new ByteArrayOutputStream(), o = new ByteArrayOutputStream();
		for (Object p : parts) {
			byte[] b = p instanceof String ? ((String) p).getBytes() : (byte[]) p;
			c.write(b, 0, b.length);
		}
		int n = c.size();
		o.write(tag);
		// A length up to 0x7F takes one byte. From 0x80 to 0xFF it takes 0x81 and then the byte.
		// Larger lengths take 0x82 and then two bytes, high byte first, since write keeps only the
		// low eight bits. For example, 300 gives 0x82, 0x01, 0x2C.
		if (n > 0xFF)
			o.write(0x82);
		if (n > 0x7F)
			o.write(n > 0xFF ? n >> 8 : 0x81);
		o.write(n);
		o.write(c.toByteArray(), 0, n);
		return o.toByteArray();
	}

	/**
	 * Twenty bytes: a root holding a div with "Hi", and a link element holding "h", the text "go"
	 * and "x".
	 */
	static final byte[] DOC = e(0xA0, e(0xA2, e(4, "Hi")), e(0xA7, e(0x41, "h"), e(4, "go"), e(0x43, "x")));

	@Test
	public void documentFromChunks() throws Exception {
		MSVStyleSheet sheet = new MSVStyleSheet();
		MSVStyle body = new MSVStyle(), a = new MSVStyle(), ax = new MSVStyle();
		sheet.InsertStyle("body", body);
		sheet.InsertStyle("a", a);
		sheet.InsertStyle("a.x", ax);
		MsvDocumentFactory f = new MsvDocumentFactory(sheet, new MSVCharsetConvertor("Cp1252"));
		BERParser p = new BERParser();
		p.SetDataHandler(f);
		// Seven bytes end inside "Hi", so Parse returns true to ask for more; the rest completes
		// the root and Parse returns false.
		assertTrue(p.Parse(Arrays.copyOf(DOC, 7)));
		assertFalse(p.Parse(Arrays.copyOfRange(DOC, 7, DOC.length)));
		MSVDocumentNode root = f.Document(), div = root.FirstChild(), link = root.LastChild();
		assertEquals(0, root.Type());
		assertSame(body, root.Style());
		assertEquals(2, div.Type());
		// The sheet has no "div" style, so the div has none; the link gets "a.x" through its "x"
		// element rather than plain "a".
		assertNull(div.Style());
		assertEquals("Hi", div.FirstChild().Text());
		assertEquals(7, link.Type());
		assertSame(ax, link.Style());
		assertEquals("h", link.Attribute(1));
		assertNull(link.Attribute(2));
		assertEquals("go", link.FirstChild().Text());
	}

	@Test
	public void truncatedAndMalformed() throws Exception {
		BERParser p = new BERParser();
		p.SetDataHandler(new MsvDocumentFactory(new MSVStyleSheet(), null));
		assertTrue(p.Parse(Arrays.copyOf(DOC, DOC.length - 1)));
		// The first array uses the indefinite length form 0x80; in the second, an inner element
		// claims 5 bytes inside a 3-byte parent. Both must throw DictionaryCorruptedException.
		for (byte[] bad : new byte[][] { { (byte) 0xA0, (byte) 0x80, 0, 0 }, { (byte) 0xA0, 3, 4, 5, 'a' } }) {
			try {
				p = new BERParser();
				p.SetDataHandler(new MSVStylesheetLoader(new MSVStyleSheet()));
				p.Parse(bad);
				fail();
			} catch (DictionaryCorruptedException ex) {
			}
		}
	}

	@Test
	public void stylesheetInBuffers() throws Exception {
		// Each style encodes to 18 bytes for s0 to s9 and 19 bytes for s10 to s99, so the record
		// is 1890 content bytes plus a 4-byte header, 1894 bytes in all.
		Object[] styles = new Object[100];
		for (int i = 0; i < 100; i++)
			styles[i] = e(0x30, e(4, "s" + i), e(0x80, new byte[] { -1, 0x36, 0x5F, (byte) 0x91 }),
					e(0x82, new byte[] { 2 }), e(0x8C, new byte[] { 3 }));
		byte[] rec = e(0x30, styles);
		MSVStyleSheet sheet = new MSVStyleSheet();
		BERParser p = new BERParser();
		p.SetDataHandler(new MSVStylesheetLoader(sheet));
		byte[] buf = new byte[1000];
		int offset = 0, calls = 0;
		// Parse gets the whole 1000-byte buffer on every call. The second call holds 894 new bytes
		// and then stale ones, so the parser must stop at the record's end.
		do {
			int read = Math.min(1000, rec.length - offset);
			System.arraycopy(rec, offset, buf, 0, read);
			offset += read;
			calls++;
		} while (p.Parse(buf));
		assertEquals(2, calls);
		for (String name : new String[] { "s0", "s99" }) {
			MSVStyle s = sheet.Style(name);
			assertEquals(0xFF365F91L, s.textColor);
			assertEquals(2, s.fontSize);
			assertEquals(3, s.bottomPadding);
			assertEquals(512 | 16 | 16384, s.mask);
		}
		assertNull(sheet.Style("s100"));
	}

	/**
	 * Records the types in flow order. When kill is set, the walk steps back to the node before
	 * each type 8 node, frees it and carries on from there.
	 */
	static String walk(MSVDocumentNode i, boolean kill) {
		String types = "";
		while (i != null) {
			types += i.Type();
			if (kill && i.Type() == 8) {
				MSVDocumentNode killNode = i;
				i = killNode.PrevInFlow();
				killNode.FreeMSVDocumentNode();
			}
			i = i.NextInFlow();
		}
		return types;
	}

	@Test
	public void removeMidWalk() {
		MSVDocumentNode root = MSVDocumentNode.Create(0);
		root.AppendChild(2).AppendChild(1);
		root.AppendChild(8).AppendChild(9);
		MSVDocumentNode div = root.AppendChild(2);
		div.AppendChild(8).AppendChild(9);
		div.AppendChild(1).SetText("b");
		// The flow order is 0 2 1 8 9 2 8 9 1. Freeing an 8 removes its 9 too, so the killing walk
		// gives "0218281", a later walk gives "02121", and the div's first child is now "b".
		assertEquals("0218281", walk(root, true));
		assertEquals("02121", walk(root, false));
		assertEquals("b", div.FirstChild().Text());
	}
}
