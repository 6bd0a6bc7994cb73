/*
 * Shows a full-screen web view that loads one fixed address; attaching a WebViewClient keeps
 * navigation inside this view, and its page-finished hook does nothing.
 */
package com.dallevan;

import android.app.Activity;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

public class WTSOWebView extends Activity {
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.wtsowebview);
		WebView webview = (WebView)findViewById(R.id.webview1);
		webview.loadUrl("http://www.google.com");
		WebViewClient myWebViewClient=new WebViewClient(){
			@Override
			 public void onPageFinished(WebView view, String url) {
			 }
		};
		webview.setWebViewClient(myWebViewClient);
	}
}
