// Stand-in for the Facebook Android SDK 3 (com.facebook.model.GraphObject), part of a sign-in
// service that can only sign in against Facebook's servers: a graph object, a JSON object also
// readable as a map. JsonGraphObject is the stand-in's implementation.
package com.facebook.model;

import java.util.Map;

import org.json.JSONObject;

public interface GraphObject {

	JSONObject getInnerJSONObject();

	Map<String, Object> asMap();
}
