/*
 * Stand-in for the AAC decoder library's player callback, which no registry here serves: the
 * events that AACPlayer reports to its user.
 */
package com.spoledge.aacdecoder;

public interface PlayerCallback {
	public void playerStarted();

	public void playerPCMFeedBuffer(boolean isPlaying, int bufSizeMs, int bufCapacityMs);

	public void playerStopped(int perf);

	public void playerException(Throwable t);
}
