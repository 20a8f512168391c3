/*
 * Link component whose target follows an XPath result from ContentCache. It falls back to the link
 * parsed from the layout when no expression is set or the stream stops, and every change ends in
 * updateVisibility.
 */
package com.telbetix.components;

import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;

import com.telbetix.ContentCache;
import com.telbetix.UIController;

import java.util.Map;

public class XWebLink extends WebLink implements View.OnClickListener, XListener {

	public static final String TYPE = "XWeb";

	public String XWebLink;

	private String staticLink;

	public XWebLink() {
		super(TYPE);
	}

	@Override
	public void parse(Map<String, Object> attributes) {
		super.parse(attributes);

		// Saved right after super.parse sets WebLink, so it can be restored later.
		staticLink = WebLink;

		XWebLink = (String)attributes.get("XWebLink");
		if ( XWebLink != null) {
			XWebLink = XWebLink.trim();
		}
	}

	@Override
	public View createView(UIController controller) {
		View v = super.createView(controller);

		// Runs after the view exists, so the initial link state is applied to it.
		updateVisibility();

		return v;
	}

	@Override
	public void onSourceUpdated() {
		if (!TextUtils.isEmpty(XWebLink)) {
			String link = ContentCache.getInstance().getXPath(XWebLink);

			if ( !TextUtils.isEmpty(link)) {

				this.WebLink = URLUtil.guessUrl(link);
			}
			else {
				// if we got empty string, just hide / disable the link
				this.WebLink = "";
			}
		}
		else {
			this.WebLink = staticLink;
		}

		updateVisibility();
	}

	@Override
	public void onStreamStopped() {
		WebLink = staticLink;
		updateVisibility();
	}

}
