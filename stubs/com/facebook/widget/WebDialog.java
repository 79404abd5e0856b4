/*
 * Stand-in for the Facebook SDK 3.x sign-in service (which cannot work here: its login needs
 * Facebook's app or site). The web dialog the app opens for "apprequests": the signed-in account
 * sends the request to the ids in the "to" parameter at once, and the dialog completes with the
 * request id and the recipients ("request", "to[0]", "to[1]", ...).
 */
package com.facebook.widget;

import android.app.Dialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;

import com.facebook.FacebookException;
import com.facebook.Session;

public class WebDialog extends Dialog {

	private final Session session;
	private final Bundle parameters;
	private OnCompleteListener onCompleteListener;

	private WebDialog(Context context, Session session, Bundle parameters) {
		super(context);
		this.session = session;
		this.parameters = parameters;
	}

	@Override
	public void show() {
		super.show();
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				dismiss();
				// The SDK's builder throws this when made on a closed session; here it reaches the
				// listener after show.
				if (!session.isOpened()) {
					onCompleteListener.onComplete(null, new FacebookException("Attempted to use a Session that was not open."));
					return;
				}
				Bundle values = new Bundle();
				values.putString("request", Long.toString(System.currentTimeMillis()));
				String[] to = parameters.getString("to", "").split(",");
				for (int i = 0; i < to.length; i++) {
					values.putString("to[" + i + "]", to[i].trim());
				}
				onCompleteListener.onComplete(values, null);
			}
		});
	}

	public interface OnCompleteListener {
		void onComplete(Bundle values, FacebookException error);
	}

	public static class Builder {
		private final Context context;
		private final Session session;
		private final Bundle parameters;
		private OnCompleteListener onCompleteListener;

		/**
		 * The action is not kept: every dialog acts as apprequests, where the SDK opens the dialog
		 * the action names.
		 */
		public Builder(Context context, Session session, String action, Bundle parameters) {
			this.context = context;
			this.session = session;
			this.parameters = parameters;
		}

		public Builder setOnCompleteListener(OnCompleteListener listener) {
			this.onCompleteListener = listener;
			return this;
		}

		public WebDialog build() {
			WebDialog dialog = new WebDialog(context, session, parameters);
			dialog.onCompleteListener = onCompleteListener;
			return dialog;
		}
	}
}
