/*
 * Builds the app configuration from one parsed map. The "AppProp" entry fills the station and
 * stream settings, every other top-level key becomes a Tab named by that key, and the tabs are
 * then sorted by OrderNum in ascending order.
 */
package com.telbetix.components;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.Set;

public class AppContainer extends Component {
	public static final String TYPE = "AppContainer";

	public int MajorVersion;
	public int MinorVersion;
	public String StationName;
	public String AutostartStream;
	public int RefreshIntervalSeconds;
	public int StreamBufferCount;
	public int StreamBufferSize;
	public List<Tab> tabs = new ArrayList<Tab>();

	public AppContainer() {
		super(TYPE);
	}
	
	/**
	 * Each Integer field is unboxed into an int, so a missing numeric key throws a
	 * NullPointerException, while a missing string key just leaves its field null.
	 */
	public void parseAppProps(Map<String, Object> data) {		
		Map<String, Object> appProp = (Map<String, Object>)data.get("AppProp");

		MajorVersion = (Integer)appProp.get("MajorVersion");
		MinorVersion = (Integer)appProp.get("MinorVersion");
		StationName = (String)appProp.get("StationName");
		AutostartStream = (String)appProp.get("AutostartStream");
		RefreshIntervalSeconds = (Integer)appProp.get("RefreshIntervalSeconds");
		StreamBufferCount = (Integer)appProp.get("StreamBufferCount");
		StreamBufferSize = (Integer)appProp.get("StreamBufferSize");
		SplashBannerXML = (String)appProp.get("SplashBannerXML");
		SplashBannerImagesXPath = (String)appProp.get("SplashBannerImagesXPath");
	}
	public String SplashBannerImagesXPath;
	public String SplashBannerXML;

	/**
	 * This does not call Component.parse, so Type keeps "AppContainer". The tabs list is not
	 * cleared, so a second call appends a second set of tabs.
	 */
	@Override
	public void parse(Map<String, Object> data) {
		parseAppProps(data);
		Set<String> keySet = data.keySet();
		
		for (String key: keySet) {
			if (key.compareTo("AppProp") == 0)
				continue;
			Map<String, Object> innerData = (Map<String, Object>)data.get(key);
			Tab t = new Tab();
			t.Key = key;
			t.parse(innerData);

			tabs.add(t);
        }
		
		// Sort tabs by OrderNum
		Collections.sort(tabs, new Comparator<Tab>() {

			@Override
			public int compare(Tab lhs, Tab rhs) {
				return lhs.OrderNum.compareTo(rhs.OrderNum);
			}
		});
	}
}
