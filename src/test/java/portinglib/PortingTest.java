/*
 * Checks the porting layer's line breaking, string table, resources and image table on the running
 * phone, which Phone.take provides before each test. lineEnd turns a sample string into a width in
 * font 0, so each expectation reads as the break within the width of that sample.
 */
package portinglib;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import org.junit.Before;
import org.junit.Test;

/**
 * The rules the porting layer adds: line breaking, the string table, resource and record-store
 * lookup, the image table. Runs on the phone for its fonts and record stores.
 */
public class PortingTest {
	private static final int FONT = 0;

	@Before
	public void takePhone() throws Exception {
		userapp.Phone.take();
	}

	private static int lineEnd(String text, int start, String fits) {
		return Renderer.findLineBreak(text, start, FONT, Renderer.stringWidth(FONT, fits));
	}

	@Test
	public void linesBreakAfterTheLastWordThatFits() {
		// "ccc" does not fit in full, so the line ends at 7, before the space after "bbb".
		assertEquals(7, lineEnd("aaa bbb ccc", 0, "aaa bbb c"));
		assertEquals(7, lineEnd("aaa bbb ccc", 0, "aaa bbb"));
		// The result is an index into the whole text: from 4 the line ends at 11.
		assertEquals("from start", 11, lineEnd("aaa bbb ccc ddd", 4, "bbb ccc d"));
	}

	@Test
	public void linesBreakAtNewlinesCutLongWordsAndEndAtTheText() {
		assertEquals(2, lineEnd("aa\nbb cc", 0, "aa bb cc"));
		assertEquals("a word wider than the line", 3, lineEnd("abcdefgh ij", 0, "abc"));
		assertEquals("never at its start", 4, lineEnd(" abcdef", 0, " abc"));
		// A width of 0 still takes one character, so a line always advances.
		assertEquals("always one character", 1, Renderer.findLineBreak("abc", 0, FONT, 0));
		assertEquals(8, lineEnd("aa bb cc", 0, "aa bb cc dd"));
		// When the rest fits, the break is the text's length, 8.
		assertEquals(8, lineEnd("aa bb cc", 3, "aa bb cc dd"));
	}

	@Test
	public void nextLineSkipsOneSpaceOrNewline() {
		assertEquals(3, StringTable.nextLineStart("ab cd", 2));
		assertEquals(3, StringTable.nextLineStart("ab\ncd", 2));
		// Only one of the two spaces is skipped, giving 3.
		assertEquals(3, StringTable.nextLineStart("ab  cd", 2));
		assertEquals(2, StringTable.nextLineStart("abcd", 2));
		assertEquals(2, StringTable.nextLineStart("ab", 2));
	}

	@Test
	public void stringTableReadsLinesByIdWithEscapedNewlines() {
		assertEquals("Loading", StringTable.get(3));
		String help = StringTable.get(13);
		assertTrue(help.indexOf("\n\n") > 0);
		assertEquals(-1, help.indexOf('\\'));
		// An unknown id gives an empty string.
		assertEquals("", StringTable.get(5000));
	}

	@Test
	public void resourcesComeFromTheJarThenTheRecordStore() {
		byte[] config = Resources.load(99);
		assertNotNull(config);
		// 157 ints of 4 bytes each.
		assertEquals(157 * 4, config.length);
		assertNull(Resources.load(12345));
		// An id not in the jar is saved to the record store, and a second save replaces the first
		// data.
		assertTrue(Resources.save(200, new byte[] { 1, 2, 3 }, null));
		assertArrayEquals(new byte[] { 1, 2, 3 }, Resources.load(200));
		assertTrue(Resources.save(200, new byte[] { 4, 5 }, null));
		assertArrayEquals(new byte[] { 4, 5 }, Resources.load(200));
	}

	@Test
	public void imageSizesComeFromTheImageTable() {
		// Triples of image id, width and height.
		int[] idWidthHeight = { 0, 16, 16, 22, 16, 16, 24, 16, 16, 25, 14, 14, 372, 14, 14, 572, 8, 8, 581, 40, 6,
				588, 5, 6, 591, 5, 5, 609, 6, 8, 611, 8, 6, 643, 176, 8, 645, 176, 110, 650, 120, 60 };
		for (int i = 0; i < idWidthHeight.length; i += 3) {
			int id = idWidthHeight[i];
			assertEquals("width of " + id, idWidthHeight[i + 1], Renderer.imageWidth(id));
			assertEquals("height of " + id, idWidthHeight[i + 2], Renderer.imageHeight(id));
		}
	}
}
