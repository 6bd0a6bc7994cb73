package com.facebook.android;

import android.os.Handler;

public class LogoutRequestListener extends BaseRequestListener {
	Handler mHandler;

	/**
	 * The handler sets which thread runs the logout-finish callback. It must not be null.
	 */
	public LogoutRequestListener(Handler handler) {
		mHandler = handler;
	}

	public void onComplete(String response) {
		// callback should be run in the original thread,
		// not the background thread
		System.out.println("FB LOGOUT");
		mHandler.post(new Runnable() {
			public void run() {
				SessionEvents.onLogoutFinish();
			}
		});
	}
}
