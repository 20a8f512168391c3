/*
 * Holds application-level version, station and stream-buffer settings read from a flat map. parse
 * first lets Component take Type from the map, then unboxes each numeric key, so any missing
 * numeric key throws a NullPointerException.
 */
package com.telbetix.components;

import java.util.Map;

public class AppProp extends Component {
	public static final String TYPE = "Application";

	public int MajorVersion;
	public int MinorVersion;
	public String StationName;
	public int RefreshIntervalSeconds;
	public int StreamBufferCount;
	public int StreamBufferSize;	

	public AppProp() {
		super(TYPE);
	}

	@Override
	public void parse(Map<String, Object> data) {
		super.parse(data);
		MajorVersion = (Integer)data.get("MajorVersion");
		MinorVersion = (Integer)data.get("MinorVersion");
		StationName = (String)data.get("StationName");
		RefreshIntervalSeconds = (Integer)data.get("RefreshIntervalSeconds");
		StreamBufferCount = (Integer)data.get("StreamBufferCount");
		StreamBufferSize = (Integer)data.get("StreamBufferSize");
	}
}
