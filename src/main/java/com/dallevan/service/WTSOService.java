package com.dallevan.service;

import com.dallevan.values.WTSOConstants;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

/**
 * Client of the shop's web service. Every request is an XML document whose requestType names the
 * call (Product, Login, Signup, AddToCart); the reply is tagged text that the callers split on.
 */
public class WTSOService {

	/**
	 * Posts the request XML to WTSO_SERVER_URL and returns the reply's body. Throws when it cannot
	 * connect or the status is not 200. This does network I/O, so it must not run on the main
	 * thread.
	 */
	public static String getServiceType(String requestXml) throws IOException {
		URL url = new URL(WTSOConstants.WTSO_SERVER_URL);
		URLConnection conn = url.openConnection();

		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		HttpURLConnection httpConn = (HttpURLConnection) conn;
		httpConn.setAllowUserInteraction(false);
		httpConn.setInstanceFollowRedirects(true);
		httpConn.setRequestMethod("POST");
		httpConn.setRequestProperty("Connection", "close");
		httpConn.setRequestProperty("Content-Type", "text/xml; charset=UTF-8");
		httpConn.setConnectTimeout(15000);
		httpConn.setDoOutput(true);

		OutputStream out = httpConn.getOutputStream();
		out.write(requestXml.getBytes("UTF-8"));
		out.close();

		int response = httpConn.getResponseCode();
		if (response != HttpURLConnection.HTTP_OK)
			throw new IOException("Service answered " + response);

		InputStream in = httpConn.getInputStream();
		ByteArrayOutputStream body = new ByteArrayOutputStream();
		byte[] buffer = new byte[4096];
		int n;
		while ((n = in.read(buffer)) != -1) {
			body.write(buffer, 0, n);
		}
		in.close();
		return body.toString("UTF-8");
	}
}
