package com.telbetix.components;

import android.graphics.drawable.Drawable;
import android.view.View;
import android.widget.ImageView;

import com.telbetix.ContentCache;
import com.telbetix.UIController;

import java.util.Map;

/**
 * Static image from the content cache; the base class for the tappable buttons.
 */
public class Image extends ComponentUI implements SizeParams {
	public static final String TYPE = "Image";

	public String Image;
	private String subType;
	private ImageView imageView;
	protected Drawable originalDrawable; 
	
	public Image() {
		this(TYPE);
	}
	
	public Image (String type) {
		super(type);
	}

	@Override
	public void parse(Map<String, Object> data) {
		super.parse(data);
		Image = (String)data.get("Image");
		Image = sanitizePath(Image);
		// The raw Type from the map is kept so StreamHeaderImage can get its special handling even
		// though it shares this class.
		subType = (String)data.get("Type");
	}

	/* (non-Javadoc)
	 * @see com.telbetix.components.ComponentUI#createView(UIController)
	 */
	@Override
	public View createView(final UIController uiController) {
		imageView = new ImageView(uiController.getContext());
		imageView.setAdjustViewBounds(true);
		// Only positive sizes cap the view; a WRAP_CONTENT value leaves the image unbounded.
		if (Width > 0) imageView.setMaxWidth(Width);
		if (Height > 0) imageView.setMaxHeight(Height);
				
		// Get the "updated" drawable
		originalDrawable = ContentCache.getInstance().getDrawable(Image);
		
		// Just in case there is an early start and the image does not exist yet
		if (originalDrawable == null) originalDrawable = ContentCache.getInstance().getBlankDrawable();
		
		// Set the image to the resolved drawable
		setDrawable(originalDrawable);
		        
		// Do special work for StreamHeaderImage
		if (subType != null && subType.equals("StreamHeaderImage")) uiController.addStreamHeader(this);
		return imageView;
	}
	
	/**
	 * Updates the currently displayed drawable
	 * @param drawable
	 */
	public void setDrawable(Drawable drawable) {
		// Update currently shown bitmap
		if (imageView != null && drawable != null)
			imageView.setImageDrawable(drawable);		
	}
	
	/**
	 * Resets the drawable with the original value 
	 */
	public void resetDrawable() {
		setDrawable(originalDrawable);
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
}
