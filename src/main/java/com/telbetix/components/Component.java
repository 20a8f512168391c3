/*
 * Base of the parsed components; parse overwrites the constructor's Type with the map's "Type"
 * entry.
 */
package com.telbetix.components;

import java.util.Map;

public abstract class Component {
	public String Type;

	public Component(String type) {
		Type = type;
	}

	public void parse(Map<String, Object> data) {
		Type = (String)data.get("Type");
	}
}
