package com.telbetix;

import com.telbetix.VolumeChangeListener;

/**
 * The remote interface of AudioStreamService, returned by its onBind.
 */
interface AudioStreamApi {
	void setVolume(float value);
	void startStream(String streamUrl, String streamType);
	void stopStream();
	String getPlayingStream();
	void setOnVolumeChangeListener(VolumeChangeListener listener);
	void removeOnVolumeChangeListener(VolumeChangeListener listener);
}
