package com.telbetix;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;

import com.telbetix.host.HostedTest;

import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.Arrays;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The content cache's rules: failed downloads, kept config and song XML, XPath, purges.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentCacheTest extends HostedTest {
	private ContentCache cache;

	@Before
	public void initCache() {
		// Each test gets a fresh cache, and init is called again mid-test to point the cache at
		// another server.
		cache = ContentCache.init(host.app, url, "480x800");
	}

	private boolean cached(String name) {
		return Arrays.asList(host.app.fileList()).contains(name);
	}

	@Test
	public void aFailedDownloadGivesNothingAndKeepsNothing() throws Exception {
		assertNull(cache.getDrawable("missing.png"));
		assertFalse(cached(CACHED + "missing.png"));
		// Loopback port 1 serves here as an address where the connection is expected to fail.
		assertNull(ContentCache.init(host.app, "http://127.0.0.1:1/", "480x800").getDrawable("web.png"));

		// A download that the connection drops midway is not kept either.
		try (ServerSocket server = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
			new Thread(() -> {
				try (Socket socket = server.accept()) {
					InputStream request = socket.getInputStream();
					// Reads the request until four CR or LF bytes arrive in a row, which is the
					// blank line that ends HTTP headers. Any other byte resets the count to zero.
					for (int c = 0, ends = 0; ends < 4 && (c = request.read()) >= 0; ends = c == '\r' || c == '\n' ? ends + 1 : 0)
						;
					// The header promises 100000 bytes, but only the eight bytes of "<partial"
					// follow, so the body is cut short.
					socket.getOutputStream().write("HTTP/1.1 200 OK\r\nContent-Length: 100000\r\n\r\n<partial".getBytes());
					Thread.sleep(500);
					// A linger time of zero makes the close send a TCP reset instead of an orderly
					// end, so the client sees a broken connection.
					socket.setSoLinger(true, 0);
				} catch (Exception e) {
				}
			}).start();
			cache = ContentCache.init(host.app, "http://127.0.0.1:" + server.getLocalPort() + "/", "480x800");
			assertNull(cache.getDrawable("cut.png"));
			assertFalse(cached("127.0.0.1:" + server.getLocalPort() + "_-_cut.png"));
		}
	}

	@Test
	public void theConfigIsKeptWhenItChangesAndFallsBackToTheCachedCopy() throws Exception {
		// The first check reports a change because nothing has been compared yet, and an immediate
		// second check reports none.
		assertTrue(cache.isModifiedConfig());
		assertFalse(cache.isModifiedConfig());
		edit("config.plist", "Demo Radio", "New Radio");
		assertTrue(cache.isModifiedConfig());
		String config = cache.getConfig();

		file("config.plist").delete();
		// With the server copy gone, the asserts show that the flagged form reports no change on
		// this cache. A fresh cache then reports a change only with the flag, and getConfig still
		// returns the copy stored before.
		assertFalse(cache.isModifiedConfig(true));
		cache = ContentCache.init(host.app, url, "480x800");
		assertFalse(cache.isModifiedConfig());
		assertTrue(cache.isModifiedConfig(true));
		assertEquals(config, cache.getConfig());
	}

	@Test
	public void theSongXmlKeepsItsLastGoodValue() throws Exception {
		assertTrue(cache.isModifiedCurrentSongXML(url + "song_aac.xml"));
		assertFalse(cache.isModifiedCurrentSongXML(url + "song_aac.xml"));
		// A missing song XML reports no change and leaves the last good XML in place for getXPath.
		assertFalse(cache.isModifiedCurrentSongXML(url + "missing.xml"));
		assertEquals("The AAC Band - First Light", cache.getXPath("/song/title"));
		assertTrue(cache.isModifiedCurrentSongXML(url + "song_mp3.xml"));
		assertEquals("cover_mp3.png", cache.getXPath("/song/cover"));
	}

	@Test
	public void xpathsWithNoMatchOrBadXml() {
		// getXPath gives "" both for no match and for broken XML. getXPaths tells them apart,
		// giving an empty array for no match and null for broken XML.
		assertEquals("", cache.getXPath("/song/none", "<song><title>t</title></song>"));
		assertEquals("", cache.getXPath("/song/title", "<song><title>"));
		assertEquals(0, cache.getXPaths("/song/none", "<song/>").length);
		assertNull(cache.getXPaths("/song", "<song>"));
	}

	@Test
	public void onlyAnAuthorizedPurgeDeletesAndOnlyFilesNotAskedFor() throws Exception {
		host.app.openFileOutput(CACHED + "web.png", Context.MODE_PRIVATE).close();
		host.app.openFileOutput("stale", Context.MODE_PRIVATE).close();
		// Marking starts with init, and getDrawable records web.png as asked for. An execute
		// before authorize deletes nothing. After authorize, only files that were not asked for
		// are removed, while purgeCache removes every file.
		cache.initDynamicPurge();
		cache.getDrawable("web.png");
		cache.executeDynamicPurge();
		assertTrue(cached("stale"));
		cache.authorizeDynamicPurge();
		cache.executeDynamicPurge();
		assertFalse(cached("stale"));
		assertTrue(cached(CACHED + "web.png"));
		cache.purgeCache();
		assertEquals(0, host.app.fileList().length);
	}
}
