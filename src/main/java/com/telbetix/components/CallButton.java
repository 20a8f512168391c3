/*
 * An Image that opens a telephone link when tapped. parse adds the Number key to the image fields,
 * createView makes the button its own click listener, and onClick hands a "tel:" URI to the
 * system.
 */
package com.telbetix.components;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.telbetix.UIController;

import java.util.Map;

public class CallButton extends Image implements View.OnClickListener {
	public static final String TYPE = "CallButton";
	public String Number;

	public CallButton() {
		super(TYPE);
	}

	@Override
	public void parse(Map<String, Object> data) {
		super.parse(data);
		Number = (String)data.get("Number");
	}

	@Override
	public View createView(UIController uiController) {
		ImageView view = (ImageView)super.createView(uiController);
		view.setOnClickListener(this);
		return view;
	}
	
	@Override
	public void onClick(View v) {
		Intent callIntent = new Intent(Intent.ACTION_VIEW);
		callIntent.setData(Uri.parse("tel:" +Number));
		// Any failure to start the activity is swallowed, so a tap can do nothing.
		try {v.getContext().startActivity(callIntent);}
		catch (Exception ex) {/*Ignored*/}
	}
}
