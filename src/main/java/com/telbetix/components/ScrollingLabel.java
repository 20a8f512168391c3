/*
 * Shows one line of configured text as a scrolling marquee, with font, size, color and alignment
 * read from the map. setText and resetText touch the TextView only when the text changes, so
 * createView must run first.
 */
package com.telbetix.components;

import android.graphics.Color;
import android.graphics.Typeface;
import android.text.TextUtils;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup.LayoutParams;
import android.widget.TextView;

import com.telbetix.UIController;

import java.util.Map;

public class ScrollingLabel 
		extends ComponentUI 
		implements SizeParams {
	public static final String TYPE = "ScrollingLabel";

	public String Text;
	public String FontFamily;
	public int FontSize;
	public String Align;
	/**
	 * These hide ComponentUI's Width and Height, so getWidth and getHeight return the values parse
	 * reads here. Unlike the inherited fields, these accept only numbers.
	 */
	public int Width;
	public int Height;
	private int textColor;
	protected TextView textView;
	private String currentText = "";
	
	public ScrollingLabel() {
		this(TYPE);		
	}

	public ScrollingLabel(String type) {
		super(type);
	}
	
	protected void setText(String txt) {
		if (!currentText.equals(txt)) {
			currentText = (txt==null?"":txt);
			textView.setText(currentText);
		}
	}
	
	protected void resetText() {
		if (!currentText.equals(Text)) {
			currentText = Text != null ? Text : "";
			textView.setText(currentText);
		}
	}

	@Override
	public void parse(Map<String, Object> data) {
		super.parse(data);
		Text = (String)data.get("Text");
		FontFamily = (String)data.get("FontFamily");
		if (FontFamily == null) FontFamily = "";

		FontSize = (Integer)data.get("FontSize");
		// A size under 5 is raised to 5, so 3 becomes 5. A missing key throws when it is unboxed.
		if (FontSize < 5) FontSize = 5;
		
		Integer red,green,blue;

		// Each channel prefers its TextColor key and falls back to the FontColor key. If any
		// channel is missing, the text is black.
		if (data.containsKey("TextColorRed")) red = (Integer)data.get("TextColorRed");
		else red = (Integer)data.get("FontColorRed");
		if (data.containsKey("TextColorGreen")) green = (Integer)data.get("TextColorGreen");
		else green = (Integer)data.get("FontColorGreen");
		if (data.containsKey("TextColorBlue")) blue = (Integer)data.get("TextColorBlue");
		else blue = (Integer)data.get("FontColorBlue");
		
		textColor = getColorOrDefault(red, green, blue, Color.BLACK);
		
		Integer width = (Integer)data.get("Width");
		Integer height = (Integer)data.get("Height");

		Width = (width != null ? width.intValue() : LayoutParams.WRAP_CONTENT);
		Height = (height != null ? height.intValue() : LayoutParams.WRAP_CONTENT);
		
		Align = (String)data.get("Align");
		
		
	}

	@Override
	public View createView(UIController uiController) {
		TextView lbl = new TextView(uiController.getContext());
		
		// Set FontFamily
		int style = 0;
		// The style adds 1 for bold and 2 for italic, matching Typeface.BOLD and ITALIC, so "Sans
		// Bold Italic" gives 3, which is bold italic.
		if (FontFamily.toLowerCase().contains("bold")) style++;
		if (FontFamily.toLowerCase().contains("italic")) style +=2;
		
		Typeface tf = Typeface.create(FontFamily, style);
		tf = Typeface.create(tf, style);
		lbl.setTypeface(tf);
		
		// Set FontSize
		lbl.setTextSize(FontSize);
		
		// Set text color
		lbl.setTextColor(textColor);
		
		// Configure the text view for marquee
		lbl.setSingleLine(true);
		lbl.setEllipsize(TextUtils.TruncateAt.MARQUEE);
		// A limit of -1 repeats the marquee forever, and the marquee runs only while the view is
		// selected.
		lbl.setMarqueeRepeatLimit(-1);
		lbl.setHorizontallyScrolling(true);
		lbl.setSelected(true);
		lbl.setEnabled(false);
		
		// Align the text
		if (Align != null) {
			// The checks run in order and the last match wins, so "center-right" aligns right.
			if (Align.toLowerCase().contains("center"))
				lbl.setGravity(Gravity.CENTER_HORIZONTAL);
			if (Align.toLowerCase().contains("left"))
				lbl.setGravity(Gravity.LEFT);
			if (Align.toLowerCase().contains("right"))
				lbl.setGravity(Gravity.RIGHT);
		}

		textView = lbl;
		setText(Text);
		return lbl;
	}

	@Override
	public int getWidth() {
		return Width;
	}

	@Override
	public int getHeight() {
		return Height;
	}
}
