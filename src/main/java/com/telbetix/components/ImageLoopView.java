package com.telbetix.components;

import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.webkit.URLUtil;

import com.telbetix.ContentCache;
import com.telbetix.OnActiveListener;
import com.telbetix.UIController;
import com.telbetix.UpdatableComponent;

import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * Cycles through images, each with an optional link, every LoopInterval seconds, through a WebLink
 * view; the loop waits while its tab is deactivated, as it is while the screen is stopped.
 */
public class ImageLoopView 
	extends ComponentUI 
	implements SizeParams, UpdatableComponent, OnActiveListener {
	public static final int MESSAGE_LOOP_NEXT = 1;

	private class Data {
		public String webLink;
		public Drawable drawable;
	}
	
	public static final String TYPE = "ImageLoopView";
	
	public int LoopInterval;	
	protected int loopIndex = 0;
	private List<Data> loopData = new ArrayList<Data>();
	protected WebLink webLink;

	/**
	 * The handler is bound to the thread that creates the component, so parsing must happen on the
	 * main thread.
	 */
	protected Handler loopHandler = new Handler(new Handler.Callback(){

		@Override
		public boolean handleMessage(Message msg) {
			boolean consumed = false;
			if (msg.what == MESSAGE_LOOP_NEXT) {
				consumed = true;
				showNextView();
			}
			return consumed;
		}});

	public ImageLoopView() {
		this(TYPE);
	}

	public ImageLoopView(String type) {
		super(type);
	}
	
	protected void parsePairs(ArrayList<String> pairs) {
		webLink = new WebLink();
		int maxWidth = 0;
		int maxHeight = 0;
		
		// LoopImages alternates image path and link; if the count is odd, the last image has no
		// link.
		for (Iterator<String> i = pairs.iterator(); i.hasNext(); ) {
			String image = sanitizePath(i.next());

			Data d = new Data();
			d.drawable = ContentCache.getInstance().getDrawable(image);			
			
			// Just in case there is an early start and the image does not exist yet
			if (d.drawable == null) d.drawable = ContentCache.getInstance().getBlankDrawable();
			maxWidth = Math.max(maxWidth, d.drawable.getIntrinsicWidth());
			maxHeight = Math.max(maxHeight, d.drawable.getIntrinsicHeight());
			
			if (i.hasNext()) {
				String link = i.next();
				link = URLUtil.guessUrl(link);
				d.webLink = link;
			}
			
			loopData.add(d);
		}
		// A size that is missing or not positive falls back to the largest intrinsic image size;
		// for example, images 300x100 and 200x150 give 300x150.
		if (Width <= 0) Width = maxWidth;
		if (Height <= 0) Height = maxHeight;
	}
	
	/* (non-Javadoc)
	 * @see com.telbetix.components.Component#parse(java.util.Map)
	 */
	@SuppressWarnings("unchecked")
	@Override
	public void parse(Map<String, Object> data) {
		super.parse(data);
		// LoopInterval is required; a missing value throws during unboxing.
		LoopInterval = (Integer)data.get("LoopInterval");

		ArrayList<String> pairs = (ArrayList<String>)data.get("LoopImages");
		if (pairs != null) parsePairs(pairs);
	}

	/* (non-Javadoc)
	 * @see com.telbetix.components.ComponentUI#createView(com.telbetix.UIController)
	 */
	@Override
	public View createView(UIController _uiController) {

		// createView needs LoopImages to have been parsed: webLink is null otherwise, and
		// restartLoop fails on an empty list.
		View view = webLink.createView(_uiController);
		restartLoop();
		_uiController.addOnActiveListener(this);
		return view;
	}
	
	private void restartLoop() {
		// Show the first image
		loopIndex = 0;

		// Make the first data available
		Data d = loopData.get(loopIndex);
		webLink.WebLink = d.webLink;
		webLink.setDrawable(d.drawable);
		
		 //Start the loop
		loopHandler.removeMessages(MESSAGE_LOOP_NEXT);
		loopHandler.sendEmptyMessageDelayed(MESSAGE_LOOP_NEXT, LoopInterval * 1000);
	}
	
	
	protected void showNextView() {
		// Select the next slide
		loopIndex = ++loopIndex % loopData.size();
		
		// Make the link of that data available
		Data d = loopData.get(loopIndex);
		webLink.WebLink = d.webLink;
		webLink.setDrawable(d.drawable);

		// Rearm loop routine
		loopHandler.removeMessages(MESSAGE_LOOP_NEXT);
		loopHandler.sendEmptyMessageDelayed(MESSAGE_LOOP_NEXT, LoopInterval * 1000);
	}

	/* (non-Javadoc)
	 * @see com.telbetix.components.SizeParams#getWidth()
	 */
	@Override
	public int getWidth() {
		return Width;
	}

	/* (non-Javadoc)
	 * @see com.telbetix.components.SizeParams#getHeight()
	 */
	@Override
	public int getHeight() {
		return Height;
	}

	@Override
	public void onActivated() {
		loopHandler.removeMessages(MESSAGE_LOOP_NEXT);
		loopHandler.sendEmptyMessageDelayed(MESSAGE_LOOP_NEXT, LoopInterval * 1000);
	}

	@Override
	public void onDeactivated() {
		loopHandler.removeMessages(MESSAGE_LOOP_NEXT);
	}

	/* (non-Javadoc)
	 * @see com.telbetix.UpdatableComponent#onPropertiesUpdated(com.telbetix.UpdatableComponent)
	 */
	@Override
	public void onPropertiesUpdated(UpdatableComponent updatedInstance) {
		
		if (updatedInstance instanceof ImageLoopView) {
			// Only the images and links are replaced; LoopInterval and the size are kept from this
			// instance.
			loopData = ((ImageLoopView)updatedInstance).loopData;
			
			restartLoop();
		}
	}
}
