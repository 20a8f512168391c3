/*
 * Lists the known component type names plus NotSupported; is matches a name ignoring case, so
 * Image.is("IMAGE") is true.
 */
package com.telbetix.components;

public enum ComponentType {

	// Known types

	CallButton,
	SmsButton,
	Image,
	XImage,
	ImageLoopView,
	MailButton,
	ScrollingLabel,
	XScrollingLabel,
	ScrollView,
	StreamHeaderImage,
	StreamButtonImage,
	StreamOptions,
	Volume,
	Web,
	XWeb,
	WebView,
	XMLImageLoopView,

	NotSupported;
	
	public boolean is(String valueToCheck) {
		return name().equalsIgnoreCase(valueToCheck);
	}
}
