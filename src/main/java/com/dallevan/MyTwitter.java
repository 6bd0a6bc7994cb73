/*
 * Posts a message, passed in the MESSAGE intent extra, to Twitter through twitter4j. It either
 * signs in with a user name and password or reuses an access token saved from an earlier
 * successful post. onCreate reads the twitter_info preferences to choose between showing the login
 * form and showing the share and logout controls. The submit and share clicks start a worker
 * thread that calls sendTwitter, which on success stores LOGIN_STATE, UNAME, TOKEN and
 * TOKEN_SECRET back into the same preferences. The worker reports a DONE or NOT_DONE string to
 * handler on the main thread, which hides the progress bar and shows a result dialog whose OK
 * button finishes the activity.
 */
package com.dallevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import twitter4j.Twitter;
import twitter4j.TwitterException;
import twitter4j.TwitterFactory;
import twitter4j.conf.Configuration;
import twitter4j.conf.ConfigurationBuilder;
import twitter4j.http.AccessToken;

public class MyTwitter extends Activity {

    /**
     * Dialog id passed to showDialog; it must differ from MESSAGE_POST (11) and MESSAGE_NOT_POST
     * (12) because onCreateDialog switches on these values.
     */
    public static final int NET_ERROR = 10;    
    ProgressBar progress;
    /**
     * Name of the preferences file read and written by onCreate, the share and logout listeners
     * and sendTwitter, so all of them see the same login flag and token.
     */
    String TWITTER_INO = "twitter_info";

    /**
     * Filled from the stored UNAME only when LOGIN_STATE is true, and used just for the "Connected
     * as" label.
     */
    private String twitt_uname  = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Window features have to be requested before setContentView adds content, so this call
        // cannot move below the layout call.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.mytwitter);
    
        // Null when the activity is started without the extra; this decides further down whether
        // submit and back get click handlers at all.
        final String post_message = getIntent().getStringExtra("MESSAGE");
                         
        progress = (ProgressBar)findViewById(R.id.progress_id);
        final EditText email = (EditText)findViewById(R.id.email_id);
        final EditText pass1 = (EditText)findViewById(R.id.pass_id);    
        final ImageView submit = (ImageView)findViewById(R.id.submit);
        
        ImageView logo = (ImageView)findViewById(R.id.logo_id);
        final ImageView logout = (ImageView)findViewById(R.id.logout);
        final ImageView share = (ImageView)findViewById(R.id.share);
        
        TextView etext = (TextView)findViewById(R.id.email_text);
        TextView ptext = (TextView)findViewById(R.id.pass_text);
        
        final TextView logout_text = (TextView)findViewById(R.id.logout_text);        
        SharedPreferences product = getSharedPreferences(TWITTER_INO, Context.MODE_PRIVATE);
        // The flag written by sendTwitter and cleared by logout picks which of the two control
        // groups is visible; the second branch is the exact reverse of the first.
        boolean login_state = product.getBoolean("LOGIN_STATE", false);
        if(login_state){
            twitt_uname = product.getString("UNAME", "");
            email.setVisibility(View.GONE);
            pass1.setVisibility(View.GONE);
            etext.setVisibility(View.GONE);
            ptext.setVisibility(View.GONE);
            submit.setVisibility(View.GONE);
            logout.setVisibility(View.VISIBLE);
            share.setVisibility(View.VISIBLE);
            logout_text.setVisibility(View.VISIBLE);
            logout_text.setText("Connected as "+twitt_uname+".");
        } else {
            logout_text.setVisibility(View.GONE);
            logout.setVisibility(View.GONE);
            share.setVisibility(View.GONE);
            email.setVisibility(View.VISIBLE);
            pass1.setVisibility(View.VISIBLE);
            etext.setVisibility(View.VISIBLE);
            ptext.setVisibility(View.VISIBLE);
            submit.setVisibility(View.VISIBLE);
        }                              
        
