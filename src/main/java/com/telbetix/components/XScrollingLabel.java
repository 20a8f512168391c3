/*
 * Scrolling label whose text follows an XPath expression, evaluated through ContentCache on each
 * source update, and is reset when the stream stops.
 */
package com.telbetix.components;

import android.text.TextUtils;

import com.telbetix.ContentCache;

import java.util.Map;

public class XScrollingLabel extends ScrollingLabel implements XListener {
    public final static String TYPE = "XScrollingLabel";

    public String XText;

    public XScrollingLabel() {
        super(TYPE);
    }

    @Override
    public void parse(Map<String, Object> attributes) {
        super.parse(attributes);

        // Trimmed, so an expression made only of whitespace counts as empty and resets the text.
        XText = (String)attributes.get("XText");
        if ( XText != null) {
            XText = XText.trim();
        }
    }

    @Override
    public void onSourceUpdated() {
        if (!TextUtils.isEmpty(XText)) {
            String text = ContentCache.getInstance().getXPath(XText);

            // A missing result shows an empty label rather than the reset text.
            setText(text != null ? text : "");
        }
        else {
            resetText();
        }
    }

    @Override
    public void onStreamStopped() {
        resetText();
    }
}
