/*
 * Screen that posts a message to the user's Facebook feed, using the access token and text passed
 * in the intent extras KEY and MESSAGE. The share button shows a progress bar and runs postData on
 * a worker thread. The outcome comes back to the UI-thread handler as DONE or NOT_DONE, which
 * hides the progress bar and shows a result dialog. The logout button starts logout through
 * LoginButton. The registered SampleLogoutListener shows progress when logout begins and closes
 * the screen when it ends. Logo and back buttons open the site or leave the screen.
 */
package com.facebook.android;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.ProgressBar;

import com.facebook.android.SessionEvents.LogoutListener;
import com.dallevan.R;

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

public class MyFaceBook extends Activity {
	String message = "";	
	String acc_key;	
	ProgressBar progress;	
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	public static final int MESSAGE_POST = 11;	
	public static final int MESSAGE_NOT_POST = 12;	
	private SampleLogoutListener logoutListener = new SampleLogoutListener();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);		
		// postData reads both of these fields; it does not re-read the intent.
		acc_key=getIntent().getStringExtra("KEY");
		message=getIntent().getStringExtra("MESSAGE");
		setContentView(R.layout.myfacebook);		
		
		ImageView logout =(ImageView)findViewById(R.id.logout_id);
		ImageView share =(ImageView)findViewById(R.id.share_id);
		ImageView logo =(ImageView)findViewById(R.id.logo_id);
		ImageView back =(ImageView)findViewById(R.id.back_id);
		progress=(ProgressBar)findViewById(R.id.progress_id);		
		
		// This listener closes this screen once logout finishes; onDestroy removes it.
		SessionEvents.addLogoutListener(logoutListener);
		
		logo.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
			    // Opens the address from the string resource in whichever app handles a view
			    // intent.
			    Intent intent = new Intent(Intent.ACTION_VIEW,Uri.parse(getString(R.string.wtso_site)));
			    startActivity(intent);
			}
		});		
		
		logout.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {			
				// Logout completion arrives through the registered SampleLogoutListener rather
				// than here.
				LoginButton.logOut();				
			}
		});
		
		share.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				// The progress bar stays visible until the handler receives the result message.
				progress.setVisibility(View.VISIBLE);			
				
				// The network post runs off the UI thread; only its true or false outcome is
				// passed back.
				new Thread() {				
					public void run() {
						boolean s=postData();					
						
						Message myMessage = new Message();
						if(s) {							
							myMessage.obj="DONE";
							handler.sendMessage(myMessage);
						}
						else {						
							myMessage.obj="NOT_DONE";
							handler.sendMessage(myMessage);
						}							
						
					    }					
				    }.start();				
			}
		});
		
		back.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}

	@Override
	protected void onDestroy() {
		// Unregistering here stops SessionEvents from calling back into a destroyed activity.
		SessionEvents.removeLogoutListener(logoutListener);
		super.onDestroy();
	}

	/**
	 * Sends a form-encoded POST to the feed endpoint with the token, a fixed link, a name and the
	 * message as description. It returns false when a protocol or I/O exception is thrown.
	 */
	public boolean postData() {
		HttpClient httpclient = new DefaultHttpClient();
		
		HttpPost httppost = new HttpPost("https://graph.facebook.com/me/feed");
		
		try {
			List<NameValuePair> nameValuePairs = new ArrayList<NameValuePair>(1);
			// The token is URL-decoded before it is sent; UnsupportedEncodingException is an
			// IOException, so it lands in the catch below.
			nameValuePairs.add(new BasicNameValuePair("access_token",URLDecoder.decode(acc_key,"UTF-8")));
			nameValuePairs.add(new BasicNameValuePair("link","http://www.facebook.com/WTSOwines"));
			nameValuePairs.add(new BasicNameValuePair("name","WTSO"));
			// replace swaps every occurrence of the first string in the message for the second.
			nameValuePairs.add(new BasicNameValuePair("description",message.replace("WTSO","WTSO.com")));	
			
			httppost.setEntity(new UrlEncodedFormEntity(nameValuePairs));
			// Success here means execute returned without throwing; the response itself is not
			// read.
			httpclient.execute(httppost);
			httpclient.getConnectionManager().shutdown();
                       
		} catch (ClientProtocolException e) {			
			errorMessage();
			return false;
		} catch (IOException e) {			
			errorMessage();
			return false;
		}		
	    return true;
	}
	
	/** postData runs on a worker thread, so the dialog is shown from the UI thread. */
	private void errorMessage() {
		runOnUiThread(new Runnable() {
			public void run() {
				new AlertDialog.Builder(MyFaceBook.this)
					.setTitle("Sorry")
					.setMessage("No Network")
					.setInverseBackgroundForced(true)					
					.setNeutralButton("Exit", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dlg, int sumthin) {				
							finish();
						}
					}).show();			
			}
		});
	}
	
	/**
	 * showDialog builds each id once and reuses it afterwards; both dialogs simply dismiss on Ok.
	 */
	@Override
    protected Dialog onCreateDialog(int id) {
        Dialog dialog = null;
        switch(id) {        
	        case MESSAGE_POST:
	            AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
	            builder5.setMessage("Message  Posted Successfully!")
	                   .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
	                       public void onClick(DialogInterface dialog, int whichButton) {	                    	
	                       }
	                   });	               
	                 dialog = builder5.create();	
	                 break;	
	        case MESSAGE_NOT_POST:
	        	AlertDialog.Builder builder6 = new AlertDialog.Builder(this).setMessage("Message Not Posted!").setPositiveButton(
					"Ok", new DialogInterface.OnClickListener() {
						public void onClick(DialogInterface dialog,int whichButton){
						}
				});
					dialog = builder6.create();
					break;
        }
       return dialog;
     }
	
	/**
	 * Bound to the main looper as a field, so it may change the progress bar; any exception during
	 * the update is printed and ignored.
	 */
	private Handler handler = new Handler() {
		// Create handleMessage function
		public void handleMessage(Message msg) {
			String message = (String) msg.obj;
			if (message.equals("DONE")) {
				// hide the progress and report success
				try {
					progress.setVisibility(View.GONE);
					showDialog(MESSAGE_POST);				
	
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
			if (message.equals("NOT_DONE")) {
				// hide the progress and report failure
				try {
					progress.setVisibility(View.GONE);
					showDialog(MESSAGE_NOT_POST);				
	
				} catch (Exception e) {
					System.out.println(e.toString());
				}
			}
		}
	};
	/*
	 * 
	 * Implementation of LogoutListener from facebook
	 */ 	
	class SampleLogoutListener implements LogoutListener {
        /**
         * SessionEvents calls this when logout starts; the progress bar stays up until
         * onLogoutFinish.
         */
        public void onLogoutBegin() {   
        	progress.setVisibility(View.VISIBLE);
        }

        /**
         * LogoutRequestListener posts this call through its Handler, and it closes the screen
         * after hiding the progress bar.
         */
        public void onLogoutFinish() {        	
        	progress.setVisibility(View.GONE);
        	finish();            
        }
    }
}
