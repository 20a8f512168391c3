/*
 * Image that, when clicked, opens the platform messaging view addressed to Number, with Message
 * prefilled when given. Both values come from parse, and createView only attaches the click
 * handler to the view that Image builds.
 */
package com.telbetix.components;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.telbetix.UIController;

import java.util.Map;

public class SmsButton extends Image implements View.OnClickListener {
	public static final String TYPE = "SmsButton";
	
	public SmsButton() {
		super(TYPE);
	}

	public String Number;
	public String Message;

	@Override
	public void parse(Map<String, Object> properties) {
		super.parse(properties);

		this.Number = (String) properties.get("Number");
		// A present key with a null value also leaves Message null, so no body extra is added.
		this.Message = properties.containsKey("Message") ? (String) properties
				.get("Message") : null;
	}
	
	@Override
	public View createView(UIController uiController) {
		ImageView imgView = (ImageView) super.createView(uiController);
		imgView.setOnClickListener(this);
		
		return imgView;
	}
	
	@Override
	public void onClick(View v) {
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.setData(Uri.parse("sms:"+this.Number));

		if(this.Message!=null){
			intent.putExtra("sms_body", this.Message);
		}
		
		// Any failure to start the activity, such as no app handling sms URIs, is caught and the
		// click then has no effect.
		try{
			v.getContext().startActivity(intent);
		}catch(Exception e){}
		
	}
}
