/*
 * Shows a full-screen, title-less popup with the product message passed in the PID_INFO extra, and
 * plays a ring sound when RING in note_settings is true. Close stops the sound and finishes the
 * popup. View does the same, then either shows a toast when APP_STATE in app_info is true or opens
 * FlashScreen in a new task. The player in mp is created in onCreate only on a fresh start,
 * stopped in onRetainNonConfigurationInstance before a configuration change, and released in
 * onDestroy. A static helper records the pid of a running process found by name.
 */
package com.dallevan.service;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.PendingIntent;
import android.app.PendingIntent.CanceledException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.media.MediaPlayer;
import android.os.Bundle;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevan.FlashScreen;
import com.dallevan.R;

import java.util.List;

public class MyPopUpActivity extends Activity {

	private MediaPlayer mp;
	HTMLHandler html_handler;
	/**
	 * Written by isServiceExisted with the pid of the last matching process it found, and 0 until
	 * then.
	 */
	static int pid = 0; 
	private String APP_INFO = "app_info";
	
	boolean app_status;
	boolean ring_status;
	boolean net_status = false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
				WindowManager.LayoutParams.FLAG_FULLSCREEN);

		setContentView(R.layout.mypopup);
		SharedPreferences note_share = getSharedPreferences(
				"note_settings", Context.MODE_PRIVATE);
		ring_status = note_share.getBoolean("RING", false);
		
		SharedPreferences app_share = getSharedPreferences(APP_INFO, Context.MODE_PRIVATE);
		app_status = app_share.getBoolean("APP_STATE", false);
		
		Button cancel = (Button)findViewById(R.id.close);
		Button view = (Button)findViewById(R.id.view_but);
		Intent i = getIntent();
		String text = i.getStringExtra("PID_INFO");
		TextView tv = (TextView)findViewById(R.id.TextView02);
		// Each escaped line break becomes a space before Html.fromHtml, so the escaped tag is not
		// shown as literal "<br>" text; e.g. "Merlot for $12.&lt;br&gt;25% OFF!" shows as "Merlot
		// for $12. 25% OFF!".
		text = text.replace("&lt;br&gt;", " ");
		tv.setText(Html.fromHtml(text));
		
		cancel.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mp != null)
					mp.stop();
				MyPopUpActivity.this.finish();
				
			}
		});
		view.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				if(mp != null)
					mp.stop();
				// The activity is finished before branching, so the toast below is shown through
				// the application context rather than this activity.
				MyPopUpActivity.this.finish();
				try{
					// When APP_STATE is true only a toast is shown; otherwise FlashScreen is
					// started through a PendingIntent, whose send() can throw CanceledException.
					if(app_status){
						Toast.makeText(getApplicationContext(), "Please Click Refresh Button!", Toast.LENGTH_LONG).show();
					}else{
						Intent i = new Intent(getApplicationContext(), FlashScreen.class);
						// NEW_TASK is needed because the start comes from the application context,
						// not from an activity.
						i.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
						PendingIntent pend = PendingIntent.getActivity(getApplicationContext(), 0, i, 0);
						pend.send();
					}
					
				}catch (CanceledException e) {
					e.printStackTrace();
				}
				
			}
		});
			

        try{
        	// onRetainNonConfigurationInstance returns a non-null value, so a popup recreated
        	// after a configuration change such as rotation sees non-null here and does not ring
        	// again.
        	if(ring_status && getLastNonConfigurationInstance() == null){
        		// A failure to create or start the player is only printed, and mp may then be
        		// null, which both click handlers and onDestroy check for.
        		mp = MediaPlayer.create(getApplicationContext(), R.raw.new_ring);
        		mp.setVolume(0.8f, 0.8f);
        		mp.start();	
        	}
        	          
        }catch (Exception e) {
			System.out.println(e.toString());
		}
		  
		
		
	}
	
	@Override
	protected void onPause() {
		super.onPause();
	}
	
	@Override
	public Object onRetainNonConfigurationInstance() {
		System.out.println("MY onRetainNonConfigurationInstance");
		// Stops the sound before the activity is torn down for the configuration change; the
		// returned 1 only serves as the non-null marker that onCreate reads.
		if(mp != null && mp.isPlaying()){
			mp.stop();
		}
		return 1;
	}
	 
	@Override
	protected void onDestroy() {
		// mp is null when RING was off or the popup was recreated, so there is nothing to release
		// then.
		if(mp !=  null)
			mp.release();
		super.onDestroy();
	}
	
	/**
	 * Scans the running app processes for one named exactly "com.dallevan" and stores its pid in
	 * the static pid. If several match, the last in the list wins; if none match, pid keeps its
	 * previous value.
	 */
	public static void isServiceExisted(Context mContext) {
		ActivityManager activityManager = (ActivityManager) mContext
				.getSystemService(mContext.ACTIVITY_SERVICE);
		List<ActivityManager.RunningAppProcessInfo> processes = activityManager
				.getRunningAppProcesses();
		for (int i = 0; i < processes.size(); i++) {
			ActivityManager.RunningAppProcessInfo appInfo = processes.get(i);
			if (appInfo.processName.equals("com.dallevan")) 
				{							
				pid = appInfo.pid;
				System.out.println(" PID "+pid);
				}
		}
		

	}

		

}
