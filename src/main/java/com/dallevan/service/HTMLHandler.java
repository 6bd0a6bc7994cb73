/*
 * Holds the details of one product in a shared instance that getHTMLHandler hands out until
 * closeHandler clears it. parseHtmlProductDetails fills the instance from a service response: it
 * cuts each tag's text out with String.split, reshapes the text for display and stores it through
 * the setters. When a tag is missing, that field gets the "!" marker. When an image URL is present
 * and a network is active, parsing also downloads and decodes the picture, which blocks the
 * caller. Callers then read the results through the getters.
 */
package com.dallevan.service;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.text.Html;
import android.text.Spanned;

import java.io.FilterInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLConnection;

public class HTMLHandler {
	private String RESPONSE_DATA = "";
	public static HTMLHandler html_handler;
	private Context context;
	/**
	 * Stored in place of a field's value when that field's tag cannot be found or parsed.
	 */
	private final String NO_DATA = "!";

	// Product Details Data.
	private String product_name = "", product_price = "", product_imageURL = "";
	private String product_orignal_price = "", product_yester_price = "";	
	/**
	 * product_id starts as null, unlike the others, until the first parse sets it.
	 */
	private String product_id, product_long_desr = "", product_short_desr = "", product_quantity = "";
	private String product_perc="", product_rating="";

	private Bitmap mBitmap;

	public HTMLHandler(Context con) {
		this.context = con;
	}

	public String getProduct_rating() {
		return product_rating;
	}

	public void setProduct_rating(String product_rating) {
		this.product_rating = product_rating;
	}

	/**
	 * The Context of the first call is kept; later calls get the same instance whatever they pass,
	 * until closeHandler resets it.
	 */
	public static HTMLHandler getHTMLHandler(Context con) {
		if (html_handler == null) {
			html_handler = new HTMLHandler(con);
			return html_handler;
		}
		return html_handler;
	}

	public static void closeHandler() {
		html_handler = null;
	}

	public String getProduct_perc() {
		return product_perc;
	}

	public void setProduct_perc(String product_pers) {
		this.product_perc = product_pers;
	}

	public Bitmap getmBitmap() {
		return mBitmap;
	}

	public void setmBitmap(Bitmap mBitmap) {
		this.mBitmap = mBitmap;
	}

	public String getProduct_orignal_price() {
		return product_orignal_price;
	}

	public void setProduct_orignal_price(String product_orignal_price) {
		this.product_orignal_price = product_orignal_price;
	}

	public String getProduct_yester_price() {
		return product_yester_price;
	}

	public void setProduct_yester_price(String product_yester_price) {
		this.product_yester_price = product_yester_price;
	}

	public String getProduct_price() {
		return product_price;
	}

	public void setProduct_price(String product_price) {
		this.product_price = product_price;
	}

	public String getProduct_imageURL() {
		return product_imageURL;
	}

	public void setProduct_imageURL(String product_imageURL) {
		this.product_imageURL = product_imageURL;
	}

	public String getProduct_quantity() {
		return product_quantity;
	}

	public void setProduct_quantity(String product_quantity) {
		this.product_quantity = product_quantity;
	}

	public String getProduct_id() {
		return product_id;
	}

	public void setProduct_id(String product_id) {
		this.product_id = product_id;
	}

	public String getProduct_name() {
		return product_name;
	}

	public void setProduct_name(String product_name) {
		this.product_name = product_name;
	}

	public String getProduct_short_desr() {
		return product_short_desr;
	}

	public void setProduct_short_desr(String product_short_desr) {
		this.product_short_desr = product_short_desr;
	}

	public String getProduct_long_desr() {
		return product_long_desr;
	}

	public void setProduct_long_desr(String product_long_desr) {
		this.product_long_desr = product_long_desr;
	}

