/*
 * Checks the rules by which config dicts become objects. Tabs are ordered by OrderNum and layout
 * parts by Z-Index, and parts of unknown type or with no type are dropped. Sizes are accepted as
 * strings or numbers, colour channels are clamped, and font sizes and refresh times have minimums
 * and defaults. Each case builds a small dict with PListParser and passes it to the parse method
 * of the object being tested.
 */
package com.telbetix;

import static org.junit.Assert.assertEquals;

import android.graphics.Color;
import android.view.ViewGroup;

import com.telbetix.components.AppContainer;
import com.telbetix.components.ComponentUI;
import com.telbetix.components.Image;
import com.telbetix.components.ScrollingLabel;
import com.telbetix.components.StreamOptions;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.Map;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/**
 * The rules by which the config's parts are read.
 */
@RunWith(RobolectricTestRunner.class)
public class ParseRulesTest {

	/**
	 * Wraps the given key and value entries in a plist root dict.
	 */
	private static Map<String, Object> dict(String entries) throws Exception {
		return new PListParser().parse("<plist version=\"1.0\"><dict>" + entries + "</dict></plist>");
	}

	@Test
	public void tabsFollowOrderNumAndPartsFollowZIndexWithoutUnknownTypes() throws Exception {
		// A cache is set up before parsing, pointed at loopback port 1 with an empty size string.
		ContentCache.init(RuntimeEnvironment.getApplication(), "http://127.0.0.1:1/", "");
		AppContainer app = new AppContainer();
		// Second is listed before First, but OrderNum "1" puts First first. In First's layout,
		// Bottom with Z-Index 1 comes before Top with 5. Gadget, whose type is unknown, and
		// Untyped, which has no Type, are both left out.
		app.parse(dict("<key>AppProp</key><dict><key>MajorVersion</key><integer>2</integer>"
				+ "<key>MinorVersion</key><integer>7</integer><key>RefreshIntervalSeconds</key><integer>0</integer>"
				+ "<key>StreamBufferCount</key><integer>1</integer><key>StreamBufferSize</key><integer>1</integer></dict>"
				+ "<key>Second</key><dict><key>OrderNum</key><string>2</string><key>Layout</key><dict/></dict>"
				+ "<key>First</key><dict><key>OrderNum</key><string>1</string><key>Layout</key><dict>"
				+ "<key>Top</key><dict><key>Type</key><string>Image</string><key>Z-Index</key><integer>5</integer></dict>"
				+ "<key>Gadget</key><dict><key>Type</key><string>Gadget</string></dict>"
				+ "<key>Untyped</key><dict><key>Z-Index</key><integer>0</integer></dict>"
				+ "<key>Bottom</key><dict><key>Type</key><string>ScrollingLabel</string><key>FontSize</key><integer>9</integer>"
				+ "<key>Z-Index</key><integer>1</integer></dict></dict></dict>"));
		assertEquals(2, app.MajorVersion);
		assertEquals(7, app.MinorVersion);
		assertEquals("First", app.tabs.get(0).Key);
		assertEquals("Second", app.tabs.get(1).Key);
		List<String> parts = new ArrayList<String>();
		for (ComponentUI part : app.tabs.get(0).Layout)
			parts.add(part.Key);
		assertEquals(Arrays.asList("Bottom", "Top"), parts);
	}

	@Test
	public void sizesComeAsNumbersOrStringsAndDefaultToWrapContent() throws Exception {
		Image image = new Image();
		// Width comes as the string "120" and Height as an integer, and both end up as ints.
		image.parse(dict("<key>Width</key><string>120</string><key>Height</key><integer>60</integer>"));
		assertEquals(120, image.Width);
		assertEquals(60, image.Height);
		// A second parse without Width resets it to WRAP_CONTENT and Left to 0, so values from the
		// earlier parse do not carry over.
		image.parse(dict("<key>Top</key><integer>3</integer>"));
		assertEquals(ViewGroup.LayoutParams.WRAP_CONTENT, image.Width);
		assertEquals(3, image.Top);
		assertEquals(0, image.Left);
	}

	@Test
	public void coloursAreClampedAndNeedAllThreeChannels() throws Exception {
		// 300 is clamped to 255 and -5 to 0. If any channel is null, the default (7) is returned
		// instead.
		assertEquals(Color.rgb(255, 0, 128), ComponentUI.getColorOrDefault(300, -5, 128, 7));
		assertEquals(7, ComponentUI.getColorOrDefault(300, null, 128, 7));

		ScrollingLabel label = new ScrollingLabel();
		label.parse(dict("<key>FontSize</key><integer>2</integer>"));
		// A font size of 2 is raised to the minimum of 5.
		assertEquals(5, label.FontSize);
	}

	@Test
	public void songRefreshIsAtLeastOneSecondAndFifteenByDefault() throws Exception {
		StreamOptions options = new StreamOptions();
		// A refresh of 0 is raised to 1, 30 is kept, and a missing value gives 15.
		options.parse(dict("<key>StreamBR</key><integer>64</integer><key>CurrentSongRTSeconds</key><integer>0</integer>"));
		assertEquals(1, options.CurrentSongRefreshSeconds);
		options.parse(dict("<key>StreamBR</key><integer>64</integer><key>CurrentSongRTSeconds</key><integer>30</integer>"));
		assertEquals(30, options.CurrentSongRefreshSeconds);
		options.parse(dict("<key>StreamBR</key><integer>64</integer>"));
		assertEquals(15, options.CurrentSongRefreshSeconds);
	}
}
