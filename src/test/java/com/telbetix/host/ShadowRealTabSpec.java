package com.telbetix.host;

import android.widget.TabHost;

import org.robolectric.annotation.Implements;

/**
 * Lets the real TabHost.TabSpec run, as the real TabHost needs.
 */
@Implements(TabHost.TabSpec.class)
public class ShadowRealTabSpec {
}
