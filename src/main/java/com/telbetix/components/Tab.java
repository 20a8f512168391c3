/*
 * Layout that also serves as a tab: besides its child components it builds a tab icon and a tab
 * button whose images switch with pressed and selected state. parse loads all icons and background
 * drawables from ContentCache up front, so getTabIcon and getTabButton only assemble them.
 * Activation events are forwarded to every registered listener.
 */
package com.telbetix.components;

import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.graphics.drawable.Drawable;
import android.graphics.drawable.StateListDrawable;
import android.text.TextUtils;
import android.view.View;
import android.widget.ImageView;

import com.telbetix.ContentCache;
import com.telbetix.OnActiveListener;
import com.telbetix.UIController;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class Tab extends UILayout implements OnActiveListener{
	public static final String TYPE = "Tab";
	
	public Tab() {
		super(TYPE);
	}

	public String OrderNum;
	public String Title;
	
	public String IconImage;
	public String IconImageSelected;
	public String IconImagePressed;
	
	private Drawable normalStateIcon;
	private Drawable selectedStateIcon;
	private Drawable pressedStateIcon;
	
	private Drawable normalStateBackground;
	private Drawable selectedStateBackground;
	private Drawable pressedStateBackground;
	
	/**
	 * onActivated and onDeactivated call these listeners in list order; nothing in this class adds
	 * to the list.
	 */
	public List<OnActiveListener> onActiveListeners = new ArrayList<OnActiveListener>();
	
	public void onActivated(){
		for(OnActiveListener listener : onActiveListeners){
			listener.onActivated();
		}
	}
	
	public void onDeactivated(){
		for(OnActiveListener listener : onActiveListeners){
			listener.onDeactivated();
		}
	}

	@Override
	public void parse(Map<String, Object> properties) {
		super.parse(properties);
		
		this.OrderNum = (String)properties.get("OrderNum");
		this.Title = (String)properties.get("Title");
		
		this.IconImage = sanitizePath((String)properties.get("IconImage"));
		this.IconImageSelected = sanitizePath((String)properties.get("IconImageSelected"));
		this.IconImagePressed = sanitizePath((String)properties.get("IconImagePressed"));
		
		normalStateIcon = ContentCache.getInstance().getDrawable(this.IconImage);
		selectedStateIcon = ContentCache.getInstance().getDrawable(this.IconImageSelected);
		pressedStateIcon = ContentCache.getInstance().getDrawable(this.IconImagePressed);
		
		// The suffix selects the property names, e.g. "Selected" reads BackgroundImageSelected and
		// then BackgroundColorSelected.
		normalStateBackground = createBackgroundDrawable(properties, "");
		selectedStateBackground = createBackgroundDrawable(properties, "Selected");
		pressedStateBackground = createBackgroundDrawable(properties, "Pressed");
	}
	
	public Drawable getTabIcon(){
		Drawable tabIcon = null;
		// With no pressed or selected icon, the plain icon is returned as is, which may be null.
		if (pressedStateIcon == null && selectedStateIcon == null)
			tabIcon = normalStateIcon;
		else {
			StateListDrawable icon = new StateListDrawable();
			// StateListDrawable uses the first state set that matches. Pressed is added before
			// selected so it wins when both apply, and the empty catch-all set goes last.
			if(pressedStateIcon != null)
				icon.addState(new int [] {android.R.attr.state_pressed}, pressedStateIcon);
			if(selectedStateIcon != null)
				icon.addState(new int [] {android.R.attr.state_selected}, selectedStateIcon);
			icon.addState(new int [] {}, normalStateIcon);
			
			tabIcon = icon;
		}	
		return tabIcon;
	}
	
	public View getTabButton(UIController uiController) {
		ImageView imgView = new ImageView(uiController.getContext());
		
		// Returns null when neither a pressed nor a selected background exists, so callers must
		// handle a missing button.
		if (pressedStateBackground == null && selectedStateBackground == null)
			imgView = null;
		else {
			StateListDrawable background = new StateListDrawable();
			if(pressedStateBackground != null)
				background.addState(new int [] {android.R.attr.state_pressed}, pressedStateBackground);
			if(selectedStateBackground != null)
				background.addState(new int [] {android.R.attr.state_selected}, selectedStateBackground);
			// The normal background is the default entry and may be null when no normal image or
			// color is set.
			background.addState(new int [] {}, normalStateBackground);
			imgView.setBackgroundDrawable(background);
	
			// Icon states follow the same order and rules as in getTabIcon.
			if (pressedStateIcon == null && selectedStateIcon == null)
				imgView.setImageDrawable(normalStateIcon);
			else {
				StateListDrawable icon = new StateListDrawable();
				if(pressedStateIcon != null)
					icon.addState(new int [] {android.R.attr.state_pressed}, pressedStateIcon);
				if(selectedStateIcon != null)
					icon.addState(new int [] {android.R.attr.state_selected}, selectedStateIcon);
				icon.addState(new int [] {}, normalStateIcon);
				imgView.setImageDrawable(icon);
			}
		}

		return imgView;
	}
	
	private Drawable createBackgroundDrawable(Map<String, Object> properties, String key) {
		String imagePropName = "BackgroundImage"+key;
		String colorPropName = "BackgroundColor"+key;
		
		Drawable drawable = null;
		
		// An image wins over a color. The color is read only when the image key is absent or the
		// cache returns null for it.
		if (properties.containsKey(imagePropName))
			drawable = ContentCache.getInstance().getDrawable(sanitizePath((String)properties.get(imagePropName)));

		if (drawable == null && properties.containsKey(colorPropName)) {
			String colorStr = (String)properties.get(colorPropName);
			// A missing or empty color value still yields a black ColorDrawable, because only the
			// key's presence is checked.
			int color = Color.BLACK;
			if(!TextUtils.isEmpty(colorStr))
				color = Color.parseColor(colorStr);
			drawable = new ColorDrawable(color);
		}
		
		return drawable;
	}
}
