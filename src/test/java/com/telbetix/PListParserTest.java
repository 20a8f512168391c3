package com.telbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import java.text.SimpleDateFormat;
import java.util.Arrays;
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
				+ "<key>n</key><dict><key>inner</key><dict><key>k</key><string>v</string></dict></dict>"
				+ "<key>after</key><string>last</string></dict></plist>");
		assertEquals("text", root.get("s"));
		assertEquals(-3, root.get("i"));
		assertEquals(Boolean.TRUE, root.get("t"));
		assertEquals(Boolean.FALSE, root.get("f"));
		assertEquals(new SimpleDateFormat("yyyy-MM-dd HH:mm:ss").parse("2011-05-04 10:20:30"), root.get("d"));
		assertNull(root.get("bad"));
		assertEquals(Arrays.asList("x", 2, true), root.get("a"));
		Map<String, Object> inner = (Map<String, Object>) ((Map<String, Object>) root.get("n")).get("inner");
		assertEquals("v", inner.get("k"));
		assertEquals("last", root.get("after"));
		assertEquals(9, root.size());
	}

	@Test
	public void aDocumentWithoutARootDictGivesNull() throws Exception {
		assertNull(new PListParser().parse("<plist version=\"1.0\"></plist>"));
	}
}
