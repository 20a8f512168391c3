/*
 * Checks what client screens show and what their parts do: the splash, tab buttons and their state
 * colours, image loops, web pages and their reloads, contact buttons, and the places, sizes and
 * fonts of static parts. Colours are read with colorOf and state-list drawables with stateColor.
 * Intents the client starts are taken one at a time in order. Image loops and reloads are driven
 * by idling the main looper for set times.
 */
package com.telbetix;

import static com.telbetix.host.ClientHost.colorOf;
import static com.telbetix.host.ClientHost.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.AbsoluteLayout;
import android.widget.HorizontalScrollView;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.telbetix.clients.antenazg.AudioStreamActivity;
import com.telbetix.clients.antenazg.R;
import com.telbetix.host.HostedTest;

import java.io.File;
import java.nio.file.Files;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * What the screens show and what their parts do when tapped.
 */
@RunWith(RobolectricTestRunner.class)
public class ScreenTest extends HostedTest {
	/**
	 * Tab indexes in the antenazg config, in the order radio, news, contact.
	 */
	static final int RADIO = 0, NEWS = 1, CONTACT = 2;

	private Activity client;

	/**
	 * Each call takes the next started intent off the queue, so clicks and calls must pair up in
	 * order.
	 */
	private String nextStartedActivity() {
		Intent intent = shadowOf(client).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, intent.getAction());
		return intent.getDataString();
	}

	/**
	 * With no state given, the drawable gets an empty state set and shows its default. A
	 * ColorDrawable has its alpha masked off, so 0xff3060c0 becomes 0x3060c0.
	 */
	private static int stateColor(Drawable drawable, int... state) {
		drawable.setState(state);
		Drawable current = drawable.getCurrent();
		return current instanceof ColorDrawable ? ((ColorDrawable) current).getColor() & 0xffffff : colorOf(current);
	}

	@Test
	public void aSplashBannerReplacesTheSplashUntilTapped() throws Exception {
		client = host.start(AudioStreamActivity.class);
		ImageView splash = (ImageView) client.findViewById(R.id.splashsimage);
		assertEquals(View.VISIBLE, splash.getVisibility());
		int banner = colorOf(splash);
		// Either of two banner colours is accepted, so the test does not depend on which banner is
		// shown.
		assertTrue(banner == 0x3949ab || banner == 0xc0ca33);
		splash.performClick();
		assertEquals(View.GONE, splash.getVisibility());
	}

	@Test
	public void withoutItsConfigOrBannerAClientSaysSoOrHidesItsSplash() throws Exception {
		File config = file("config.plist"), saved = file("config.saved");
		// The config is moved aside here and put back before the third start.
		config.renameTo(saved);
		// With no config the client takes off its dialog and splash, and starts again after a stop.
		client = host.start(AudioStreamActivity.class);
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.GONE, client.findViewById(R.id.splashsimage).getVisibility());
		host.client.pause().stop().restart();

		// A config cut short builds no UI: the client says so and takes off its dialog.
		Files.write(config.toPath(), read("config.saved").substring(0, 2000).getBytes("UTF-8"));
		client = host.start(com.telbetix.clients.smoothjazz.AudioStreamActivity.class);
		assertEquals("Could not generate the UI", ShadowToast.getTextOfLatestToast());
		assertFalse(ShadowDialog.getLatestDialog().isShowing());
		assertEquals(View.VISIBLE, client.findViewById(R.id.splashsimage).getVisibility());

		config.delete();
		saved.renameTo(config);
		// With the config back but splash.xml gone, the UI still builds all three tabs and the
		// splash is hidden.
		file("splash.xml").delete();
		client = host.start(com.telbetix.clients.irsyad.AudioStreamActivity.class);
		assertEquals(3, host.tabHost().getTabWidget().getTabCount());
		assertEquals(View.GONE, client.findViewById(R.id.splashsimage).getVisibility());
	}

	@Test
	public void aTabButtonSwitchesTabs() throws Exception {
		client = host.start(AudioStreamActivity.class);
		View radio = host.tabHost().getTabWidget().getChildTabViewAt(RADIO);
		View news = host.tabHost().getTabWidget().getChildTabViewAt(NEWS);
		// The tab background and icon are state lists, with one colour each for selected, pressed
		// and the default state.
		assertEquals(0x3060c0, stateColor(radio.getBackground(), android.R.attr.state_selected));
		assertEquals(0xc06030, stateColor(radio.getBackground(), android.R.attr.state_pressed));
		assertEquals(0x202020, stateColor(radio.getBackground()));
		assertEquals(0xffeb3b, stateColor(((ImageView) radio).getDrawable(), android.R.attr.state_selected));
		assertEquals(0xff7043, stateColor(((ImageView) radio).getDrawable(), android.R.attr.state_pressed));
		assertEquals(0xb0bec5, stateColor(((ImageView) radio).getDrawable()));
		assertEquals(0x37474f, colorOf(news.getBackground()));

		host.showTab(NEWS);
		assertEquals(NEWS, host.tabHost().getCurrentTab());
		assertEquals(0x0277bd, colorOf(news.getBackground()));
		WebView page = (WebView) host.view(0);
		assertEquals(url + "news.html", shadowOf(page).getLastLoadedUrl());
		// The first GATracker log entry in this test is the event sent for showing the news tab.
		assertEquals("Sent event: app_tab_click, tab_show, News", ShadowLog.getLogsForTag("GATracker").get(0).msg);

		host.showTab(CONTACT);
		// Leaving the news tab clears its web view.
		assertTrue(shadowOf(page).wasClearViewCalled());
		ImageView icon = findImage((ViewGroup) host.tabHost().getTabWidget().getChildTabViewAt(CONTACT));
		assertEquals(0x43a047, colorOf(icon));
	}

	/**
	 * Returns the first ImageView among the direct children, or null when there is none.
	 */
	private static ImageView findImage(ViewGroup group) {
		for (int i = 0; i < group.getChildCount(); i++)
			if (group.getChildAt(i) instanceof ImageView)
				return (ImageView) group.getChildAt(i);
		return null;
	}

	@Test
	public void imageLoopsShowTheirImagesInTurnAndOpenTheirLinks() throws Exception {
		// A partner entry that links to news.html is added before the client reads loop.xml.
		edit("loop.xml", "</partners>", "<partner><url>" + url + "news.html</url></partner></partners>");
		client = host.start(AudioStreamActivity.class);
		host.showTab(NEWS);
		View sponsors = host.view(1), partners = host.view(2);
		assertEquals(0x8e24aa, colorOf(sponsors));
		assertEquals(0x5e35b1, colorOf(partners));
		sponsors.performClick();
		assertEquals(url + "news.html", nextStartedActivity());
		// Every five seconds each loop moves to its next image. The sponsor loop goes back to its
		// first colour after two steps, and each click opens the link of the image shown.
		idle(5000);
		assertEquals(0x00897b, colorOf(sponsors));
		assertEquals(0xfb8c00, colorOf(partners));
		partners.performClick();
		assertEquals(url + "about.html", nextStartedActivity());
		idle(5000);
		assertEquals(0x8e24aa, colorOf(sponsors));

		// The loops wait while the client is stopped and go on when it starts again.
		host.client.pause().stop();
		idle(5000);
		assertEquals(0x8e24aa, colorOf(sponsors));
		host.client.restart();
		idle(5000);
		assertEquals(0x00897b, colorOf(sponsors));
	}

	@Test
	public void aWebViewLoadsWhenShownAndReloads() throws Exception {
		client = host.start(AudioStreamActivity.class);
		host.showTab(NEWS);
		WebView page = (WebView) host.view(0);
		host.showTab(RADIO);
		// The page is set to about:blank by hand, so a later news.html shows that it was loaded
		// again.
		page.loadUrl("about:blank");
		host.showTab(NEWS);
		assertEquals(url + "news.html", shadowOf(page).getLastLoadedUrl());
		page.loadUrl("about:blank");
		// After 120 seconds the shown page is reloaded.
		idle(120000);
		assertEquals(url + "news.html", shadowOf(page).getLastLoadedUrl());
		// A hidden page is not reloaded.
		host.showTab(RADIO);
		page.loadUrl("about:blank");
		idle(120000);
		assertEquals("about:blank", shadowOf(page).getLastLoadedUrl());

		WebViewClient pages = shadowOf(page).getWebViewClient();
		// Starting a page shows a loading dialog.
		pages.onPageStarted(page, url + "news.html", null);
		assertTrue(ShadowDialog.getLatestDialog().isShowing());
		// A redirect starts the page again; one finish ends every loader.
		pages.onPageStarted(page, url + "news.html", null);
		pages.onPageFinished(page, url + "news.html");
		for (Dialog dialog : ShadowDialog.getShownDialogs())
			assertFalse(dialog.isShowing());
		// Links are not loaded in the web view: the call returns true and the link opens as a view
		// intent.
		assertTrue(pages.shouldOverrideUrlLoading(page, url + "about.html"));
		assertEquals(url + "about.html", nextStartedActivity());
	}

	@Test
	public void buttonsOpenTheDialerSmsMailAndBrowser() throws Exception {
		client = host.start(AudioStreamActivity.class);
		host.view(6).performClick();
		assertEquals(url + "about.html", nextStartedActivity());
		host.showTab(CONTACT);
		// On the contact tab, view 1 is a scroller whose first child holds the buttons, with
		// children 1, 2 and 3 being the dialer, SMS and mail.
		ViewGroup buttons = (ViewGroup) ((ViewGroup) host.view(1)).getChildAt(0);
		buttons.getChildAt(1).performClick();
		assertEquals("tel:+15550100", nextStartedActivity());
		buttons.getChildAt(2).performClick();
		// Peek leaves the intent in the queue, so the extra and the URI checked next come from the
		// same intent.
		Intent sms = shadowOf(client).peekNextStartedActivity();
		assertEquals("Please play my song", sms.getStringExtra("sms_body"));
		assertEquals("sms:+15550101", nextStartedActivity());
		buttons.getChildAt(3).performClick();
		assertEquals("mailto:studio@example.com?subject=Hello", nextStartedActivity());
	}

	@Test
	public void staticPartsTakeTheirPlacesSizesAndFonts() throws Exception {
		client = host.start(AudioStreamActivity.class);
		// The background image is placed at a size of 480 by 640.
		AbsoluteLayout.LayoutParams background = (AbsoluteLayout.LayoutParams) host.view(0).getLayoutParams();
		assertEquals(0x1c2833, colorOf(host.view(0)));
		assertEquals(480, background.width);
		assertEquals(640, background.height);
		TextView station = (TextView) host.view(2);
		AbsoluteLayout.LayoutParams place = (AbsoluteLayout.LayoutParams) station.getLayoutParams();
		assertEquals(110, place.y);
		assertEquals(40, place.height);
		assertEquals("Demo Radio", station.getText().toString());
		// The station label has a text size of 22, white text, centred text, a bold face and a
		// marquee.
		assertEquals(22f, station.getTextSize(), 0.01f);
		assertEquals(0xffffffff, station.getCurrentTextColor());
		assertEquals(Gravity.CENTER_HORIZONTAL, station.getGravity() & Gravity.HORIZONTAL_GRAVITY_MASK);
		assertEquals(Typeface.BOLD, station.getTypeface().getStyle());
		assertEquals(TextUtils.TruncateAt.MARQUEE, station.getEllipsize());

		host.showTab(CONTACT);
		TextView hello = (TextView) host.view(0);
		assertEquals(Typeface.ITALIC, hello.getTypeface().getStyle());
		// The contact greeting is italic, and its colour carries full alpha.
		assertEquals(0xffffc800, hello.getCurrentTextColor());
		HorizontalScrollView scroller = (HorizontalScrollView) host.view(1);
		assertEquals(480, scroller.getLayoutParams().width);
		// The SMS button sits at a left margin of 400 inside the scrolling row, whose scroller is
		// 480 wide.
		RelativeLayout.LayoutParams sms = (RelativeLayout.LayoutParams) ((ViewGroup) scroller.getChildAt(0)).getChildAt(2).getLayoutParams();
		assertEquals(400, sms.leftMargin);
	}
}
