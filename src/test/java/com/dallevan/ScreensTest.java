/*
 * Runs WTSOWebView and five other screens under Robolectric. The web view test checks the URL the
 * screen loads and that a WebViewClient is set on it. The loop clicks logo_id on each of the other
 * screens and expects each click to start an ACTION_VIEW intent for the shop site.
 */
package com.dallevan;

import static com.dallevan.StandIn.click;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.webkit.WebView;

import com.facebook.android.MyFaceBook;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

/** The fixed web page screen, and the shop's site behind each screen's logo. */
@RunWith(RobolectricTestRunner.class)
public class ScreensTest {
	@Test
	public void webViewScreenLoadsItsPage() {
		WTSOWebView screen = Robolectric.setupActivity(WTSOWebView.class);
		WebView web = (WebView) screen.findViewById(R.id.webview1);
		assertEquals("http://www.google.com", shadowOf(web).getLastLoadedUrl());
		assertNotNull(shadowOf(web).getWebViewClient());
	}

	@Test
	public void logosOpenTheShopSite() {
		// MyTwitter is built with a MESSAGE extra; the other screens start without one.
		Intent twitter = new Intent().putExtra("MESSAGE", "Hello");
		for (Activity screen : new Activity[] { Robolectric.setupActivity(WTSOLogin.class),
				Robolectric.setupActivity(NewLoginActivity.class), Robolectric.setupActivity(ShareActivity.class),
				Robolectric.setupActivity(MyFaceBook.class),
				Robolectric.buildActivity(MyTwitter.class, twitter).setup().get() }) {
			// Each screen must have a logo_id view; the resulting intent is read from that
			// screen's own shadow.
			click(screen, R.id.logo_id);
			Intent site = shadowOf(screen).getNextStartedActivity();
			assertEquals(Intent.ACTION_VIEW, site.getAction());
			assertEquals("https://shop.example/", site.getDataString());
		}
	}
}
