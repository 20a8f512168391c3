/*
 * Checks where a running client takes its files from, which can be assets, private storage or the
 * station server, and how they are kept, refreshed and purged. It also checks that the admin
 * client's preferences choose the station folder and that its menu opens the preferences and
 * empties the cache. Files are seeded into private storage before a client starts, and the station
 * files are edited or deleted to see which source wins.
 */
package com.telbetix;

import static com.telbetix.host.ClientHost.await;
import static com.telbetix.host.ClientHost.colorOf;
import static com.telbetix.host.ClientHost.idle;
import static com.telbetix.host.ClientHost.settle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.preference.EditTextPreference;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import com.telbetix.clients.admin.AudioStreamPreferencesActivity;
import com.telbetix.clients.antenazg.AudioStreamActivity;
import com.telbetix.clients.antenazg.R;
import com.telbetix.host.ClientHost;
import com.telbetix.host.HostedTest;

import java.io.File;
import java.io.FileOutputStream;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.fakes.RoboMenu;

/**
 * Where the content comes from, how it is kept and refreshed, and the admin client's menu.
 */
@RunWith(RobolectricTestRunner.class)
public class ContentTest extends HostedTest {

	private List<String> cached() {
		return Arrays.asList(host.app.fileList());
	}

	/**
	 * Copies a station file into private storage under the given name, so the cache holds it
	 * before any client starts.
	 */
	private void keep(String name, File content) throws Exception {
		FileOutputStream out = host.app.openFileOutput(name, Context.MODE_PRIVATE);
		out.write(Files.readAllBytes(content.toPath()));
		out.close();
	}

	@Test
	public void aNewMinorVersionOfTheConfigTakesEffectWhileTheClientIsStarted() throws Exception {
		host.start(AudioStreamActivity.class);
		host.showTab(1);
		View sponsors = host.view(1);
		assertEquals(0x8e24aa, colorOf(sponsors));
		edit("config.plist", "<key>MinorVersion</key><integer>0</integer>", "<key>MinorVersion</key><integer>1</integer>");
		edit("config.plist", "<string>loop1.png</string>", "<string>xloop2.png</string>");

		// Even 120 seconds of looper time leave the sponsor loop unchanged while the client is
		// stopped, so no refresh is picked up then.
		host.client.pause().stop();
		settle(120000);
		settle(10);
		assertEquals(0x8e24aa, colorOf(sponsors));
		host.client.start();
		// Only after the client starts again and about 31 seconds pass does the loop show the
		// image from the new minor version.
		idle(31000);
		assertTrue(await(() -> colorOf(sponsors) == 0xfb8c00));
	}

	@Test
	public void filesComeFromAssetsThenStorageThenTheServerAndUnaskedOnesArePurged() throws Exception {
		// The cache is seeded with background.png holding call.png's bytes, web.png holding
		// sms.png's bytes, and an unprefixed stale.png. The station's own background.png is then
		// deleted.
		keep(CACHED + "background.png", file("call.png"));
		keep(CACHED + "web.png", file("sms.png"));
		keep("stale.png", file("sms.png"));
		file("background.png").delete();
		host.start(AudioStreamActivity.class);
		// The background keeps the colour it has in ScreenTest although the server copy is gone
		// and the stored copy holds other bytes, so it comes from the assets.
		assertEquals(0x1c2833, colorOf(host.view(0)));
		assertEquals(0x4527a0, colorOf(host.view(6)));
		assertTrue(cached().contains(CACHED + "play_aac.png"));
		// With the server copy deleted, getDrawable still returns the stored copy's colour.
		file("play_aac.png").delete();
		assertEquals(0x2e7d32, colorOf(ContentCache.getInstance().getDrawable("play_aac.png")));

		// Destroying the client purges stale.png because nothing asked for it, while web.png and
		// the config stay.
		host.client.pause().stop().destroy();
		assertFalse(cached().contains("stale.png"));
		assertTrue(cached().contains(CACHED + "web.png"));
		assertTrue(cached().contains(CACHED + "config.plist"));
	}

	@Test
	public void theAdminClientsPreferencesChooseTheStation() throws Exception {
		// The copied demo/android-480x800 tree is moved to other/android-320x480 beside the demo
		// station and renamed "Other Radio", and the relative edit path reaches that moved config.
		ClientHost.copyOfStation(folder.newFolder("copy"));
		new File(station, "other").mkdir();
		new File(folder.getRoot(), "copy/demo/android-480x800").renameTo(new File(station, "other/android-320x480"));
		edit("../../other/android-320x480/config.plist", "Demo Radio", "Other Radio");

		// The username and device preferences name the station folders, here the moved copy.
		host.app.getSharedPreferences("audiostream_preferences", 0).edit()
				.putString("username", "other").putString("device", "android-320x480").commit();
		host.start(com.telbetix.clients.admin.AudioStreamActivity.class);
		assertEquals("Other Radio", UIController.getInstance().appContainer.StationName);
	}

	@Test
	public void theAdminMenuOpensThePreferencesAndPurgesTheCache() throws Exception {
		Activity client = host.start(com.telbetix.clients.admin.AudioStreamActivity.class);
		Menu menu = new RoboMenu(client);
		// The real menu is inflated into a RoboMenu so that its items can be selected by id.
		client.onCreateOptionsMenu(menu);
		client.onOptionsItemSelected(menu.findItem(R.id.menu_item_preferences));
		Intent preferences = shadowOf(client).getNextStartedActivity();
		assertEquals(AudioStreamPreferencesActivity.class.getName(), preferences.getComponent().getClassName());

		// setup runs the preferences screen through its lifecycle, and setting the text is enough
		// to store it in audiostream_preferences.
		AudioStreamPreferencesActivity screen = Robolectric.buildActivity(AudioStreamPreferencesActivity.class, preferences).setup().get();
		((EditTextPreference) screen.findPreference("device")).setText("android-320x480");
		SharedPreferences saved = host.app.getSharedPreferences("audiostream_preferences", 0);
		assertEquals("android-320x480", saved.getString("device", null));

		MenuItem purge = menu.findItem(R.id.menu_item_purge);
		assertTrue(cached().contains(CACHED + "config.plist"));
		// The purge item removes every private file, including the config.plist that the start
		// cached.
		client.onOptionsItemSelected(purge);
		assertEquals(0, host.app.fileList().length);
	}
}
