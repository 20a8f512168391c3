/*
 * Checks that PListParser turns a plist root dict into a map of strings, Integers, Booleans,
 * Dates, lists and nested maps, and that a plist without a root dict parses to null.
 */
package com.telbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.time.Instant;
import java.util.Arrays;
import java.util.Collections;
import java.util.Date;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class PListParserTest {

	@SuppressWarnings("unchecked")
	@Test
	public void readsEachValueTypeArraysAndNestedDicts() throws Exception {
		Map<String, Object> root = new PListParser().parse("<?xml version=\"1.0\"?><plist version=\"1.0\"><dict>"
				+ "<key>s</key><string>text</string><key>i</key><integer>-3</integer>"
				+ "<key>t</key><true/><key>f</key><false/>"
				+ "<key>d</key><date>2011-05-04T10:20:30Z</date><key>bad</key><date>May 4</date>"
				+ "<key>a</key><array><string>x</string><integer>2</integer><true/></array>"
				+ "<key>tabs</key><array><dict><key>k</key><string>v1</string></dict><dict><key>k</key><integer>2</integer></dict></array>"
				+ "<key>n</key><dict><key>inner</key><dict><key>k</key><string>v</string></dict></dict>"
				+ "<key>after</key><string>last</string></dict></plist>");
		assertEquals("text", root.get("s"));
		// An integer element comes back as an Integer, so it equals the boxed -3.
		assertEquals(-3, root.get("i"));
		assertEquals(Boolean.TRUE, root.get("t"));
		assertEquals(Boolean.FALSE, root.get("f"));
		assertEquals(Date.from(Instant.parse("2011-05-04T10:20:30Z")), root.get("d"));
		// A date that is not in ISO form gives null, but its key is still stored.
		assertNull(root.get("bad"));
		assertEquals(Arrays.asList("x", 2, true), root.get("a"));
		// Dicts in an array keep their own values and go into the array.
		assertEquals(Arrays.asList(Collections.singletonMap("k", "v1"), Collections.singletonMap("k", 2)), root.get("tabs"));
		Map<String, Object> inner = (Map<String, Object>) ((Map<String, Object>) root.get("n")).get("inner");
		assertEquals("v", inner.get("k"));
		assertEquals("last", root.get("after"));
		// Ten keys are counted, including "bad" with its null value. "after" still being read
		// shows that parsing returns to the outer dict after nested dicts and arrays.
		assertEquals(10, root.size());
	}

	@Test
	public void aDocumentWithoutARootDictGivesNull() throws Exception {
		// The result is null rather than an empty map.
		assertNull(new PListParser().parse("<plist version=\"1.0\"></plist>"));
	}
}
