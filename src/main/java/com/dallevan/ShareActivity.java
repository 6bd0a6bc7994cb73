/*
 * Shares a product message by email, through a tweet screen, and by posting it to the user's
 * Facebook feed, with a logo that opens a site. onCreate fills two string templates through
 * getPostedText, one for posts and one for email, and hands the post text and permissions to the
 * login button. When SessionEvents reports a successful login, SampleAuthListener runs postData on
 * a new thread, which sends the text to the Graph API feed endpoint with the session's access
 * token. The thread reports "DONE" or "NOT_DONE" to handler, which runs on the UI thread and shows
 * the matching dialog built by onCreateDialog. onDestroy unregisters the auth listener that
 * onCreate added.
 */
package com.dallevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.text.Spanned;
import android.util.Log;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.facebook.android.AsyncFacebookRunner;
import com.facebook.android.Facebook;
import com.facebook.android.LoginButton;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;
import com.dallevan.service.HTMLHandler;

import java.io.IOException;
import java.net.URLDecoder;
import java.util.ArrayList;
import java.util.List;

import org.apache.http.NameValuePair;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.message.BasicNameValuePair;

public class ShareActivity extends Activity{
	
	private LoginButton mLoginButton;
	private String tag = "ShareActivity" ;
	public  Facebook mFacebook;
	private AsyncFacebookRunner mAsyncRunner;
	String msgpost = null;
	ProgressBar progress;
	/**
	 * Permissions requested at login, passed to mLoginButton.init.
	 */
	private static final String[] PERMISSIONS =
			new String[] {"publish_stream", "read_stream", "offline_access"};
	String face_appid;
	private String p_info = "";
	private String post_message = "";
	private String emai_message = "";
	public static final String APP_ID = "YOUR_FACEBOOK_APP_ID";
	/**
	 * Dialog ids for showDialog; onCreateDialog maps each to its dialog and handler picks among
	 * them.
	 */
	public static final int MESSAGE_POST = 11;
	public static final int MESSAGE_NOT_POST = 12;
	public static final int NET_ERROR = 10;
	/**
	 * A single instance, so onDestroy removes the very object onCreate registered.
	 */
	private SampleAuthListener authListener = new SampleAuthListener();
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		// Both the no-title request and the fullscreen flags come before setContentView; a feature
		// requested afterwards throws at runtime.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.share);
		// Null when the starting intent carries no "P_INFO" extra.
		p_info = getIntent().getStringExtra("P_INFO");
		progress = (ProgressBar)findViewById(R.id.progress_id);
		
		ImageView view = (ImageView)findViewById(R.id.face_book);	
		ImageView back_but = (ImageView)findViewById(R.id.back_id);
		ImageView email_but = (ImageView)findViewById(R.id.email_id);
		ImageView twit_but = (ImageView)findViewById(R.id.twitter_id);
		ImageView logo = (ImageView)findViewById(R.id.logo_id);
		
		face_appid = getResources().getString(R.string.facebook_app_id);
		// Both texts are built once here from whatever HTMLHandler holds at creation; later
		// changes to that data are not reflected until the activity is recreated.
		post_message = getPostedText(getString(R.string.message_post));
		emai_message = getPostedText(getString(R.string.message_text));
		mLoginButton = (LoginButton)findViewById(R.id.face_book);      
		// When authentication succeeds, the listener posts post_message to the feed; onDestroy
		// removes it.
		SessionEvents.addAuthListener(authListener);
		
