/*
 * Stand-in for the audio library's volume control, which no registry here serves. It keeps the
 * volume as the system's music volume and, while its monitor runs, watches that volume on the main
 * looper and tells its listeners of each change, also of one made outside the app.
 */
package com.tekle.oss.android.audio;

import android.content.Context;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.Handler;
import android.os.Looper;

import java.util.ArrayList;
import java.util.List;

public class VolumeControl {
	private static final long MONITOR_INTERVAL_MS = 250;
	private static VolumeControl shared;

	public interface VolumeChangeListener {
		/** @param volume the new volume, from 0 to 1 */
		public void volumeChanged(float volume);
	}

	private AudioManager audioManager;
	private final List<VolumeChangeListener> listeners = new ArrayList<VolumeChangeListener>();
	private Handler handler;
	private int lastVolume = -1;

	public static synchronized VolumeControl sharedVolumeControl() {
		if (shared == null)
			shared = new VolumeControl();
		return shared;
	}

	public void configure(Context context, MediaPlayer mediaPlayer) {
		audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);
	}

	/** @param volume from 0 to 1 */
	public void setVolume(float volume) {
		int max = audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
		audioManager.setStreamVolume(AudioManager.STREAM_MUSIC, Math.round(volume * max), 0);
	}

	public void addVolumeChangeListener(VolumeChangeListener listener) {
		listeners.add(listener);
	}

	public void removeVolumeChangeListener(VolumeChangeListener listener) {
		listeners.remove(listener);
	}

	public void startVolumeMonitor() {
		if (handler != null)
			handler.removeCallbacks(monitor);
		handler = new Handler(Looper.getMainLooper());
		lastVolume = -1;
		handler.post(monitor);
	}

	public void stopVolumeMonitor() {
		if (handler != null)
			handler.removeCallbacks(monitor);
		handler = null;
	}

	private final Runnable monitor = new Runnable() {
		public void run() {
			int volume = audioManager.getStreamVolume(AudioManager.STREAM_MUSIC);
			if (volume != lastVolume) {
				lastVolume = volume;
				float value = (float) volume / audioManager.getStreamMaxVolume(AudioManager.STREAM_MUSIC);
				for (VolumeChangeListener listener : new ArrayList<VolumeChangeListener>(listeners))
					listener.volumeChanged(value);
			}
			handler.postDelayed(this, MONITOR_INTERVAL_MS);
		}
	};
}
