// Stand-in for the Facebook Android SDK 3 (com.facebook.model), part of a sign-in service that
// can only sign in against Facebook's servers. Not an SDK class: the stand-in's GraphUser, backed
// by a JSONObject with "id", "name" and, for the account, "email".
package com.facebook.model;

import org.json.JSONObject;

public class JsonGraphUser extends JsonGraphObject implements GraphUser {

	public JsonGraphUser(JSONObject json) {
		super(json);
	}

	@Override
	public String getId() {
		return getInnerJSONObject().optString("id", null);
	}

	@Override
	public String getName() {
		return getInnerJSONObject().optString("name", null);
	}
}
