/*
 * Seek bar component that shows and sets playback volume on a 0 to 100 scale. parse reads the
 * required Width and Height and the optional background and foreground looks. createView builds
 * the SeekBar and swaps in those looks. It forwards user drags to the UIController as a fraction
 * and registers itself, so the controller can push the volume back through setVolume.
 */
package com.telbetix.components;

import android.graphics.Color;
import android.graphics.drawable.ClipDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.GradientDrawable;
import android.graphics.drawable.LayerDrawable;
import android.graphics.drawable.ShapeDrawable;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.SeekBar;

import com.telbetix.ContentCache;
import com.telbetix.UIController;

import java.util.Map;

public class VolumeController extends ComponentUI implements SizeParams {
	public static final String TYPE = "Volume";
	private static final int DEFAULT_VOLUME_GRANULARITY = 100;
	
	public VolumeController() {
		super(TYPE);
	}
	
	public int Width;
	public int Height;
	
	private Drawable backgroundDrawable;
	private Drawable foregroundDrawable;
	private SeekBar volumeController;
	private int volumeGranularity = DEFAULT_VOLUME_GRANULARITY;
	
	@Override
	public void parse(final Map<String, Object> properties) {
		super.parse(properties);
		
		// Width and Height are unboxed, so both keys must be present as Integers or parse throws.
		this.Width = (Integer)properties.get("Width"); 
		this.Height = (Integer)properties.get("Height");
		
		backgroundDrawable = createDrawable(properties, "Background");
		foregroundDrawable = createDrawable(properties, "Foreground");
		volumeGranularity = DEFAULT_VOLUME_GRANULARITY;
		
	}
	
	@Override
	public View createView(final UIController uiController) {
		volumeController = new SeekBar(uiController.getContext());
		volumeController.setMinimumWidth(ViewGroup.LayoutParams.FILL_PARENT);
		volumeController.setThumb(new ShapeDrawable());
		volumeController.setMax(volumeGranularity);
		// The bar starts at the midpoint until the controller calls setVolume.
		volumeController.setProgress(50);
		
		Drawable drawable = volumeController.getProgressDrawable();
		if(drawable instanceof LayerDrawable){
			LayerDrawable ld = (LayerDrawable)drawable;
			// Layer 1, the platform secondary progress, is kept as the middle layer between the new
			// background and foreground; layer 2 is the platform progress.
			Drawable progress = ld.getDrawable(1);
			
			Drawable background = null;
			if(backgroundDrawable != null)
				background = backgroundDrawable;
			else
				background = ld.getDrawable(0);
			
			Drawable foreground = null;
			if(foregroundDrawable != null)
				foreground = new ClipDrawable(foregroundDrawable, Gravity.LEFT, ClipDrawable.HORIZONTAL);
			else
				foreground = ld.getDrawable(2);
			
			LayerDrawable d = new LayerDrawable(new Drawable[]{background, progress, foreground});
			volumeController.setProgressDrawable(d);
		}
		
		volumeController.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener(){

			@Override
			public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
				// Only user drags are reported. Progress set through setVolume arrives with
				// fromUser false and does not echo back to the controller.
				if(fromUser) {
					
					// Progress is divided by the granularity, e.g. 37 of 100 is reported as 0.37.
					uiController.onVolumeChangedByUser( ((float)progress) / ((float)volumeGranularity) );
				}
			}

			@Override
			public void onStartTrackingTouch(SeekBar seekBar) {}
			@Override
			public void onStopTrackingTouch(SeekBar seekBar) {}});
		
		uiController.addVolumeController(this);
		
		return volumeController;
	}
	
	public void setVolume(float volume) {
		// Before createView the bar does not exist, so the call is ignored.
		if(volumeController !=  null) {
			// The value is rounded up, e.g. 0.372 gives 37.2, which becomes 38.
			int intVolume = (int) Math.ceil(volumeGranularity * volume);
			volumeController.setProgress(intVolume);
		}
	}

	@Override
	public int getWidth() {
		return Width;
	}
	@Override
	public int getHeight() {
		return Height;
	}

	private Drawable createDrawable(Map<String, Object> properties, String key) {
		String imagePropName = key + "Image";
		String colorPropName = key + "Color";
		
		Drawable drawable = null;
		
		if (properties.containsKey(imagePropName))
			drawable = ContentCache.getInstance().getDrawable(sanitizePath((String)properties.get(imagePropName)));

		if (drawable == null && properties.containsKey(colorPropName)) {
			String colorStr = (String)properties.get(colorPropName);
			// An empty color string leaves the drawable null, so createView keeps the platform's
			// default layer.
			if(!TextUtils.isEmpty(colorStr)) {
				int color = Color.parseColor(colorStr);
				// Both gradient stops use the same color, which gives a solid fill with 5-pixel
				// rounded corners.
				GradientDrawable gd = new GradientDrawable(GradientDrawable.Orientation.TOP_BOTTOM,
						new int[] { color, color });
				gd.setCornerRadius(5f);
	
				drawable = gd;
			}
		}
		
		return drawable;
	}
}
