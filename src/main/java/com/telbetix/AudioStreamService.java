/*
 * An Android bound service that plays one network audio stream at a time, sending "audio/aac"
 * streams to an AACPlayer and every other type to a MediaPlayer. Clients call it through the AIDL
 * stub that onBind returns; startStream always stops first, then queues or starts the AAC URL, or
 * prepares the MediaPlayer asynchronously so that onPrepared starts it. For AAC, pendingStreamUrl
 * holds the requested URL, and the player callbacks promote it to playingStreamUrl, replay it
 * after a stop or retry it after an exception. Volume changes from the shared VolumeControl are
 * stored and passed on to registered remote listeners.
 */
package com.telbetix;

import android.app.Service;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.os.DeadObjectException;
import android.os.Handler;
import android.os.IBinder;
import android.os.RemoteException;
import android.util.Log;

import com.spoledge.aacdecoder.AACPlayer;
import com.spoledge.aacdecoder.PlayerCallback;
import com.tekle.oss.android.audio.VolumeControl;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

public class AudioStreamService extends Service implements MediaPlayer.OnPreparedListener, MediaPlayer.OnErrorListener {
	private final static String TAG = AudioStreamService.class.getSimpleName();
	public final static String ACTION_START = "com.telbetix.START_STREAMING_SERVICE";
	private AACPlayer aacPlayer;
	private MediaPlayer mediaPlayer;
	/**
	 * Returned by getPlayingStream and tested by onUnbind; null means no stream is playing or
	 * being prepared.
	 */
	private String playingStreamUrl = null;
	private boolean aacIsPlaying = false;
	private String pendingStreamUrl = null;
	/**
	 * Milliseconds of the latest start and stop requests; the AAC callbacks reset them to 0.
	 */
	private long lastPlayAction = 0;
	private long lastStopAction = 0;
	private float volume = 1f;
	/**
	 * Runs delayed AAC retries; stopStream removes every callback posted to it.
	 */
	private Handler handler = new Handler();
	private VolumeControl.VolumeChangeListener volumeChangeListener;
	
	private PlayerCallback aacPlayerCallback = new PlayerCallback() {
        @Override
        public void playerStarted() {
        	Log.v(TAG, "Player started - play()");
        	if (aacPlayer != null) {
		        synchronized (aacPlayer) { 
		        	aacIsPlaying = true;
		        	// Once both timestamps are back at 0, a stream that ends by itself still
		        	// passes the check in playerStopped and is played again.
		        	lastPlayAction = 0;
		        	playingStreamUrl = pendingStreamUrl;
		        }
        	}
        }

		@Override
		public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs) {}

        @Override
        public void playerStopped(int perf) {
        	Log.v(TAG, "Player stopped - stop()");
        	if (aacPlayer != null) {
		        synchronized (aacPlayer) {
		        	aacIsPlaying = false;
		        	// stopStream has already cleared the URL, which may since name a MediaPlayer
		        	// stream; only a stream that ended by itself still has its URL pending.
		        	if (pendingStreamUrl != null)
		        		playingStreamUrl = null;
		        	
		        	// If there is Play in the queue, start it
		            Log.v(TAG, lastPlayAction + "/" + lastStopAction);
		        	// startStream stops before it plays, so for example a stop at 1000 followed by
		        	// a play at 1005 gives 1005 >= 1000, and the queued URL starts as soon as the
		        	// old stream has stopped.
		        	if ((lastPlayAction >= lastStopAction) && (pendingStreamUrl != null)) {
		        		aacPlayer.playAsync(pendingStreamUrl);
		        	}
		        	lastStopAction = 0;
		        }
        	}
        }


