/*
 * Holds the stream address, type, bit rate and current-song polling settings parsed from a
 * property map.
 */
package com.telbetix.components;

import java.util.Map;

public class StreamOptions extends Component {
	public static final String TYPE = "StreamOptions";
	
	public StreamOptions() {
		super(TYPE);
	}

	public String Stream;
	public String StreamType;
	public int StreamBR;
	public String CurrentSongXML;
	public int CurrentSongRefreshSeconds;
	
	@Override
	public void parse(Map<String, Object> properties) {
		super.parse(properties);
		
		this.Stream = (String)properties.get("Stream");
		this.StreamType = (String)properties.get("StreamType");
		// StreamBR is unboxed, so the key must be present as an Integer or parse throws.
		this.StreamBR = (Integer)properties.get("StreamBR");
		this.CurrentSongXML = (String)properties.get("CurrentSongXML");
		Integer tmpRefreshSeconds = (Integer)properties.get("CurrentSongRTSeconds");
		// The refresh interval is clamped to at least one second, e.g. 0 becomes 1 and 30 stays
		// 30; a missing value defaults to 15.
		if (tmpRefreshSeconds != null)
			this.CurrentSongRefreshSeconds = 
				(tmpRefreshSeconds > 1)
				? tmpRefreshSeconds
				: 1;
		else
			this.CurrentSongRefreshSeconds = 15;
	}
}