	public boolean parseHtmlProductDetails(String html_response) {
		this.RESPONSE_DATA = html_response;
		// An empty response changes nothing, so every field keeps its value from the previous
		// parse; the method returns false either way.
		if (!RESPONSE_DATA.equals("")) {
			try {
				// A missing open tag gives split a single element, so [1] throws and the catch
				// stores NO_DATA; each block below follows this pattern on its own, so one bad tag
				// does not stop the rest.
				String temp = RESPONSE_DATA.split("<productName>")[1].split("</productName>")[0];
				setProduct_name(temp);
			} catch (Exception e) {
				setProduct_name(NO_DATA);
				System.out.println("EXCEPTION" + e);
			}
			
			try {
				String temp = RESPONSE_DATA.split("<productShortDescription>")[1].split("</productShortDescription>")[0];
				// A rating of 0 means none was found, and the stored rating then keeps its earlier
				// value.
				int pers=getRatingFrom(temp);
				if(pers!=0)
					setProduct_rating(pers+"");
				
				Spanned spand = (Html.fromHtml(temp));
				// The decoded text before the first "OFF!" is taken as the discount: for "30% OFF!
				// Great deal*" perc is "30% " and final_str is " Great deal" once "!" and "*" are
				// stripped.
				String perc=spand.toString().split("OFF!")[0];
				try{
					String final_str=spand.toString().split("OFF!")[1].replace("!", "").replace("*", "").replace("strong&gt", "b&gt").replace("em&gt", "i&gt");
					// Paragraph tags become pairs of line breaks, and underline tags are removed.
					setProduct_short_desr(final_str.replace("<div>&nbsp;</div><div>&nbsp;</div>", "").replace("<p>", "<br><br>").replace("</p>", "</br></br>").replace("<u>", "").replace("</u>", ""));
					// Trimming and dropping "%" before adding it back turns both "30% " and "30"
					// into "30% OFF!".
					setProduct_perc(perc.trim().replace("%", "")+"% OFF!");
				}
				catch (Exception e) {
					// With no "OFF!" the split has one element and [1] throws, so the whole
					// decoded text becomes the description with an empty percentage.
					setProduct_short_desr(Html.fromHtml(temp.replace("<div>&nbsp;</div><div>&nbsp;</div>", "")).toString());
					setProduct_perc("");
				}
			} catch (Exception e) {
				setProduct_short_desr(NO_DATA);
				System.out.println("EXCEPTION" + e);
			}
			try {
				String temp = RESPONSE_DATA.split("<productID>")[1].split("</productID>")[0];
				Spanned spand1 = (Html.fromHtml(temp));
				// Decoding twice unwraps double entity escaping: "&amp;amp;" becomes "&amp;" and
				// then "&".
				setProduct_id(Html.fromHtml(spand1.toString()).toString());
			} catch (Exception e) {
				setProduct_id(NO_DATA);
				System.out.println("EXCEPTION" + e);
			}
			try {
				String temp = RESPONSE_DATA.split("<productLongDescription>")[1].split("</productLongDescription>")[0];
				// Escaped strong and em tags are renamed to b and i, and a run of seven escaped
				// line breaks is dropped before decoding.
				String final_str=temp.replace("strong&gt", "b&gt").replace("em&gt", "i&gt");
				String realstr=final_str.replace("&lt;br /&gt;&lt;br /&gt;&lt;br /&gt;&lt;br /&gt;&lt;br /&gt;&lt;br /&gt;&lt;br /&gt;", "");
				Spanned spand = (Html.fromHtml(realstr));
				setProduct_long_desr(spand.toString().replace("<div>&nbsp;</div><div>&nbsp;</div>", ""));
			} catch (Exception e) {
				setProduct_long_desr(NO_DATA);
				System.out.println("EXCEPTION" + e);
			}
			try {
				String temp = RESPONSE_DATA.split("<productOriginalPrice>")[1].split("</productOriginalPrice>")[0];
				Spanned spand = Html.fromHtml(temp);
				// Any "$" in the value is removed and one is added back with padding spaces, so
				// "$19.99" becomes " $19.99 ".
				setProduct_orignal_price(" $" + spand.toString().replace("$", "") + " ");
			} catch (Exception e) {
				setProduct_orignal_price(NO_DATA);
				System.out.println("EXCEPTION" + e);
			}
			try {
				String temp = RESPONSE_DATA.split("<productYesterdayPrice>")[1].split("</productYesterdayPrice>")[0];
				Spanned spand = Html.fromHtml(temp);
				setProduct_yester_price(" $" + spand.toString().replace("$", "") + " ");
			} catch (Exception e) {
				setProduct_yester_price(NO_DATA);
				System.out.println("EXCEPTION" + e);
			}
			try {
				String temp = RESPONSE_DATA.split("<productPrice>")[1].split("</productPrice>")[0];
				Spanned spand = Html.fromHtml(temp);
				// Unlike the two prices above, no "$" is stripped and no padding is added: "19.99"
				// becomes "$19.99".
				setProduct_price("$" + spand.toString());
			} catch (Exception e) {
				setProduct_price(NO_DATA);
				System.out.println("EXCEPTION" + e);
			}

			try {
				String temp = RESPONSE_DATA.split("<productImageUrl>")[1].split("</productImageUrl>")[0];
				// The URL is stored even when the download is skipped; with an empty URL or no
				// network, mBitmap keeps whatever the previous parse left.
				setProduct_imageURL(temp);
				if (!getProduct_imageURL().equals("")) {
					if (networkStatus(context)) {
						setmBitmap(LoadImageFromWebOperations(getProduct_imageURL()));
					}
				}
			} catch (Exception e) {
				setProduct_imageURL(NO_DATA);
				System.out.println("EXCEPTION" + e);
			}
			try {
				String temp = RESPONSE_DATA.split("<productQuantity>")[1].split("</productQuantity>")[0];
				// The value is wrapped in a sentence: "6" gives "Free Shipping on 6 or more".
				setProduct_quantity("Free Shipping on " + temp + " or more");
			} catch (Exception e) {
				setProduct_quantity(NO_DATA);
				System.out.println("EXCEPTION" + e);
			}

		}

		return false;
	}
	/**
	 * Finds a rating marker in the decoded text and cuts a 10-character window near it. For
	 * markers ending in a colon, the window starts at the marker; for the others, it ends just
	 * before the marker. Each matching check overwrites the window, so the last match wins, and a
	 * match on "Rating:" or "Rating :" skips every score-style marker. A window that would run
	 * past either end of the text throws, and the catch returns 0.
	 */
	public int getRatingFrom(String l_des){
		try{
			Spanned spand=Html.fromHtml(l_des);
			String l_str=spand.toString();
			
			String str_rating="";
			boolean rating_showing=false;
			if(l_str.contains("Rating")){
				int inedx=l_str.indexOf("Rating");
				str_rating=l_str.substring(inedx-10, inedx);
			}
			if(l_str.contains("Rating:")){
				int inedx=l_str.indexOf("Rating:");
				str_rating=l_str.substring(inedx, inedx+10);
				rating_showing=true;
			}
			if(l_str.contains("Rating :")){
				int inedx=l_str.indexOf("Rating :");
				str_rating=l_str.substring(inedx, inedx+10);
				rating_showing=true;
			}
			if(!rating_showing){
				if(l_str.contains("SCORE")){
					int inedx=l_str.indexOf("SCORE");
					str_rating=l_str.substring(inedx-10, inedx);
				}
				if(l_str.contains("Score:")){
					int inedx=l_str.indexOf("Score:");
					str_rating=l_str.substring(inedx, inedx+10);				
				}
				if(l_str.contains("SCORE:")){
					int inedx=l_str.indexOf("SCORE:");
					str_rating=l_str.substring(inedx, inedx+10);				
				}				
				if(l_str.contains("Score")){
					int inedx=l_str.indexOf("Score");
					str_rating=l_str.substring(inedx-10, inedx);				
				}
				if(l_str.contains("Connoisseurs'")){
					int inedx=l_str.indexOf("Connoisseurs'");
					str_rating=l_str.substring(inedx-10, inedx);				
				}			
				if(l_str.contains("PTS")){
					int inedx=l_str.indexOf("PTS");
					str_rating=l_str.substring(inedx-10, inedx);				
				}
				if(l_str.contains("Points")){
					int inedx=l_str.indexOf("Points");
					str_rating=l_str.substring(inedx-10, inedx);				
				}
				if(l_str.contains("POINTS:")){
					int inedx=l_str.indexOf("POINTS:");
					str_rating=l_str.substring(inedx, inedx+10);				
				}
			}
			// collect up to two two-digit numbers and keep the larger one
			char[] pers=str_rating.toCharArray();
			int result=0,intvalue2=0;
			int pos=0,pos2=0;	
			// Digits are joined whatever separates them. The window "Rating: 92" gives 92; a
			// window holding "89-91" gives 89 and 91 and returns 91. Digits after the fourth are
			// ignored, and a lone single digit leaves pos at 1, so the method returns 0.
			for(int i=0;i<pers.length;i++){
				if(Character.isDigit(pers[i])){
					if(pos<2){
						result=result*10+Integer.valueOf(Character.toString(pers[i]));
						pos++;						
					}
					else{
						if(pos2<2){
							intvalue2=intvalue2*10+Integer.valueOf(Character.toString(pers[i]));
							pos2++;
						}
					}
					System.out.println(""+pers[i]);
				}
			}
			if(pos2!=0){
				if(result>intvalue2)
					return result;
				else
					return intvalue2;
			}
			else if(pos>1){
				return result;
			}
			
		}
		catch (Exception e) {
			System.out.println(e);
		}
		return 0;
	}
	
