/*
 * Adds position, size and Z-Index to a parsed component and makes subclasses build its Android
 * View. parse defaults a missing Top, Left or Z-Index to 0 and a missing Width or Height to
 * WRAP_CONTENT.
 */
package com.telbetix.components;

import android.graphics.Color;
import android.view.View;
import android.view.ViewGroup.LayoutParams;

import com.telbetix.IdentifiableComponent;
import com.telbetix.UIController;

import java.util.Map;

public abstract class ComponentUI extends Component implements IdentifiableComponent {

	public int Top;
	public int Left;
	public int Width;
	public int Height;
	public int ZIndex;
	public String Key;

	public ComponentUI(String type) {
		super(type);
	}

	@Override
	public String getComponentId() {
		return Type + "-" + ZIndex;
	}
	
	public static String sanitizePath(String path) {
		if (path == null) return null;
		// Strips one leading slash only, so "/img/a.png" becomes "img/a.png" and "//a" becomes
		// "/a".
		if (path.startsWith("/")) path = path.substring(1);
		return path;
	}
	
	public static int getColorOrDefault(Integer red, Integer green, Integer blue, int _default) {

		// Each channel is clamped to 0..255, so 300 becomes 255 and -4 becomes 0. If any channel
		// is null, the default comes back unchanged.
		if (red != null && green != null && blue != null) {
			red = (red > 0 ? (red<255?red:255) : 0);
			green = (green > 0 ? (green<255?green:255) : 0);
			blue = (blue > 0 ? (blue<255?blue:255) : 0);

			_default = Color.rgb(red, green, blue);
		}
		
		return _default;
	}
	
	public abstract View createView(UIController controller);
	
	@Override
	public void parse(Map<String, Object> data) {
		super.parse(data);
		Integer top = (Integer)data.get("Top");
		Integer left = (Integer)data.get("Left");
		Integer width=null,height=null;
		// Width and Height may arrive as numbers or as numeric strings. A string makes the cast
		// fail, and the fallback then parses it, so "120" gives 120.
		try {width = (Integer)data.get("Width");}
		catch (Exception e) {
			width = Integer.parseInt((String)data.get("Width"));		
		}
		try {height = (Integer)data.get("Height");}
		catch (Exception e) {
			height = Integer.parseInt((String)data.get("Height"));			
		}
		Integer zIndex = (Integer)data.get("Z-Index");

		Top = (top != null ? top.intValue() : 0);
		Left = (left != null ? left.intValue() : 0);
		Width = (width != null ? width.intValue() : LayoutParams.WRAP_CONTENT);
		Height = (height != null ? height.intValue() : LayoutParams.WRAP_CONTENT);
		ZIndex = (zIndex != null ? zIndex.intValue() : 0);
	}
}
