/*
 * Shows the preferences from the preferences XML resource and stores them in
 * "audiostream_preferences", the file the admin activity reads to override username and device.
 */
package com.telbetix.clients.admin;

import android.os.Bundle;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.telbetix.clients.antenazg.R;

public class AudioStreamPreferencesActivity extends PreferenceActivity {
	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		PreferenceManager prefMgr = this.getPreferenceManager();
		prefMgr.setSharedPreferencesName("audiostream_preferences");

		addPreferencesFromResource(R.xml.preferences);
	}
}
