/*
 * Starts one client chosen by the "client" system property against the sample station and prints a
 * plain-text report of its screen. It waits until the service plays a stream and the cache holds
 * the current song XML. It then writes the station name, the tab titles, the shown tab's view
 * tree, the splash image, the latest toast and the playing stream. describe walks the view tree
 * recursively, while image and visibility turn drawables and visibility flags into short strings.
 * The host is closed in the finally block whether or not the launch succeeds.
 */
package com.telbetix;

import android.app.Activity;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsoluteLayout;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TabHost;
import android.widget.TextView;

import com.telbetix.clients.antenazg.R;
import com.telbetix.components.Tab;
import com.telbetix.host.ClientHost;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowToast;

/**
 * Starts one client under Robolectric against the sample station and prints what its screen
 * holds. Run by name only: mvn test -Dtest=ClientLauncher -Dclient=antenazg
 */
@RunWith(RobolectricTestRunner.class)
public class ClientLauncher {

	@Test
	public void launch() throws Exception {
		// The name becomes the package segment of the activity class, so a name with no matching
		// package makes Class.forName throw.
		String name = System.getProperty("client", "antenazg");
		final ClientHost host = new ClientHost(ClientHost.STATION);
		try {
			Activity client = host.start(Class.forName("com.telbetix.clients." + name + ".AudioStreamActivity")
					.asSubclass(Activity.class));
			// The result of the wait is not checked, so the report shows whatever state has been
			// reached by then.
			ClientHost.await(() -> host.api().getPlayingStream() != null
					&& ContentCache.getInstance().getCurrentSongXML() != null);
			ClientHost.idle(500);
			StringBuilder out = new StringBuilder("\nClient " + name + "\n");
			UIController controller = UIController.getInstance();
			TabHost tabHost = host.tabHost();
			// The station and tab lines appear only once a controller with a parsed app container
			// exists.
			if (controller != null && controller.appContainer != null) {
				out.append("Station: ").append(controller.appContainer.StationName).append("\nTabs:");
				for (Tab tab : controller.appContainer.tabs)
					out.append(' ').append(tab.Title);
				// The tab host's current index is used directly on the tabs list, so this relies
				// on both keeping the same order.
				out.append("\nShown tab: ").append(controller.appContainer.tabs.get(tabHost.getCurrentTab()).Title).append('\n');
				describe(tabHost.getCurrentView(), "  ", out);
			}
			View splash = client.findViewById(R.id.splashsimage);
			// This cast requires the splash id to name an ImageView in the client's layout.
			out.append("Splash: image ").append(image(((ImageView) splash).getDrawable())).append(' ').append(visibility(splash)).append('\n');
			out.append("Toast: ").append(ShadowToast.getTextOfLatestToast()).append('\n');
			out.append("Service plays: ").append(host.api().getPlayingStream()).append('\n');
			System.out.println(out);
		} finally {
			host.close();
		}
	}

	/**
	 * Writes one line per view, indented two more spaces for each level of depth. A line holds the
	 * class name and then, where they apply, the absolute position, the text, the image, the
	 * volume and the page URL, ending with the visibility. For example, a SeekBar at 10,20 with
	 * progress 40 of 100 gives "SeekBar at 10,20 volume 40/100 visible".
	 */
	private static void describe(View view, String indent, StringBuilder out) {
		out.append(indent).append(view.getClass().getSimpleName());
		if (view.getLayoutParams() instanceof AbsoluteLayout.LayoutParams) {
			AbsoluteLayout.LayoutParams lp = (AbsoluteLayout.LayoutParams) view.getLayoutParams();
			out.append(" at ").append(lp.x).append(',').append(lp.y);
		}
		if (view instanceof TextView)
			out.append(" text \"").append(((TextView) view).getText()).append('"');
		if (view instanceof ImageView)
			out.append(" image ").append(image(((ImageView) view).getDrawable()));
		if (view instanceof SeekBar)
			out.append(" volume ").append(((SeekBar) view).getProgress()).append('/').append(((SeekBar) view).getMax());
		if (view instanceof android.webkit.WebView)
			out.append(" page ").append(((android.webkit.WebView) view).getUrl());
		out.append(' ').append(visibility(view)).append('\n');
		// A WebView is a ViewGroup, but its children are not walked, so its line with the page URL
		// is the last one for it.
		if (view instanceof ViewGroup && !(view instanceof android.webkit.WebView))
			for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
				describe(((ViewGroup) view).getChildAt(i), indent + "  ", out);
	}

	/**
	 * Gives "none" when there is no drawable, when its current state is not a bitmap, or when the
	 * bitmap is null. Otherwise it gives the size and colour, so a 48 by 48 bitmap of colour
	 * 0x2e7d32 reads "48x48 #2e7d32". getCurrent picks the active child of a state-list drawable.
	 */
	private static String image(Drawable drawable) {
		if (drawable == null || !(drawable.getCurrent() instanceof BitmapDrawable)
				|| ((BitmapDrawable) drawable.getCurrent()).getBitmap() == null)
			return "none";
		BitmapDrawable bitmap = (BitmapDrawable) drawable.getCurrent();
		return bitmap.getIntrinsicWidth() + "x" + bitmap.getIntrinsicHeight()
				+ String.format(" #%06x", ClientHost.colorOf(bitmap));
	}

	private static String visibility(View view) {
		// Any state other than VISIBLE or GONE is reported as invisible.
		return view.getVisibility() == View.VISIBLE ? "visible" : view.getVisibility() == View.GONE ? "gone" : "invisible";
	}
}
