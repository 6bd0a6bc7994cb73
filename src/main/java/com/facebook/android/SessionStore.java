package com.facebook.android;

import android.content.Context;
import android.content.SharedPreferences;

/**
 * Keeps the Facebook session's access token in the app's preferences between runs.
 */
public class SessionStore {
	private static final String TOKEN = "access_token";
	private static final String KEY = "facebook-session";

	public static boolean save(Facebook session, Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.putString(TOKEN, session.getAccessToken());
		return editor.commit();
	}

	/**
	 * Gives the saved token, if any, back to the session. Returns whether the session is valid.
	 */
	public static boolean restore(Facebook session, Context context) {
		SharedPreferences savedSession = context.getSharedPreferences(KEY, Context.MODE_PRIVATE);
		session.setAccessToken(savedSession.getString(TOKEN, null));
		return session.isSessionValid();
	}

	public static void clear(Context context) {
		SharedPreferences.Editor editor = context.getSharedPreferences(KEY, Context.MODE_PRIVATE).edit();
		editor.clear();
		editor.commit();
	}
}
