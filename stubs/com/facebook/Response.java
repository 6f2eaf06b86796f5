// Stand-in for the Facebook Android SDK 3 (com.facebook.Response), part of a sign-in service that
// can only sign in against Facebook's servers: the answer to a stand-in graph request, either a
// graph object or an error.
package com.facebook;

import com.facebook.model.GraphObject;

public class Response {

	private final GraphObject graphObject;
	private final FacebookRequestError error;

	Response(GraphObject graphObject, FacebookRequestError error) {
		this.graphObject = graphObject;
		this.error = error;
	}

	public GraphObject getGraphObject() {
		return graphObject;
	}

	public FacebookRequestError getError() {
		return error;
	}
}
