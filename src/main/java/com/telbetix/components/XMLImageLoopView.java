/*
 * Image loop whose images and links come from an external XML document read during parse. Both
 * XPath queries share the XLoopImagesBanner prefix and run against the fetched document, and their
 * results are interleaved for the parent's parsePairs.
 */
package com.telbetix.components;

import android.util.Log;

import com.telbetix.ContentCache;

import java.util.ArrayList;
import java.util.Map;

public class XMLImageLoopView extends ImageLoopView {
	public static final String TYPE = "XMLImageLoopView";

    private String xImagesXML;
    private String xImagesBanner;
    private String xImagesBannerURL;
    private String xImagesBannerImage;

    public XMLImageLoopView() {
        super(TYPE);
    }

    @Override
    public void parse(Map<String, Object> attributes) {
        Log.v(TYPE, "parsing...");
        super.parse(attributes);
        Log.v(TYPE, "fetching " + attributes.get("XLoopImagesXML"));
        // The fetched result is the document passed to both getXPaths calls below.
        xImagesXML = ContentCache.getInstance().fetchExternalXML( (String)attributes.get("XLoopImagesXML"));
        xImagesBanner = (String)attributes.get("XLoopImagesBanner");
        xImagesBannerURL = (String)attributes.get("XLoopImagesBannerURL");
        xImagesBannerImage = (String)attributes.get("XLoopImagesBannerImage");

        String[] bURL = ContentCache.getInstance().getXPaths( xImagesBanner + xImagesBannerURL, xImagesXML);
        String[] bImage = ContentCache.getInstance().getXPaths( xImagesBanner + xImagesBannerImage, xImagesXML);

        // image / link pairs, image first
        ArrayList<String> args = new ArrayList<String>();
        // Paired by index while both arrays have an entry; an entry missing its link or image
        // shifts the pairs after it.
        for ( int i = 0; i < bURL.length && i < bImage.length; i++) {
            args.add(bImage[i]);
            args.add(bURL[i]);
        }

        // With three links and two images the loop stops at two, so parsePairs receives image0,
        // link0, image1, link1.
        parsePairs(args);
    }

}
