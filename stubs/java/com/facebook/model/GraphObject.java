/* Stand-in for the Facebook Android SDK 3.x model.GraphObject: a graph answer over its JSON object. */
package com.facebook.model;

import org.json.JSONObject;

public class GraphObject {

	private final JSONObject json;

	public GraphObject(JSONObject json) {
		this.json = json;
	}

	public JSONObject getInnerJSONObject() {
		return json;
	}
}
