// Stand-in for the Facebook Android SDK 3 (com.facebook.widget.WebDialog), part of a sign-in
// service that can only sign in against Facebook's servers: no web page is shown; show() answers
// at once, on the main looper, as if the user had sent the dialog. The requests dialog remembers
// the request's "data" under a new request id (a graph GET Request for that id answers it) and
// answers "request" = the id and "to[0]", "to[1]", ... = the recipients given in "to". The feed
// dialog answers a new "post_id".
package com.facebook.widget;

import android.content.Context;
import android.os.Bundle;

import com.facebook.FacebookException;
import com.facebook.FacebookStandIn;
import com.facebook.Session;

public class WebDialog {

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static abstract class BuilderBase {

		private final Bundle parameters;
		private OnCompleteListener listener;

		BuilderBase(Bundle parameters) {
			this.parameters = parameters;
		}

		public BuilderBase setOnCompleteListener(OnCompleteListener listener) {
			this.listener = listener;
			return this;
		}

		public WebDialog build() {
			return new WebDialog(this);
		}

		/** What the dialog answers once the user has sent it. */
		abstract Bundle answer(Bundle parameters);
	}

	public static class RequestsDialogBuilder extends BuilderBase {

		public RequestsDialogBuilder(Context context, Session session, Bundle parameters) {
			super(parameters);
		}

		@Override
		Bundle answer(Bundle parameters) {
			Bundle values = new Bundle();
			values.putString("request", FacebookStandIn.rememberRequest(parameters.getString("data")));
			String to = parameters.getString("to");
			if (to != null && to.length() > 0) {
				String[] recipients = to.split(",");
				for (int i = 0; i < recipients.length; i++) {
					values.putString("to[" + i + "]", recipients[i].trim());
				}
			}
			return values;
		}
	}

	public static class FeedDialogBuilder extends BuilderBase {

		public FeedDialogBuilder(Context context, Session session, Bundle parameters) {
			super(parameters);
		}

		@Override
		Bundle answer(Bundle parameters) {
			Bundle values = new Bundle();
			values.putString("post_id", FacebookStandIn.newPostId());
			return values;
		}
	}

	private final BuilderBase builder;

	private WebDialog(BuilderBase builder) {
		this.builder = builder;
	}

	public void show() {
		FacebookStandIn.post(new Runnable() {
			@Override
			public void run() {
				Bundle values = builder.answer(builder.parameters);
				if (builder.listener != null) {
					builder.listener.onComplete(values, null);
				}
			}
		});
	}
}
