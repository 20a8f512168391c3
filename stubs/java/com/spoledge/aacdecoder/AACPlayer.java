/*
 * Stand-in for the AAC decoder library's player, which no registry here serves. Decoding and sound
 * output are a device's, so this player only opens the stream on its own thread and reads its first
 * bytes, then keeps it open until stop(), telling its PlayerCallback of each step.
 */
package com.spoledge.aacdecoder;

import java.io.InputStream;
import java.net.URL;

public class AACPlayer {
	private final PlayerCallback playerCallback;
	/** The play that stop() ends; null when nothing plays. */
	private volatile Play current;

	public AACPlayer(PlayerCallback playerCallback) {
		this.playerCallback = playerCallback;
	}

	/**
	 * Starts playing the stream at the URL on a thread of its own and returns at once.
	 */
	public void playAsync(String url) {
		Play play = new Play(url);
		current = play;
		new Thread(play, "AACPlayer").start();
	}

	/**
	 * Ends the current play; its thread closes the stream and calls playerStopped.
	 */
	public void stop() {
		Play play = current;
		current = null;
		if (play != null)
			play.end();
	}

	private class Play implements Runnable {
		private final String url;
		private boolean ended = false;

		Play(String url) {
			this.url = url;
		}

		synchronized void end() {
			ended = true;
			notifyAll();
		}

		@Override
		public void run() {
			InputStream in = null;
			try {
				in = new URL(url).openStream();
				if (in.read(new byte[4096]) < 0)
					throw new java.io.EOFException("No data in " + url);
			} catch (Throwable t) {
				close(in);
				if (current == this)
					current = null;
				playerCallback.playerException(t);
				return;
			}
			synchronized (this) {
				// A play stopped before its stream came never started, so it tells nothing.
				if (ended) {
					close(in);
					return;
				}
			}
			long started = System.currentTimeMillis();
			playerCallback.playerStarted();
			synchronized (this) {
				while (!ended) {
					try {
						wait();
					} catch (InterruptedException e) {
						break;
					}
				}
			}
			close(in);
			playerCallback.playerStopped((int) (System.currentTimeMillis() - started));
		}

		private void close(InputStream in) {
			try {
				if (in != null)
					in.close();
			} catch (Exception e) {
			}
		}
	}
}
