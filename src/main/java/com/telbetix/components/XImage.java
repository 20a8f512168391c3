/*
 * Image component whose picture is replaced by a drawable looked up through ContentCache on each
 * source update, and put back when the stream stops.
 */
package com.telbetix.components;

import android.graphics.drawable.Drawable;
import android.text.TextUtils;

import com.telbetix.ContentCache;

import java.util.Map;

public class XImage extends Image implements XListener {
    public final static String TYPE = "XImage";

    public String XImage;

    public XImage() {
        this(TYPE);
    }

    /**
     * Lets subclasses pass their own type name.
     */
    public XImage(String type) {
        super(type);
    }

    @Override
    public void parse(Map<String, Object> attributes) {
        super.parse(attributes);

        XImage = (String)attributes.get("XImage");
    }

    @Override
    public void onSourceUpdated() {
        Drawable tmp = null;

        if (!TextUtils.isEmpty(XImage)) {
            String path = sanitizePath(
                    ContentCache.getInstance().getXPath(this.XImage)
            );

            tmp = ContentCache.getInstance().getDrawable(path);
        }

        // An empty XImage expression or a missing drawable falls back to originalDrawable.
        setDrawable(tmp != null ? tmp : originalDrawable);
    }

    @Override
    public void onStreamStopped() {
        resetDrawable();
    }

}
