/*
 * STAND-IN for the Facebook SDK's AsyncFacebookRunner: runs a Facebook call off the caller's
 * thread and tells its listener when it ends. Only logout is used by the app.
 */
package com.facebook.android;

import android.content.Context;

public class AsyncFacebookRunner {

	/** Told of the answer of a request run in the background. */
	public interface RequestListener {
		void onComplete(String response);
	}

	private final Facebook fb;

	public AsyncFacebookRunner(Facebook fb) {
		this.fb = fb;
	}

	public void logout(final Context context, final RequestListener listener) {
		new Thread() {
			public void run() {
				listener.onComplete(fb.logout(context));
			}
		}.start();
	}
}
