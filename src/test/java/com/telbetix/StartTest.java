/*
 * Runs one start check for each client name: it loads that client's AudioStreamActivity by name
 * and starts it through the host. It then checks that no dialog is showing, that the station's
 * config.plist was cached, and that the three tabs exist with the first one selected. Finally it
 * waits for the AAC stream to play and checks that an analytics session was logged.
 */
package com.telbetix;

import static com.telbetix.host.ClientHost.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.app.Activity;

import com.telbetix.components.Tab;
import com.telbetix.host.HostedTest;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.ParameterizedRobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;

/**
 * Each of the eight clients starts against the sample station.
 */
@RunWith(ParameterizedRobolectricTestRunner.class)
public class StartTest extends HostedTest {
	/**
	 * The name pattern labels each run with its client name.
	 */
	@ParameterizedRobolectricTestRunner.Parameters(name = "{0}")
	public static List<Object[]> clients() {
		List<Object[]> clients = new ArrayList<Object[]>();
		// Each name must match a package under com.telbetix.clients.
		for (String name : new String[] { "admin", "antenazg", "centerslo", "irsyad", "luvasia", "popjazzradio", "slounge", "smoothjazz" })
			clients.add(new Object[] { name });
		return clients;
	}

	private final String client;

	public StartTest(String client) {
		this.client = client;
	}

	@Test
	public void startsFromTheStationConfig() throws Exception {
		// Class.forName throws if that package has no AudioStreamActivity, and asSubclass throws
		// if the class is not an Activity.
		host.start(Class.forName("com.telbetix.clients." + client + ".AudioStreamActivity").asSubclass(Activity.class));
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		// The content URL joins path_URL, path_username and the 480x800 device.
		assertTrue(Arrays.asList(host.app.fileList()).contains(CACHED + "config.plist"));
		List<String> titles = new ArrayList<String>();
		for (Tab tab : UIController.getInstance().appContainer.tabs)
			titles.add(tab.Title);
		assertEquals(Arrays.asList("Radio", "News", "Contact"), titles);
		assertEquals(3, host.tabHost().getTabWidget().getTabCount());
		assertEquals(0, host.tabHost().getCurrentTab());
		// await runs the main looper for up to 10 s, so the check allows for playback starting
		// late.
		assertTrue(await(() -> aac.equals(host.api().getPlayingStream())));
		// Only the first log line under the tracker's tag is checked, so the session must start
		// before anything else is tracked.
		assertTrue(ShadowLog.getLogsForTag("GoogleAnalyticsTracker").get(0).msg.startsWith("startNewSession UA-0000000-0"));
	}
}
