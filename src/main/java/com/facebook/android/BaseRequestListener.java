package com.facebook.android;

/**
 * Base of the app's listeners for AsyncFacebookRunner's requests; each one says what its
 * request's answer does in onComplete.
 */
public abstract class BaseRequestListener implements AsyncFacebookRunner.RequestListener {
}
