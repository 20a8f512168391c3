/*
 * Image that opens its WebLink address in a viewing app when clicked. parse normalizes the address
 * and stores an empty string when none is given. An empty link makes clicks do nothing and lets
 * updateVisibility hide the image.
 */
package com.telbetix.components;

import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.view.View;
import android.webkit.URLUtil;
import android.widget.ImageView;

import com.telbetix.UIController;

import java.util.Map;

public class WebLink extends Image implements View.OnClickListener {
	public static final String TYPE = "Web";
	
	public WebLink() {
		super(TYPE);
	}

	/**
	 * Lets subclasses reuse the link behavior under their own component type.
	 */
	public WebLink(String type) {
		super(type);
	}
	
	protected ImageView imageView;
	
	public String WebLink;
	
	@Override
	public void parse(Map<String, Object> properties) {
		super.parse(properties);
		
		String weblink = (String)properties.get("WebLink");
		
		if(!TextUtils.isEmpty(weblink))
		    this.WebLink = URLUtil.guessUrl(weblink);
		else
			this.WebLink = "";
	}
	
	@Override
	public View createView(UIController uiController) {
		ImageView imageView = (ImageView) super.createView(uiController);
		imageView.setOnClickListener(this);
		this.imageView = imageView;
		
		return imageView;
	}
	
	@Override
	public void onClick(View v) {
		if(!TextUtils.isEmpty(WebLink)) { 
			Intent intent = new Intent(Intent.ACTION_VIEW);
			intent.setData(Uri.parse(this.WebLink));
			v.getContext().startActivity(intent);
		}
	}
	
	/**
	 * Must run after createView, which sets imageView. INVISIBLE still keeps the image's layout
	 * space.
	 */
	protected void updateVisibility(){
		if(TextUtils.isEmpty(WebLink))
			imageView.setVisibility(ImageView.INVISIBLE);
		else
			imageView.setVisibility(ImageView.VISIBLE);
	}
	
}
