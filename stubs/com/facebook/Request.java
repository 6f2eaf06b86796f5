// Stand-in for the Facebook Android SDK 3 (com.facebook.Request), part of a sign-in service that
// can only sign in against Facebook's servers: a graph GET for an app request id sent through the
// stand-in requests dialog answers {"data": <that request's data>}; any other path answers an
// error. The answer comes on the main looper.
package com.facebook;

import android.os.Bundle;

import com.facebook.model.JsonGraphObject;

import org.json.JSONException;
import org.json.JSONObject;

public class Request {

	public interface Callback {
		void onCompleted(Response response);
	}

	private final String graphPath;
	private final Callback callback;

	public Request(Session session, String graphPath, Bundle parameters, HttpMethod httpMethod,
			Callback callback) {
		this.graphPath = graphPath;
		this.callback = callback;
	}

	public void executeAsync() {
		final Response response = answer();
		FacebookStandIn.post(new Runnable() {
			@Override
			public void run() {
				if (callback != null) {
					callback.onCompleted(response);
				}
			}
		});
	}

	private Response answer() {
		if (!FacebookStandIn.hasRequest(graphPath)) {
			return new Response(null, new FacebookRequestError("Unsupported get request: " + graphPath));
		}
		try {
			JSONObject json = new JSONObject();
			json.put("data", FacebookStandIn.requestData(graphPath));
			return new Response(new JsonGraphObject(json), null);
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
	}
}
