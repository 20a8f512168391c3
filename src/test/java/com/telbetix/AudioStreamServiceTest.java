/*
 * Drives the stream service through the API that a client holds. Each test first starts a client
 * activity and waits until it plays the AAC stream, then asks for other streams and checks what
 * the service reports as playing. Streams are made to fail by pointing at files that do not yet
 * exist under the test URL and copying them in later. The number of retry passes run before a copy
 * therefore decides whether a later attempt still finds the file.
 */
package com.telbetix;

import static com.telbetix.host.ClientHost.await;
import static com.telbetix.host.ClientHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.media.MediaPlayer;

import com.telbetix.host.HostedTest;

import java.nio.file.Files;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/**
 * The service's queueing and retries of AAC streams, and its MediaPlayer errors.
 */
@RunWith(RobolectricTestRunner.class)
public class AudioStreamServiceTest extends HostedTest {
	private AudioStreamApi api;

	/**
	 * Every test starts with the aac stream already playing, because setup waits for the client's
	 * autostart to reach it.
	 */
	@Before
	public void startService() throws Exception {
		host.start(com.telbetix.clients.centerslo.AudioStreamActivity.class);
		api = host.api();
		assertTrue(await(() -> aac.equals(api.getPlayingStream())));
	}

	/** Lets the player's thread fail, then runs the main looper over the service's retry delay. */
	private static void retry(int times) throws Exception {
		// The passes are counted in fixed 1000 ms steps. If this step changes, the counts in the
		// tests no longer line up with the service's retry delay.
		for (int i = 0; i < times; i++)
			settle(1000);
	}

	@Test
	public void anAacStartWaitsForTheStreamBeforeItToStop() throws Exception {
		api.startStream(aac + "?next", "audio/aac");
		assertTrue(await(() -> (aac + "?next").equals(api.getPlayingStream())));
		api.stopStream();
		// Two passes give the stop time to take effect after the switch, after which nothing
		// plays.
		retry(2);
		assertNull(api.getPlayingStream());
	}

	@Test
	public void aFailedAacStreamIsTriedSixTimesMore() throws Exception {
		api.startStream(url + "late.aac", "audio/aac");
		retry(3);
		// The file appears only after three passes, and the wait shows that a later retry still
		// picks it up.
		Files.copy(file("stream.aac").toPath(), file("late.aac").toPath());
		assertTrue(await(() -> (url + "late.aac").equals(api.getPlayingStream())));

		api.startStream(url + "never.aac", "audio/aac");
		// After twelve passes the retries are used up, so a copy made afterwards is never played.
		retry(12);
		Files.copy(file("stream.aac").toPath(), file("never.aac").toPath());
		retry(2);
		assertNull(api.getPlayingStream());

		// A stop made while a retry waits cancels it.
		api.startStream(url + "stopped.aac", "audio/aac");
		// A zero settle lets the first attempt run before the stop, so the stop lands while a
		// retry is waiting.
		settle(0);
		api.stopStream();
		Files.copy(file("stream.aac").toPath(), file("stopped.aac").toPath());
		retry(2);
		assertNull(api.getPlayingStream());
	}

	@Test
	public void aMediaPlayerErrorEndsTheStream() throws Exception {
		api.startStream(mp3, "audio/mpeg");
		assertEquals(mp3, api.getPlayingStream());
		// The error callback is called directly with a fresh MediaPlayer rather than the playing
		// one, and the stream still ends.
		host.service.get().onError(new MediaPlayer(), MediaPlayer.MEDIA_ERROR_UNKNOWN, 0);
		assertNull(api.getPlayingStream());
	}
}