        @Override
        public void playerException(Throwable t) {
        	aacIsPlaying = false;
        	playingStreamUrl = null;

        	// Restart stream after an exception, with a limited number of retries
        	if (pendingStreamUrl != null) {
        		// Postfix decrement: from 5 the test passes for 5 down to 0, giving six retries
        		// before the counter reaches -1; startStream resets it.
        		if (startRetries-- >= 0) {
	        		final String localStreamUrl = pendingStreamUrl;
	        		// Cleared during the delay so a playerStopped in that second does not replay
	        		// it as well.
	        		pendingStreamUrl = null;
	        		// The retry is delayed one second; a stop in that second cancels it, and it is
	        		// skipped if onDestroy has already cleared aacPlayer.
	        		handler.postDelayed(new Runnable() {
						@Override
						public void run() {
							if (aacPlayer != null) {
								aacPlayer.playAsync(localStreamUrl);
								// Restored so that playerStarted can copy it into
								// playingStreamUrl.
								pendingStreamUrl = localStreamUrl;
							}
						}
					}, 1000);
        		}
        	}
        }
    };

    /**
     * This is a list of callbacks that have been registered with the
     * service.
     */
    private List<VolumeChangeListener> listeners = new ArrayList<VolumeChangeListener>();

    /**
     * Pairs a stream URL with its MIME type in public fields.
     */
    class StreamInfo {
    	public String streamUrl;
    	public String streamType;

    	public StreamInfo(String streamUrl, String streamType) {
    		super();
    		this.streamUrl = streamUrl;
    		this.streamType = streamType;
    	}
    }
    
	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		Log.i(TAG, "MediaPlayer: " + intent.getAction());
		// The intent itself is only logged.
		return START_STICKY_COMPATIBILITY;
	}
	
	/**
	 * Handle clients unbinding
	 */
	@Override
	public boolean onUnbind(Intent intent) {
		super.onUnbind(intent);
		// The service stops itself only when nothing is playing; AAC sets playingStreamUrl only in
		// playerStarted, so an AAC stream still connecting does not keep it alive.
		boolean stopSelf = false;
		// If we didn't start streaming, we will never get a callback
		if (playingStreamUrl == null) {
			Log.v(TAG, "Stopping service");
			stopSelf();
			stopSelf = true;
		}
		return stopSelf;
	}
	
	@Override
	public void onPrepared(MediaPlayer player) {
		Log.i(TAG, "MediaPlayer: Start");
		player.start();
	}
	
	@Override
	public boolean onError(MediaPlayer player, int what, int extra) {
		Log.e(TAG, "MediaPlayer: Error");
		// Reset returns the player to idle so a later startStream can set a new data source;
		// returning true marks the error as handled.
		player.reset();
		playingStreamUrl = null;
		return true;
	}
	
	@Override
	public void onCreate() {
		super.onCreate();
		Log.i(TAG, "Service creating");
		// Both players must exist before VolumeControl is configured with the MediaPlayer.
		aacPlayer = new AACPlayer(aacPlayerCallback);
		mediaPlayer = new MediaPlayer();
		mediaPlayer.setOnPreparedListener(this);
		mediaPlayer.setOnErrorListener(this);

		// Configure volume control for the media player
		VolumeControl.sharedVolumeControl().configure(this, mediaPlayer);
		
		// Callback for volume change
		volumeChangeListener = new VolumeControl.VolumeChangeListener() {
			@Override
			public void volumeChanged(float volume) {
				// Stored so that a newly registered listener receives the current value at once.
				AudioStreamService.this.volume = volume;
				synchronized (listeners) {
					for (VolumeChangeListener listener : listeners) {
						try {
							listener.onVolumeChange(volume);
					    } catch (DeadObjectException ex) {
					    	// A listener whose process has died is logged, and the loop goes on to
					    	// notify the rest.
					    	Log.e(TAG, "Found a dead listener");
					    } catch (RemoteException ex) {
							Log.e(TAG, "Could not notify listeners", ex);
						}
					}
				}
			}
		};
		
		VolumeControl.sharedVolumeControl().addVolumeChangeListener(volumeChangeListener);
		VolumeControl.sharedVolumeControl().startVolumeMonitor();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		Log.i(TAG, "Service destroying");
		VolumeControl.sharedVolumeControl().removeVolumeChangeListener(volumeChangeListener);
		VolumeControl.sharedVolumeControl().stopVolumeMonitor();
		if (mediaPlayer != null) {
			mediaPlayer.release();
			mediaPlayer = null;
		}
		// Clearing aacPlayer turns a pending retry and later AAC callbacks into no-ops.
		if (aacPlayer != null) {
			aacPlayer.stop();
			aacPlayer = null;
		}
	}
	
	/**
	* A client is binding to the service with bindService()
	*
	*/
	@Override
	public IBinder onBind(Intent intent) {
	    return apiEndpoint;
	}

	private int startRetries = 5;
	private synchronized void startStream(String streamUrl, String streamType) {
		try {
			// Always start by stopping
			stopStream();
			// Reset is needed before setDataSource can be called on a player that has already been
			// used.
			mediaPlayer.reset();
			startRetries = 5;
			lastPlayAction = System.currentTimeMillis();
			
			Log.v(TAG, "StreamType: " + streamType);
			// The match ignores case, so "AUDIO/AAC" selects AACPlayer; a null or other type goes
			// to MediaPlayer.
			if ((streamType != null) && (streamType.compareToIgnoreCase("audio/aac") == 0)) {
				synchronized (aacPlayer) {
					// The previous AAC stream is still stopping, so only the URL is queued and
					// playerStopped starts it.
					if (aacIsPlaying) {
						pendingStreamUrl = streamUrl;
					}
					else {
						pendingStreamUrl = streamUrl;
						aacPlayer.playAsync(streamUrl);
					}
				}
	        }
			else // Assume MediaPLayer supported
			{
				mediaPlayer.setAudioStreamType(AudioManager.STREAM_MUSIC);
				mediaPlayer.setDataSource(streamUrl);
				mediaPlayer.prepareAsync();
				// Unlike AAC, the URL is reported at once, before preparation ends.
				playingStreamUrl = streamUrl;
			}
		} catch (IOException ex) {
			// setDataSource failed, so playingStreamUrl keeps the null set by stopStream.
			Log.e(TAG, "Error starting stream", ex);
		}
	}
	
	private synchronized void stopStream() {
		lastStopAction = System.currentTimeMillis();
		playingStreamUrl = null;
		// Nothing is queued any more, so the stopped AAC stream is not played again, nor retried.
		pendingStreamUrl = null;
		handler.removeCallbacksAndMessages(null);
		if (aacPlayer != null) {
			aacPlayer.stop();
		}
		// stop is called only while the MediaPlayer is playing, so a player that is idle or still
		// preparing is left as it is.
		if (mediaPlayer.isPlaying()) {
			mediaPlayer.stop();
		}
	}

    /**
     * The AudioStreamApi interface is defined through AIDL
     */
    private final AudioStreamApi.Stub apiEndpoint
            = new AudioStreamApi.Stub() {
        public void setVolume(float value) throws android.os.RemoteException
        {
        	AudioStreamService.this.volume = value;
        	// VolumeControl applies the value; the change reaches listeners through volumeChanged.
        	VolumeControl.sharedVolumeControl().setVolume(value);
        }

		@Override
		public void startStream(String streamUrl, String streamType)
				throws RemoteException {
			AudioStreamService.this.startStream(streamUrl, streamType);
		}
		
	    @Override
	    public void stopStream() throws RemoteException {
			AudioStreamService.this.stopStream();
	    }

    	@Override
		public String getPlayingStream() throws RemoteException {
			return playingStreamUrl;
		}

	    @Override
	    public void setOnVolumeChangeListener(VolumeChangeListener listener) throws RemoteException {
	        if (listener != null) {
                synchronized (listeners) {
                    listeners.add(listener);
                    // Sent under the same lock that volumeChanged uses, so this initial value and
                    // a change notification are never delivered at the same time; registering one
                    // listener twice adds it twice.
                    listener.onVolumeChange(volume);
                }
            }
	    }

	    @Override
	    public void removeOnVolumeChangeListener(VolumeChangeListener listener) throws RemoteException {
	        if (listener != null) {
                synchronized (listeners) {
                    listeners.remove(listener);
                }
            }
	    }
    };
}
