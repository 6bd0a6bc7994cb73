/*
 * Splash screen that checks connectivity, then fetches a product response from the web service on
 * a worker thread and hands the outcome back as a message string. The handler runs on the UI
 * thread and acts on that string. On NO_NETWORK or LESS_NETWORK it shows an error dialog whose Ok
 * button closes the app screen. On DONE it finishes and opens MyFirstActivity, passing the
 * response text as the URL_STREAM extra. html_stream is the only data shared between the worker
 * thread and the handler.
 */
package com.dallevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.Window;
import android.view.WindowManager;

import com.dallevan.service.HTMLHandler;
import com.dallevan.service.WTSOService;

public class FlashScreen extends Activity {	
	/**
	 * Result of networkStatus at startup; it decides whether the fetch thread is started at all.
	 */
	boolean net_status = false;
	/**
	 * Written by the fetch thread and read by the handler only after a DONE message, which is sent
	 * after the write.
	 */
	private String html_stream;
	Thread urlThead;
	ProgressDialog dialog;
	
	HTMLHandler html_handler;
	/**
	 * Dialog ids passed to showDialog and matched in onCreateDialog.
	 */
	public static final int NET_ERROR=10;	
	public static final int NET_ERROR_LOW=11;
	
	@Override
	public void onCreate(Bundle bundle) {
		super.onCreate(bundle);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.flash);
		
		// Start prints a value near zero, and END measures only onCreate itself, because the fetch
		// runs asynchronously.
		long sTime=System.currentTimeMillis();	
		System.out.println("Start: "+(System.currentTimeMillis()-sTime));		
		
		html_handler = new HTMLHandler(getApplicationContext());
		net_status=networkStatus(getApplicationContext());		
		if (net_status)  {
			
			urlThead = new Thread("URLTHREAD") {
				public void run() {
					try {							
						Message myMessage = new Message();						
						html_stream=WTSOService.getServiceType("<webRequest><requestAuthentication><webserviceUserName>YOUR_USERNAME</webserviceUserName> <webserviceUserPassword>YOUR_PASSWORD</webserviceUserPassword></requestAuthentication><requestDetails><requestType>Product</requestType></requestDetails></webRequest>");						
						// An empty response is treated like having no network and leads to the
						// exit dialog.
						if (html_stream.length()==0) {							
							myMessage.obj="NO_NETWORK";
						    handler.sendMessage(myMessage);
						  }		
						else {							
							myMessage.obj="DONE";
						    handler.sendMessage(myMessage);	
						}					
						
						}catch (Exception e) {
							Message myMessage = new Message();
							myMessage.obj="LESS_NETWORK";
						    handler.sendMessage(myMessage);
						}
				}			
			};			
		   urlThead.start();
		} else {
			// Without connectivity the message is queued right away, but it is handled only after
			// onCreate returns, so showDialog runs on a fully created activity.
			Message myMessage = new Message();
			myMessage.obj="NO_NETWORK";
		    handler.sendMessage(myMessage);	
		}		
		
		System.out.println("END: "+(System.currentTimeMillis()-sTime));
	}
	
	/**
	 * Created as a field, so it binds to the looper of the thread building the activity, which is
	 * the main thread; worker messages are therefore handled on the UI thread.
	 */
	private Handler handler = new Handler() {
		// Create handleMessage function
		public void handleMessage(Message msg) {
			String mes=(String)msg.obj;
			if (mes.equals("NO_NETWORK")) {
			   showDialog(NET_ERROR);			
			}
			
			if (mes.equals("LESS_NETWORK")) {
				   showDialog(NET_ERROR_LOW);			
			}
			// if HTML is ok then go to next screen
			if (mes.equals("DONE")) {								
				// Finishing first keeps the splash screen off the back stack, so Back from the
				// next screen does not return here.
				finish();
				Intent i = new Intent(FlashScreen.this, MyFirstActivity.class);
				i.putExtra("URL_STREAM", html_stream);				
				startActivity(i);
			}
		}
	};
	
	/**
	 * Both dialogs close the activity on Ok, so a network error ends at this screen; unknown ids
	 * return null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch(id) {        		
		    case NET_ERROR: 
			   AlertDialog.Builder builder5 = new AlertDialog.Builder(this);
			   builder5.setMessage("No Network Connection.Application will exit! ")
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           	public void onClick(DialogInterface dialog, int whichButton) {
				      		finish();	                    	
			       	   	}
				 	});
				dialog = builder5.create();
				break;
		   case NET_ERROR_LOW: 
			   AlertDialog.Builder builder6 = new AlertDialog.Builder(this);
			   builder6.setMessage("Low Network Connection! ")
			       .setPositiveButton("Ok", new DialogInterface.OnClickListener() {
			           	public void onClick(DialogInterface dialog, int whichButton) {		    	  		      		
				      		finish();	                    	
			       	   	}
				 	});
				dialog = builder6.create();
				break;
		}
		return dialog;
	 }
	
	/**
	 * Returns true if any network listed by the connectivity service reports connected; any
	 * exception is logged and the status found so far is returned.
	 */
	public boolean networkStatus(Context context) {
		boolean status = false;
		try {
			NetworkInfo[] networkInfo = null;
			// Getting the reference for Connectivity Manager class
			ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
			// As a side effect, this sets the preferred network type to Wi-Fi before the status is
			// read.
			cm.setNetworkPreference(ConnectivityManager.TYPE_WIFI);
			networkInfo = cm.getAllNetworkInfo();
			// Getting the connectivity status
			int cnt = networkInfo.length;

			for (int index = 0; index < cnt; index++) {
				if (networkInfo[index].isConnected()) {
					status = true;
				}
			}

			return status;
		} catch (Exception ee) {
			Log.e("WTSOConstants:", " Error at :=" + ee.toString());
		}
		return status;
	}
	
}
