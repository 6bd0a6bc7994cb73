/*
 * Presents a full-screen sign-in form and, once the e-mail passes checkEmail and the password is
 * non-empty, sends an XML login request from a worker thread through WTSOService.getServiceType.
 * The worker stores the raw reply in login_details before it posts a string Message to handler.
 * The handler runs on the main thread and reads that field. On status Success it saves a login
 * flag and the customer id in private preferences and finishes with RESULT_OK. A network failure
 * opens a dialog whose button closes the screen.
 */
package com.dallevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevan.service.WTSOService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class WTSOLogin extends Activity {
	/**
	 * Name of the preferences file written on success; the keys inside it are the separate
	 * literals "LOGIN_STATE" and "CUST_ID".
	 */
	private String LOGIN_STATE = "login_state_file";
	/**
	 * Raw service reply, written by the worker thread and parsed by handler only after the DONE
	 * message arrives.
	 */
	String login_details="";
	ProgressBar progress;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.wtso_login);
		
		progress=(ProgressBar)findViewById(R.id.progress_id);
		ImageView back=(ImageView)findViewById(R.id.back_id);
		ImageView submit=(ImageView)findViewById(R.id.submit);
		ImageView logo=(ImageView)findViewById(R.id.logo_id);
		
		TextView tv=(TextView)findViewById(R.id.register_id);
		logo.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent browserIntent=new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wtso_site)));
				startActivity(browserIntent);
			}
		});
		tv.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				Intent intent=new Intent(getApplicationContext(), NewLoginActivity.class);
				// Opens registration for a result; onActivityResult closes this screen too when
				// registration returns RESULT_OK.
				startActivityForResult(intent, 1);
			}
		});
		
		final EditText email=(EditText)findViewById(R.id.email_id);
		final EditText pass1=(EditText)findViewById(R.id.pass_id);
		
		
		
		submit.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				String e_mail=email.getText().toString();
				String p1=pass1.getText().toString();
				// An empty address and one rejected by checkEmail show the same message, and the
				// password is only checked after the address passes.
				if(!e_mail.equals("")){
					if(checkEmail(e_mail)){
						if(!p1.equals("")){
							// The DONE paths hide this again, while NO_NETWORK leaves it visible
							// behind the dialog whose button finishes the activity.
							progress.setVisibility(View.VISIBLE);
							new Thread("URLTHREAD") {
								@Override
								public void run() {
									try {
										Message myMessage = new Message();
										String std_req="<webRequest><requestAuthentication><webserviceUserName>YOUR_WEBSERVICE_USER</webserviceUserName><webserviceUserPassword>YOUR_WEBSERVICE_PASSWORD</webserviceUserPassword></requestAuthentication><requestDetails><requestType>Login</requestType><userEmail>my@mail.com</userEmail><userPassword>my@pass</userPassword></requestDetails></webRequest>";
										// user input is escaped so it cannot alter the XML request
										std_req=std_req.replace("my@mail.com", TextUtils.htmlEncode(e_mail));
										std_req=std_req.replace("my@pass", TextUtils.htmlEncode(p1));
										login_details=WTSOService.getServiceType(std_req);
										// An empty reply is treated like an exception: both report
										// NO_NETWORK, so handler cannot tell them apart.
										if (login_details.length() == 0) {
											myMessage.obj = "NO_NETWORK";
											handler.sendMessage(myMessage);
										} else {
											myMessage.obj = "DONE";
											handler.sendMessage(myMessage);
										}
									} catch (Exception e) {
										Message myMessage = new Message();
										myMessage.obj = "NO_NETWORK";
										handler.sendMessage(myMessage);
									}
								}
							}.start();
						}
						else
							showNote("Please enter password!");
					}else
						showNote("Please enter valid E-mail address!");
				}else
					showNote("Please enter valid E-mail address!");
			}
				
			
		});
		back.setOnClickListener(new OnClickListener() {
			
			public void onClick(View v) {
				finish();
			}
		});
	}
	private void showNote(String note) {
		Toast.makeText(getApplicationContext(), note, Toast.LENGTH_SHORT).show();
	}

	 private boolean checkEmail(String email) {  
	        Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");  
	        Matcher m = p.matcher(email);  
	        boolean matchFound = m.matches();  
	        return matchFound;  
	    } 	
	 
	 public static final int NET_ERROR = 10;
	 /**
	  * Created while the activity is constructed on the main thread, so it is bound to the main
	  * looper and handleMessage can touch views; the worker only ever sends "NO_NETWORK" or
	  * "DONE".
	  */
	 private Handler handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				String message=(String)msg.obj;
				if(message.equals("NO_NETWORK")){
					showDialog(NET_ERROR);
				}
				if(message.equals("DONE")){
					try{
						// Each field is cut out by splitting on the open tag and taking piece 1,
						// then splitting on the close tag and taking piece 0, so
						// "x<signupMessage>Hi</signupMessage>" gives "Hi". A missing tag leaves
						// one piece, [1] throws, and the catch reports invalid credentials.
						String note=login_details.split("<signupMessage>")[1].split("</signupMessage>")[0];
						showNote(note);
						String state=login_details.split("<responseStatus>")[1].split("</responseStatus>")[0];
						// Only the exact string Success logs in; any other status keeps the form
						// open, with the server note already shown.
						if(state.equals("Success")){
							String cut_id=login_details.split("<customerId>")[1].split("</customerId>")[0];
							SharedPreferences product = getSharedPreferences(LOGIN_STATE, MODE_PRIVATE);
							SharedPreferences.Editor edit_id = product.edit();
							edit_id.putBoolean("LOGIN_STATE", true);
							edit_id.putString("CUST_ID", cut_id);
							// commit writes synchronously, so the flag is stored before the
							// activity finishes.
							edit_id.commit();
							
							Intent returnIntent = new Intent();
							returnIntent.putExtra("LOGIN",true);
							setResult(RESULT_OK,returnIntent);
							progress.setVisibility(View.GONE);
							finish();
						}
						else
							progress.setVisibility(View.GONE);
					}
					catch (Exception e) {
						progress.setVisibility(View.GONE);
						showNote("Email/Password not valid!");
						System.out.println(e.toString());
					}
					
				}
			}
		};
		/**
		 * Builds the dialog requested by showDialog(NET_ERROR); any other id yields null.
		 */
		protected Dialog onCreateDialog(int id) {
			AlertDialog.Builder builder1;
			AlertDialog alert11 = null;
			switch (id) {
			case NET_ERROR: {
				builder1 = new AlertDialog.Builder(this)
						.setMessage("No Network Connection ")
						.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int whichButton) {
								finish();
							}
						});
				alert11 = builder1.create();
			}
			}
			return alert11;
		}
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// The request code is not checked; registration is the only activity started for a result
		// here.
		if(resultCode==RESULT_OK){
			finish();
		}
	}
}