        logo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse(getString(R.string.wtso_site)));
                startActivity(intent);                               
            }
        });
        
        /*
         * share and logout actions starts
         */
        share.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences product = getSharedPreferences(TWITTER_INO, Context.MODE_PRIVATE);
                String uname = product.getString("UNAME", "");
                String token = product.getString("TOKEN", "");
                // Both keys must be non-empty, and sendTwitter writes TOKEN only after a post that
                // succeeded, so a user who has never posted is asked to log in again.
                if (!uname.equals("") && !token.equals("")) {
                    progress.setVisibility(View.VISIBLE);
                    // The network call runs off the main thread, because Android does not allow
                    // network access on the UI thread; the result comes back through handler.
                    new Thread(){
                        // Passing null as the password makes sendTwitter take the stored-token
                        // branch instead of signing in; uname is passed only so it gets written
                        // again under UNAME.
                        public void run(){
                            // Send message to twitts
                            boolean status = sendTwitter(uname, 
                                                         null, 
                                                        post_message);
                            Message myMessage = new Message();
                            if(status){
                                myMessage.obj = "DONE";
                                handler.sendMessage(myMessage);
                            }else{
                                myMessage.obj = "NOT_DONE";
                                handler.sendMessage(myMessage);
                            }                                                                                                               
                        }
                    }.start();           
                } else {
                    Toast.makeText(getApplicationContext(), "please Re-Login!", Toast.LENGTH_LONG).show();
                }
            }
        });
              
        logout.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                SharedPreferences product = getSharedPreferences(TWITTER_INO, Context.MODE_PRIVATE);
                SharedPreferences.Editor edit_id = product.edit();
                // Only the flag is cleared. UNAME, TOKEN and TOKEN_SECRET stay in the file, but
                // the next onCreate still shows the login form because it checks just this flag.
                edit_id.putBoolean("LOGIN_STATE", false);
                // commit writes synchronously, so the new flag is on disk before the views are
                // switched.
                edit_id.commit();
                logout.setVisibility(View.GONE);
                share.setVisibility(View.GONE);
                logout_text.setVisibility(View.GONE);
                email.setVisibility(View.VISIBLE);
                pass1.setVisibility(View.VISIBLE);
                etext.setVisibility(View.VISIBLE);
                ptext.setVisibility(View.VISIBLE);
                submit.setVisibility(View.VISIBLE);
            }
        });
        /*
         * share and logout actions end
         */
        
        /*
         * If post_message not null (data from different class) then we have to enable submit and back section
         * Starts
         */
        if(post_message!=null){
            // These listeners are only set when a message was supplied; without MESSAGE the submit
            // and back images have no click handlers.
            final ImageView back = (ImageView)findViewById(R.id.back_id);
            submit.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    final String e_mail = email.getText().toString();
                    final String p1 = pass1.getText().toString();
                    // Both fields need at least four characters, for example "abc" is rejected and
                    // "a@bc" passes. The e-mail field gets no format check beyond its length.
                    if(!e_mail.equals("") && e_mail.length()>3){
                        if(!p1.equals("") && p1.length()>3){
                            
                            // Show progress bar
                            progress.setVisibility(View.VISIBLE);                            
                            // Posts with the typed credentials; on success sendTwitter stores the
                            // token, so the share button can be used on later visits without the
                            // password.
                            new Thread(){
                                public void run(){
                                     // Send message to twitts
                                    boolean status = sendTwitter(e_mail, 
                                                                 p1, 
                                                                post_message);                                    
                                    Message myMessage = new Message();
                                    if(status){
                                        myMessage.obj = "DONE";
                                        handler.sendMessage(myMessage);
                                    }else{
                                        myMessage.obj = "NOT_DONE";
                                        handler.sendMessage(myMessage);
                                    }                                                                                                            
                                }

                            }.start();

                                                    
                        }else{
                            showNote("Please enter password!");
                        }
                    }else{
                        showNote("Please enter valid E-mail address!");
                    }
                }
            });
            
            back.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    finish();                                
                }
            });
        }
        /*
         * If post_message variable not null than only above part will execute
         * ends
         */
        
    }
    /** post message to Twitter using login ID and password, or with the saved access token when password is null */
    public boolean sendTwitter(String uname, String password, String message){                                
        // Consumer key and secret come from string resources and are set on every call, whichever
        // login branch is taken.
        String consumer_key = getString(R.string.consumer_key);
        String consumer_secret = getString(R.string.consumer_secret);
        boolean twitt_status = false;
        try {
            ConfigurationBuilder configurationBuilder = new ConfigurationBuilder();                    
            configurationBuilder.setOAuthConsumerKey(consumer_key);
            configurationBuilder.setOAuthConsumerSecret(consumer_secret);
            Configuration configuration = configurationBuilder.build();                    
            Twitter twitter;            
            SharedPreferences product = getSharedPreferences(TWITTER_INO, Context.MODE_PRIVATE);
            AccessToken token;
            // A null password selects the saved-token path. Missing keys fall back to empty
            // strings, which the share listener already guards against.
            if (password == null) {
                token = new AccessToken(product.getString("TOKEN", ""), product.getString("TOKEN_SECRET", ""));
                twitter = new TwitterFactory(configuration).getInstance(token);
            } else {
                // With a password, the instance is built from the user name and password, and
                // getOAuthAccessToken fetches the token that is saved below for later token-only
                // posts.
                twitter = new TwitterFactory(configuration).getInstance(uname, password);            
                token = twitter.getOAuthAccessToken();            
            }
            // If the post fails, the method returns false before any preference is written, so a
            // failed first attempt does not mark the user as logged in.
            try {                
                twitter.updateStatus(message);
            } catch (TwitterException e1) {                    
                Log.d(" TwitterTest ", " Failed : " + e1.getMessage()); 
                return twitt_status;
            }            
            // Set before the preferences are written, so if writing them throws, the outer catch
            // only logs it and the method still returns true.
            twitt_status = true;
            
            SharedPreferences.Editor edit_id = product.edit();
            edit_id.putBoolean("LOGIN_STATE", true);
            edit_id.putString("UNAME", uname);
            // Only the access token is kept, never the password.
            edit_id.remove("PASSWORD");
            edit_id.putString("TOKEN", token.getToken());
            edit_id.putString("TOKEN_SECRET", token.getTokenSecret());
            edit_id.commit();
                        
        } catch (Exception e) {
            Log.d(" TwitterTest ", " Failed : " + e.getMessage());
        }
        return twitt_status;    
    }
    
    /** Show a note to user */
    private void showNote(String note){
        Toast.makeText(getApplicationContext(), note, Toast.LENGTH_SHORT).show();
    }
    
    /**
     * Created in a field initializer while the activity is constructed on the main thread, so
     * handleMessage runs there and may touch views. Each message object is one of the strings
     * NO_NETWORK, DONE or NOT_DONE.
     */
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String message = (String)msg.obj;
            if(message.equals("NO_NETWORK")){
                try {
                    showDialog(NET_ERROR);                    
                } catch (Exception e) {
                    System.out.println(e.toString());
                }
            }
          // The checks are independent ifs on exact strings; a message matching none of them is
          // ignored and the progress bar stays visible.
          if(message.equals("DONE")){
                try {
                    progress.setVisibility(View.GONE);
                    showDialog(MESSAGE_POST);                    
                } catch (Exception e) {
                    System.out.println(e.toString());
                }   
            }
          if(message.equals("NOT_DONE")){
              progress.setVisibility(View.GONE);
              try {
                  showDialog(MESSAGE_NOT_POST);                    
              } catch (Exception e) {
                  System.out.println(e.toString());
              }   
          }
        }    
    };
    
    /**
     * Dialog ids used by handler; together with NET_ERROR they are the only ids onCreateDialog
     * builds a dialog for.
     */
    public static final int MESSAGE_POST = 11;
    public static final int MESSAGE_NOT_POST = 12;
    /** Dialogs displayed by on screen */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch(id) {            
            case NET_ERROR:
                builder = new AlertDialog.Builder(this)
                .setMessage("No Network Connection ")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton){
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case MESSAGE_POST:
                builder = new AlertDialog.Builder(this)
                .setMessage("Message Posted Successfully.")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton){
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            case MESSAGE_NOT_POST:
                builder = new AlertDialog.Builder(this)
                .setMessage("Message Not Posted!")
                .setPositiveButton("Ok", new DialogInterface.OnClickListener(){
                    public void onClick(DialogInterface dialog, int whichButton){
                        finish();
                    }
                });
                dialog = builder.create();
                break;
            default:
                dialog = null;
        }
        return dialog;
    }
    /**
     * Cancels any pending long press on the progress bar and hands the boxed value 1 to the
     * framework as the retained object.
     */
    public Object onRetainNonConfigurationInstance() {                        
        if(progress!=null)progress.cancelLongPress();
        return 1;
    }
    public void onConfigurationChanged(android.content.res.Configuration newConfig) {
        super.onConfigurationChanged(newConfig);
    }
    protected void onResume() {
        super.onResume();        
    }
    
}
