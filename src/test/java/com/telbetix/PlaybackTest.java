/*
 * Checks playback as a user drives it through a client: stream buttons, autostart, a new client
 * attaching to a stream that is already playing, the volume slider, the now-playing label and
 * background play after the client is gone. The shared MP3, AAC, STOP, PLAY and similar names are
 * used as view indexes and expected colours. The service outlives each client, so a test can
 * destroy one client and start another against the same stream.
 */
package com.telbetix;

import static com.telbetix.host.ClientHost.await;
import static com.telbetix.host.ClientHost.colorOf;
import static com.telbetix.host.ClientHost.idle;
import static com.telbetix.host.ClientHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.view.View;
import android.widget.SeekBar;
import android.widget.TextView;

import com.telbetix.clients.antenazg.AudioStreamActivity;
import com.telbetix.host.HostedTest;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Playing streams: buttons, autostart and reattach, volume, now playing, background play.
 */
@RunWith(RobolectricTestRunner.class)
public class PlaybackTest extends HostedTest {
	/**
	 * Reads what the service reports as playing, or null when nothing plays.
	 */
	private String playing() throws Exception {
		return host.api().getPlayingStream();
	}

	@Test
	public void aStreamButtonStartsItsStreamAndStopsTheOther() throws Exception {
		host.start(AudioStreamActivity.class);
		assertTrue(await(() -> aac.equals(playing())));
		// Clicking the MP3 button while AAC plays switches to MP3 and swaps both button colours.
		host.view(MP3).performClick();
		assertEquals(mp3, playing());
		assertEquals(STOP, colorOf(host.view(MP3)));
		assertEquals(PLAY, colorOf(host.view(AAC)));
		assertEquals(0x6a1b9a, colorOf(host.view(HEADER)));
		// The stopped AAC stream is not played again once its player reports the stop.
		settle(1500);
		assertEquals(mp3, playing());

		// A second click on the button of the playing stream stops it.
		host.view(MP3).performClick();
		assertNull(playing());
		assertEquals(PLAY, colorOf(host.view(MP3)));
		assertEquals(0x607d8b, colorOf(host.view(HEADER)));
	}

	@Test
	public void aClientShowsTheStreamThatTheServiceAlreadyPlays() throws Exception {
		host.start(AudioStreamActivity.class);
		host.view(MP3).performClick();
		// After the first client is destroyed, a client from another package shows the MP3 stream
		// the service is still playing.
		host.client.pause().stop().destroy();
		host.start(com.telbetix.clients.smoothjazz.AudioStreamActivity.class);
		assertEquals(mp3, playing());
		assertEquals(STOP, colorOf(host.view(MP3)));
		assertEquals(PLAY, colorOf(host.view(AAC)));
	}

	@Test
	public void withNoNetworkNothingStarts() throws Exception {
		ConnectivityManager connectivity = (ConnectivityManager) host.app.getSystemService(Context.CONNECTIVITY_SERVICE);
		// A null active network makes the client show a toast and start nothing.
		shadowOf(connectivity).setActiveNetworkInfo(null);
		host.start(AudioStreamActivity.class);
		assertEquals("No network connection", ShadowToast.getTextOfLatestToast());
		settle(100);
		assertNull(playing());
		assertEquals(PLAY, colorOf(host.view(AAC)));
	}

	@Test
	public void theSliderAndTheServiceShareTheVolume() throws Exception {
		host.start(AudioStreamActivity.class);
		SeekBar slider = (SeekBar) host.view(VOLUME);
		// The listener is called directly with fromUser true. Slider 80 gives stream volume 12,
		// and stream volume 3 gives slider 20, so each 20 steps of the slider match 3 steps of the
		// stream.
		shadowOf(slider).getOnSeekBarChangeListener().onProgressChanged(slider, 80, true);
		AudioManager audio = (AudioManager) host.app.getSystemService(Context.AUDIO_SERVICE);
		assertEquals(12, audio.getStreamVolume(AudioManager.STREAM_MUSIC));
		// A change made outside the app reaches the slider too.
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 3, 0);
		idle(500);
		assertEquals(20, slider.getProgress());
		// A destroyed service no longer watches the volume.
		host.service.destroy();
		audio.setStreamVolume(AudioManager.STREAM_MUSIC, 9, 0);
		idle(500);
		assertEquals(20, slider.getProgress());
	}

	@Test
	public void nowPlayingFollowsTheSongXml() throws Exception {
		host.start(AudioStreamActivity.class);
		TextView song = (TextView) host.view(SONG);
		// The label shows artist and title from song_aac.xml, and the buy button opens about.html.
		assertTrue(await(() -> song.getText().toString().equals("The AAC Band - First Light")));
		assertEquals(0x00838f, colorOf(host.view(COVER)));
		assertEquals(View.VISIBLE, host.view(BUY).getVisibility());
		host.view(BUY).performClick();
		Intent browser = shadowOf(host.client.get()).getNextStartedActivity();
		assertEquals(url + "about.html", browser.getDataString());

		edit("song_aac.xml", "First Light", "Second Wind");
		// After the song XML is edited, ten seconds of looper time bring the new title.
		idle(10000);
		assertTrue(await(() -> song.getText().toString().equals("The AAC Band - Second Wind")));

		// Clicking AAC while it plays stops it, and the label, cover and buy button fall back to
		// the no-song state.
		host.view(AAC).performClick();
		assertEquals("Live from the demo station", song.getText().toString());
		assertEquals(0x9e9e9e, colorOf(host.view(COVER)));
		assertEquals(View.INVISIBLE, host.view(BUY).getVisibility());
	}

	@Test
	public void leavingAClientKeepsTheStreamUntilTheServiceIsUnboundWithNothingPlaying() throws Exception {
		host.start(AudioStreamActivity.class);
		host.view(MP3).performClick();
		host.client.pause().stop().destroy();
		Intent intent = new Intent(AudioStreamService.ACTION_START);
		// Destroying the client leaves exactly one unbound connection.
		assertEquals(1, shadowOf(host.app).getUnboundServiceConnections().size());
		// While a stream plays, onUnbind returns false and the service keeps running. Once it is
		// stopped, onUnbind returns true and the service stops itself.
		assertFalse(host.service.get().onUnbind(intent));
		assertFalse(shadowOf(host.service.get()).isStoppedBySelf());
		assertEquals(mp3, playing());

		host.api().stopStream();
		assertTrue(host.service.get().onUnbind(intent));
		assertTrue(shadowOf(host.service.get()).isStoppedBySelf());
	}
}
