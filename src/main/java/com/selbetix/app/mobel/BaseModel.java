/*
 * Gives every model a toJson that serializes the runtime subclass with Gson.
 */
package com.selbetix.app.mobel;

import com.google.gson.Gson;

public class BaseModel {

	public String toJson() {
		Gson gson = new Gson();
		String jsonstr = gson.toJson(this);
		return jsonstr;

	}
}
