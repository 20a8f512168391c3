package com.telbetix.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowViewGroup;

/**
 * Lets the real TabHost run in place of Robolectric's, whose addTab puts the indicators in the
 * TabHost instead of its TabWidget and never shows a tab's content.
 */
@Implements(TabHost.class)
public class ShadowRealTabHost extends ShadowViewGroup {
}
