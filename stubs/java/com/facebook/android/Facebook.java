/*
 * STAND-IN for the Facebook SDK's Facebook class. Facebook is a sign-in service and is not rebuilt
 * here: authorize() signs in at once, with a token that this class makes, and reports success.
 * The Graph feed that the app posts to has its own stand-in in stubs/server.
 */
package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.os.Bundle;

import java.util.UUID;

public class Facebook {

	/** Told how a sign-in ended. */
	public interface DialogListener {
		void onComplete(Bundle values);

		void onError(String error);
	}

	private String mAccessToken;

	public void authorize(Activity activity, String[] permissions, DialogListener listener) {
		mAccessToken = "standin-" + UUID.randomUUID();
		Bundle values = new Bundle();
		values.putString("access_token", mAccessToken);
		listener.onComplete(values);
	}

	public boolean isSessionValid() {
		return mAccessToken != null;
	}

	public String getAccessToken() {
		return mAccessToken;
	}

	public void setAccessToken(String token) {
		mAccessToken = token;
	}

	/** Ends the session; answers "true" as the logout call does. */
	public String logout(Context context) {
		mAccessToken = null;
		return "true";
	}

	/** The stand-in shows no sign-in dialog, so there is none to dismiss. */
	public void dissmissDialog() {
	}
}