		// A failure anywhere in this block is printed and swallowed, so the screen still opens
		// with its email, tweet and link buttons.
		try{

			mFacebook = new Facebook();

			mAsyncRunner = new AsyncFacebookRunner(mFacebook);
			SessionStore.restore(mFacebook, getApplicationContext());		
			mLoginButton.init(mFacebook, PERMISSIONS,this,post_message);
		}
		catch(Exception e){
			System.out.println(e);
		}
		back_but.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				finish();
			}
		});
		email_but.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The HTML template is rendered through a TextView so EXTRA_TEXT carries text with
				// the markup interpreted rather than raw tags.
				TextView tv = new TextView(getApplicationContext());		
				tv.setText(Html.fromHtml(emai_message));
				Intent emailIntent = new Intent(android.content.Intent.ACTION_SEND);

				emailIntent.setType("plain/text");
			
				// Recipient and CC each hold a single empty address, leaving those fields for the
				// user to fill in the chosen mail app.
				emailIntent.putExtra(android.content.Intent.EXTRA_EMAIL, new String[] { ""});

				emailIntent.putExtra(android.content.Intent.EXTRA_CC, new String[] { ""});

				emailIntent.putExtra(android.content.Intent.EXTRA_SUBJECT, "SampleShop");	

				emailIntent.putExtra(android.content.Intent.EXTRA_TEXT,tv.getText());	

				// The chooser lets the user pick among the apps that handle ACTION_SEND for this
				// type.
				startActivity(Intent.createChooser(emailIntent, "Send message..."));
			}
		});
		twit_but.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), MyTwitter.class);	
				// Keep the tweet within 140 characters
				if(post_message.length()>140){
					// subSequence(0, 137) keeps characters 0 to 136, so with the three dots the
					// result is exactly 140; a 200 character message becomes 137 characters plus
					// "...", while one of exactly 140 passes unchanged.
					intent.putExtra("MESSAGE",post_message.subSequence(0, 137)+"...");
				}else{
					intent.putExtra("MESSAGE",post_message);
				}	
				startActivity(intent);
			}
		});
		logo.setOnClickListener(new View.OnClickListener() {
			public void onClick(View v) {
				// The address comes from the wtso_site string resource and opens in whichever app
				// handles ACTION_VIEW for it.
				Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wtso_site)));

				startActivity(intent);
				
			}
		});
        
	}
	@Override
	protected void onDestroy() {
		// Unregistering here keeps a later login event from starting a post or touching the views
		// of this finished activity.
		SessionEvents.removeAuthListener(authListener);
		super.onDestroy();
		System.gc();
	}
	/**
	 * Posts post_message to the current user's feed with a blocking HTTP call, so it has to run
	 * off the UI thread, as SampleAuthListener does. It returns false without any network call
	 * when there is no access token, false with the "No Network" dialog queued on an I/O failure,
	 * and true otherwise.
	 */
	public boolean postData() {
		boolean enabled = true;
		HttpClient httpclient = new DefaultHttpClient();

		HttpPost httppost = new HttpPost("https://graph.facebook.com/me/feed");
		
		if(mFacebook.getAccessToken() != null){
			try {

				// The capacity of 1 is only a starting size; the list grows to hold the four
				// fields added below.
				List<NameValuePair> outgoingData = new ArrayList<NameValuePair>(1);

				// The token is URL-decoded first because UrlEncodedFormEntity encodes every value
				// again; a token holding percent escapes would otherwise be sent double-encoded.
				outgoingData.add(new BasicNameValuePair("access_token", URLDecoder.decode(mFacebook.getAccessToken(),"UTF-8")));

				outgoingData.add(new BasicNameValuePair("link", "http://www.facebook.com/SampleShopPage"));
				outgoingData.add(new BasicNameValuePair("name", "SampleShop"));
				outgoingData.add(new BasicNameValuePair("description", post_message.replace("SampleShop", "SampleShop.example")));
				httppost.setEntity(new UrlEncodedFormEntity(outgoingData));
			
				httpclient.execute(httppost);
				httpclient.getConnectionManager().shutdown();
				
				enabled = true;
				
			} catch (ClientProtocolException e) {

				// ClientProtocolException is a subclass of IOException, so both catches act the
				// same: queue the dialog and report failure.
				errorMessage();
				enabled = false;

			} catch (IOException e) {

				errorMessage();
				enabled = false;

			}
		}
		else{
			enabled = false;
		}

		return enabled;	
	}
	/**
	 * The dialog's only button closes this activity. postData may run on a worker thread, so the
	 * dialog is shown from the UI thread.
	 */
	private void errorMessage(){
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(ShareActivity.this).setTitle("Sorry")
				.setMessage("No Network")
				.setInverseBackgroundForced(true)
				.setNeutralButton("Exit", new DialogInterface.OnClickListener() {					
					public void onClick(DialogInterface dlg, int sumthin) {
						finish();
					}	
				})
				.show();
			}
		});
	}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// Results from any started activity are only logged; requestCode, resultCode and data are
		// not read.
		Log.e(tag,"onActivityResult");
	}
	private String getPostedText(String message){
		HTMLHandler htm = HTMLHandler.getHTMLHandler(getApplicationContext());
			Spanned span1 = Html.fromHtml(htm.getProduct_perc());

			String p_perc = span1.toString();
			
			Spanned span2 = Html.fromHtml(htm.getProduct_rating());
			
			String p_rating = span2.toString();
			
			Spanned span3 = Html.fromHtml(htm.getProduct_name());
			
			String p_name = span3.toString();
			
			TextView tv = new TextView(getApplicationContext());
			
			// Fill the message template placeholders with the current product data
			if(!p_rating.equals("")){
				// With name "Blue Mug.", percent "80%*" and rating "4.5", the template "@NAME
				// @PERSENT @RATING" becomes "Blue Mug 80% 4.5 rating and"; every period in the
				// name is dropped, not only a trailing one.
				tv.setText(Html.fromHtml(message.replace("@NAME",p_name.replace("<br>"," ").replace(".","").trim()).replace("@PERSENT",p_perc.replace("*","")).replace("@RATING",p_rating+" rating and")));
			}else{
				// With an empty rating, @RATING is replaced by nothing, so the text closes up
				// without the "rating and" phrase.
				tv.setText(Html.fromHtml(message.replace("@NAME",p_name.replace("<br>"," ").replace(".","").trim()).replace("@PERSENT",p_perc.replace("*","")).replace("@RATING","")));
				
			}
		
			
			return tv.getText().toString();
			
	}
	/**
	 * showDialog calls this once per id and reuses the dialog it returns, so each dialog is built
	 * only on first use. Ok on the network error closes the activity, while the two post results
	 * only dismiss their dialog; an unknown id yields null.
	 */
	@Override
	protected Dialog onCreateDialog(int id) {
		Dialog dialog;
		AlertDialog.Builder builder;
	    switch(id) {
	    
	    case NET_ERROR:
	        builder = new AlertDialog.Builder(this)
	            .setMessage("No Network Connection ")
	            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                public void onClick(DialogInterface dialog, int whichButton) {
	                	finish();
	                }});
	        dialog = builder.create();
	        return dialog;
	    case MESSAGE_POST:
	    	builder = new AlertDialog.Builder(this)
            .setMessage("Message Posted Successfully !") 
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }});
    		dialog = builder.create();
	        return dialog;	        
	    case MESSAGE_NOT_POST:
	    	builder = new AlertDialog.Builder(this)
            .setMessage("Message Not Posted!") 
            .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
                public void onClick(DialogInterface dialog, int whichButton) {
                }});
    		dialog = builder.create();
	        return dialog;
	    default:
	        return null;
	    }
}
	/**
	 * Created while the activity is constructed on the main thread, so handleMessage runs on the
	 * UI thread; the posting thread sends here instead of touching views itself.
	 */
	private Handler handler=new Handler() {
	@Override
	public void handleMessage(Message msg) {
		// msg.obj must be a String; another type throws ClassCastException here and a null obj
		// fails at equals.
		String message=(String)msg.obj;
		if(message.equals("NO_NETWORK")){
			try {
				showDialog(NET_ERROR);
			} catch (Exception e) {
				System.out.println(e.toString());
			}
			
		}
		// Each status string is checked on its own; only the two posting outcomes hide the
		// progress bar. Exceptions from showDialog are printed and dropped.
		if(message.equals("DONE")){
			try {
				progress.setVisibility(View.GONE);
				showDialog(MESSAGE_POST);
				
			} catch (Exception e) {
				System.out.println(e.toString());
			}		
		}
		if(message.equals("NOT_DONE")){
			try {
				progress.setVisibility(View.GONE);
				showDialog(MESSAGE_NOT_POST);
				
			} catch (Exception e) {
				System.out.println(e.toString());
			}		
		}
	}
	};
	/**
	 * Runs when the activity is recreated for a configuration change; dissmissDialog is called on
	 * mFacebook when it exists, and the returned 1 is what the new instance gets from
	 * getLastNonConfigurationInstance.
	 */
	@Override
	public Object onRetainNonConfigurationInstance() {
		if (mFacebook != null) {
	        mFacebook.dissmissDialog();
		}
	    return 1;
	}
	
	/**
	 * On success, postData runs off the UI thread, as it does network I/O. The handler hides the
	 * progress bar in every outcome and shows the posted dialog only when postData returns true,
	 * else the not-posted one.
	 */
	class SampleAuthListener implements SessionEvents.AuthListener {

        public void onAuthSucceed() {
        	new Thread() {
        		public void run() {
        			Message myMessage = new Message();
        			// The status starts as NOT_DONE, so an exception thrown from postData still
        			// sends a failure message to handler.
        			myMessage.obj = "NOT_DONE";
        			try {
        				boolean status = postData();
        				if(status)
        					myMessage.obj = "DONE";
        			} catch (Exception e) {
        				System.out.println(e.toString());
        			}
        			// sendMessage queues the message on the UI thread's looper; this path always
        			// sets obj to one of the two status strings.
        			handler.sendMessage(myMessage);
        		}
        	}.start();
        }

        public void onAuthFail(String error) {
           
        	// Only hides the progress bar; the error text is not shown to the user.
        	progress.setVisibility(View.GONE);
        }
    }
	/**
	 * Both logout callbacks have empty bodies, so the start and finish of a logout trigger nothing
	 * here.
	 */
	class SampleLogoutListener implements SessionEvents.LogoutListener {
        public void onLogoutBegin() {
        }
        
        public void onLogoutFinish() {
        }
    }

	
}
