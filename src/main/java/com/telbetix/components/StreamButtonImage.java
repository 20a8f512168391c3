/*
 * Image component acting as a play/stop toggle for the stream described by its StreamOptions.
 * parse reads the options and the image paths. createView wires the click handler, keeps the
 * parsed image as the stopped image, loads the playing and header images from ContentCache and
 * registers the button with the controller. createView must therefore run before any click or
 * state change.
 */
package com.telbetix.components;

import android.graphics.drawable.Drawable;
import android.util.Log;
import android.view.View;
import android.widget.ImageView;

import com.telbetix.ContentCache;
import com.telbetix.UIController;

import java.util.Map;

/**
 * Play/stop toggle button; UIController keeps the registered buttons and drives their images
 * through toPlayingState and toStoppedState.
 */
public class StreamButtonImage extends Image implements View.OnClickListener {
	public static final String TYPE = "StreamButtonImage";
	
	public StreamButtonImage() {
		super(TYPE);
	}

	public Drawable imageHeader;
	
	private ImageView imageView;
	private Drawable imagePlaying;
	private Drawable imageStopped;

	public StreamOptions StreamOptions;
	public String Title;
	public String ImagePlaying;
	public String HeaderImage;
	
	private boolean playing = false;
	private UIController uiController;
	
	@Override
	public void parse(Map<String, Object> properties) {
		super.parse(properties);
		
		StreamOptions streamOptions = new StreamOptions();
		streamOptions.parse((Map<String, Object>)properties.get("StreamOptions"));
		this.StreamOptions = streamOptions;
		
		this.ImagePlaying = sanitizePath((String)properties.get("ImagePlaying"));
		this.HeaderImage = sanitizePath((String)properties.get("HeaderImage"));
		this.Title = (String) properties.get("Title");
	}

	@Override
	public View createView(UIController uiController) {
		this.uiController = uiController;
		
		ImageView imageView = (ImageView) super.createView(uiController);
		imageView.setOnClickListener(this);
		
		this.imageView = imageView;
		// The drawable that Image put into the view becomes the stopped-state image, so
		// toStoppedState can restore it.
		imageStopped = imageView.getDrawable();
		
		this.imagePlaying = ContentCache.getInstance().getDrawable(ImagePlaying);
		this.imageHeader = ContentCache.getInstance().getDrawable(HeaderImage);

		uiController.addStreamButton(this);
		
		return imageView;
	}
	
	@Override
	public void onClick(View v) {
		// The new state is computed before onStopStream because that call may reset this.playing
		// through toStoppedState.
		boolean playing = !this.playing;
		
		// Every click stops the current stream first. A click on a playing button therefore only
		// stops, while a click on a stopped button stops and then starts this one.
		uiController.onStopStream();
		this.playing = playing;
		// toggle
		if (playing) {
			uiController.onStartStream(this);
			// The analytics event is sent only on play and only when the controller has a tracker;
			// its label is this component's Key.
			if(uiController.getTracker() != null) {
				Log.v("GATracker", "Sent event: stream_btn_click, play, " + this.Key);
				uiController.getTracker().trackEvent("stream_btn_click", "play", this.Key, -1);
			}
		}
	}
	
	public void toPlayingState() {
		playing = true;
		if (this.imagePlaying != null)
			this.imageView.setImageDrawable(this.imagePlaying);
	}
	
	public void toStoppedState() {
		playing = false;
		if (this.imageStopped != null)
			this.imageView.setImageDrawable(this.imageStopped);
	}
	
}
