/*
 * An Image that opens a mailto link when tapped, using the address from the "MailAddres" key and
 * the subject from "MailSubject". createView registers the button as its own click listener.
 */
package com.telbetix.components;

import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.widget.ImageView;

import com.telbetix.UIController;

import java.util.Map;

public class MailButton 
		extends Image 
		implements View.OnClickListener {
	public static final String TYPE = "MailButton";

	public String MailSubject;
	public String MailAddress;

	public MailButton() {
		super(TYPE);
	}

	@Override
	public void parse(Map<String, Object> data) {
		super.parse(data);
		MailAddress = (String)data.get("MailAddres");
		MailSubject = (String)data.get("MailSubject");
	}

	@Override
	public View createView(UIController uiController) {
		ImageView view = (ImageView)super.createView(uiController);
		view.setOnClickListener(this);
		return view;
	}

	@Override
	public void onClick(View v) {
		
		Intent mailIntent = new Intent(Intent.ACTION_VIEW);
		// The subject is appended as it stands, so a subject of Hi makes the URI end in
		// "?subject=Hi". Failures to start the activity are swallowed.
		Uri data = Uri.parse("mailto:"+MailAddress+"?subject="+MailSubject);
		mailIntent.setData(data);
		try {v.getContext().startActivity(mailIntent);}
		catch (Exception ex) {/*Ignore*/}
	}
}
