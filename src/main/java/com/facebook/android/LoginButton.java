package com.facebook.android;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.util.AttributeSet;
import android.view.View;
import android.widget.ImageView;

import com.facebook.android.Facebook.DialogListener;

/**
 * The share screen's Facebook button. Signed out, a click signs in and fires the login events;
 * signed in, it opens MyFaceBook with the access token and the message to post.
 */
public class LoginButton extends ImageView {
	private static Facebook mFb;
	private static Activity mActivity;
	private static Handler mHandler;
	private String[] mPermissions;
	private String mMessage;

	public LoginButton(Context context) {
		super(context);
	}

	public LoginButton(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	public void init(Facebook fb, String[] permissions, Activity activity, String message) {
		mFb = fb;
		mPermissions = permissions;
		mActivity = activity;
		mMessage = message;
		// Created on the main thread, so the logout's end is told there.
		mHandler = new Handler();
		setOnClickListener(new ButtonOnClickListener());
	}

	/**
	 * Ends the session started by the last init: fires the logout begin, logs out in the
	 * background and clears the saved session. LogoutRequestListener fires the logout finish.
	 */
	public static void logOut() {
		SessionEvents.onLogoutBegin();
		new AsyncFacebookRunner(mFb).logout(mActivity, new LogoutRequestListener(mHandler));
		SessionStore.clear(mActivity.getApplicationContext());
	}

	private final class ButtonOnClickListener implements OnClickListener {
		public void onClick(View v) {
			if (mFb.isSessionValid()) {
				Intent intent = new Intent(mActivity, MyFaceBook.class);
				intent.putExtra("KEY", mFb.getAccessToken());
				intent.putExtra("MESSAGE", mMessage);
				mActivity.startActivity(intent);
			} else {
				mFb.authorize(mActivity, mPermissions, new LoginDialogListener());
			}
		}
	}

	private final class LoginDialogListener implements DialogListener {
		public void onComplete(Bundle values) {
			SessionStore.save(mFb, getContext().getApplicationContext());
			SessionEvents.onLoginSuccess();
		}

		public void onError(String error) {
			SessionEvents.onLoginError(error);
		}
	}
}