	/**
	 * Reports false both when there is no active network and when one exists but is not connected.
	 */
	public boolean networkStatus(Context con) {
		boolean connected = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) con.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();
		if (networkInfo != null) {
			connected = networkInfo.isConnected();
		}
		return connected;
	}

	/**
	 * Returns null on an HTTP status other than 200, on an IOException, or when BitmapFactory
	 * cannot decode the bytes.
	 */
	private Bitmap LoadImageFromWebOperations(String URL) {
		Bitmap d = null;
		InputStream is = null;
		try {
			is = this.OpenHttpConnection(URL);
			// OpenHttpConnection gives null when the picture can't be had: there is no picture then.
			if (is == null)
				return d;

			BitmapFactory.Options options = new BitmapFactory.Options();
			// Decodes at half width and half height, a quarter of the full image's pixels.
			options.inSampleSize = 2;
			d = BitmapFactory.decodeStream(new PatchInputStream(is), null, options);
			is.close();
		} catch (IOException e1) {
			e1.printStackTrace();
		}
		return d;
	}

	/**
	 * Wraps the download stream so that skips made during decoding go through the looping skip
	 * below.
	 */
	public class PatchInputStream extends FilterInputStream {
		public PatchInputStream(InputStream in) {
			super(in);
		}

		/**
		 * Keeps calling the wrapped stream's skip until n bytes are skipped, since one call may
		 * skip fewer. It stops at the first call that skips none, so the total can fall short at
		 * end of stream. Asking for 100 when the calls return 60 and then 40 gives 100.
		 */
		public long skip(long n) throws IOException {
			long m = 0L;
			while (m < n) {
				long _m = in.skip(n - m);
				if (_m == 0L)
					break;
				m += _m;
			}
			return m;
		}
	}

	/**
	 * A non-HTTP URL throws IOException, which LoadImageFromWebOperations catches. Redirects are
	 * followed and connecting times out after 15 seconds. Any failure after the connection object
	 * is made is printed and gives null.
	 */
	private InputStream OpenHttpConnection(String urlString) throws IOException {
		InputStream in = null;

		int response = -1;

		URL url = new URL(urlString);
		URLConnection conn = url.openConnection();

		if (!(conn instanceof HttpURLConnection))
			throw new IOException("Not an HTTP connection");

		try {
			HttpURLConnection httpConn = (HttpURLConnection) conn;
			httpConn.setAllowUserInteraction(false);
			httpConn.setInstanceFollowRedirects(true);
			httpConn.setRequestMethod("GET");
			httpConn.setRequestProperty("Connection", "close");
			httpConn.setConnectTimeout(15000);
			httpConn.connect();

			response = httpConn.getResponseCode();
			// Only a 200 response yields a stream; any other status leaves in as null.
			if (response == HttpURLConnection.HTTP_OK) {
				in = httpConn.getInputStream();
			}
		} catch (Exception ex) {
			System.out.println(ex);
		}

		return in;
	}
}
