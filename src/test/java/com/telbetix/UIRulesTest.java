/*
 * Checks the controller's rules against the antenazg client, each test on its own fresh copy of
 * the station. The tests cover two buttons that share one stream, a tap with no network, and a
 * stream restarted while its song XML is still loading. They also check that a config whose major
 * version has risen is fetched but not applied.
 */
package com.telbetix;

import static com.telbetix.host.ClientHost.await;
import static com.telbetix.host.ClientHost.colorOf;
import static com.telbetix.host.ClientHost.idle;
import static com.telbetix.host.ClientHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;
import android.view.View;

import com.sun.net.httpserver.HttpServer;
import com.telbetix.clients.antenazg.AudioStreamActivity;
import com.telbetix.host.HostedTest;

import java.net.InetSocketAddress;
import java.util.concurrent.Executors;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * The controller's and the builder's rules: stream buttons, the network, song XML ticks, config
 * versions.
 */
@RunWith(RobolectricTestRunner.class)
public class UIRulesTest extends HostedTest {
	/**
	 * Z-Index written into the copied button below, so the copy is view 10 of the first tab.
	 */
	static final int AAC_AGAIN = 10;

	@Test
	public void everyButtonOfAStreamPlaysAndStopsWithIt() throws Exception {
		String config = read("config.plist");
		// Cuts out the AAC button's entry, which runs from its key up to the MP3 key; this relies
		// on StreamAac coming before StreamMp3 in the file.
		String button = config.substring(config.indexOf("<key>StreamAac</key>"), config.indexOf("<key>StreamMp3</key>"));
		// The copy is renamed and moved from Z-Index 7 to 10 but keeps the same stream, so both
		// buttons follow it.
		edit("config.plist", "<key>StreamMp3</key>", button.replace("StreamAac", "StreamAacAgain")
				.replace("<integer>7</integer>", "<integer>10</integer>") + "<key>StreamMp3</key>");
		host.start(AudioStreamActivity.class);
		assertTrue(await(() -> colorOf(host.view(AAC_AGAIN)) == STOP));
		assertEquals(STOP, colorOf(host.view(AAC)));
		// The AAC stream is already playing after start, so this tap stops it and both buttons go
		// back to the play image.
		host.view(AAC_AGAIN).performClick();
		assertEquals(PLAY, colorOf(host.view(AAC)));
		assertEquals(PLAY, colorOf(host.view(AAC_AGAIN)));
	}

	@Test
	public void withNoNetworkATappedStreamStaysStopped() throws Exception {
		host.start(AudioStreamActivity.class);
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// With no active network info, the app sees no connection.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		host.view(MP3).performClick();
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		assertEquals(PLAY, colorOf(host.view(MP3)));
		assertEquals(PLAY, colorOf(host.view(AAC)));
		// After the tap no stream plays at all, and both buttons show the play image.
		assertNull(host.api().getPlayingStream());
	}

	@Test
	public void aStreamRestartedWhileItsSongXmlIsFetchedKeepsOneRefreshChain() throws Exception {
		byte[] song = read("song_aac.xml").getBytes("UTF-8");
		// Port 0 lets the system pick a free port, which is then written into the config.
		HttpServer slowSongs = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
		// A pooled executor lets overlapping requests each wait their 500 ms side by side.
		slowSongs.setExecutor(Executors.newCachedThreadPool());
		slowSongs.createContext("/", exchange -> {
			try {
				Thread.sleep(500);
			} catch (InterruptedException e) {
			}
			exchange.sendResponseHeaders(200, song.length);
			exchange.getResponseBody().write(song);
			exchange.close();
		});
		slowSongs.start();
		edit("config.plist", url + "song_aac.xml", "http://127.0.0.1:" + slowSongs.getAddress().getPort() + "/");
		try {
			host.start(AudioStreamActivity.class);
			// The first tap stops the stream that plays after start, and the second starts it
			// again while the first song fetch is still pending.
			host.view(AAC).performClick();
			host.view(AAC).performClick();
			idle(10);
			Thread.sleep(1200);
			// Clears the log so that only fetches from the following 10 s are counted.
			ShadowLog.clear();
			idle(10000);
			Thread.sleep(1200);
			// A second refresh chain would log a second fetch in this window.
			assertEquals(1, ShadowLog.getLogsForTag("ContentCache").stream().filter(log -> log.msg.startsWith("Fetching current song")).count());
		} finally {
			// Stopped in finally so the port is released even when an assertion fails.
			slowSongs.stop(0);
		}
	}

	@Test
	public void aNewMajorVersionOfTheConfigIsNotApplied() throws Exception {
		host.start(AudioStreamActivity.class);
		host.showTab(1);
		View sponsors = host.view(1);
		edit("config.plist", "<key>MajorVersion</key><integer>1</integer>", "<key>MajorVersion</key><integer>2</integer>");
		edit("config.plist", "<key>MinorVersion</key><integer>0</integer>", "<key>MinorVersion</key><integer>1</integer>");
		edit("config.plist", "<string>loop1.png</string>", "<string>xloop2.png</string>");
		// Runs the main looper for 31 s so that the app checks the config again.
		idle(31000);
		assertTrue(await(() -> ContentCache.getInstance().getConfig().contains("xloop2.png")));
		settle(100);
		// The view still shows the image with colour 0x8e24aa, so the new image name was cached
		// but not used.
		assertEquals(0x8e24aa, colorOf(sponsors));
	}
}
