package com.telbetix;

import com.telbetix.components.StreamButtonImage;

/**
 * Listener to manage the interaction with the user.
 */
public interface OnUserActionListener {
    /**
     * Called when the user asks to start the stream.
     */
    public void onStartStream(StreamButtonImage btnPauseDownload);

    /**
     * Called when the user asks to stop the stream.
     */
    public void onStopStream();

    /**
     * Called when the user changes the volume.
     */
    public void onVolumeChangedByUser(float vol);
}
