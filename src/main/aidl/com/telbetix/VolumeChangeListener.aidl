package com.telbetix;

/**
 * Told by AudioStreamService of every change of the volume, from 0 to 1.
 */
interface VolumeChangeListener {
	void onVolumeChange(float volume);
}
