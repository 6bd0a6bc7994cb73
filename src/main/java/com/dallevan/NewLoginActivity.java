/*
 * Registers a new account with the web service. The submit button checks the e-mail format and
 * that the two password fields match, then a worker thread builds an XML Signup request, sends it
 * through WTSOService.getServiceType and keeps the raw reply in login_details. The worker signals
 * the main-thread handler with DONE or NO_NETWORK. On DONE the handler cuts fields out of the
 * reply by splitting on tag names and shows the signup message. On a Success status it records
 * LOGIN_STATE and CUST_ID in the login_state_file preferences, which PurchaseActivity also reads,
 * and returns RESULT_OK.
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
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ProgressBar;
import android.widget.Toast;

import com.dallevan.service.WTSOService;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class NewLoginActivity extends Activity{
    
    public static final int NET_ERROR = 10;
    
    ProgressBar progress;
    /**
     * Preferences file name, shared with PurchaseActivity, which reads LOGIN_STATE and CUST_ID
     * from it.
     */
    private String LOGIN_STATE = "login_state_file";
    /**
     * Assigned on the worker thread and read by handler; the DONE message is only sent after the
     * assignment, so the handler sees the finished reply.
     */
    private String login_details = "";
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN,
                WindowManager.LayoutParams.FLAG_FULLSCREEN);
        setContentView(R.layout.new_login);
                         
        progress = (ProgressBar)findViewById(R.id.progress_id);
        ImageView back = (ImageView)findViewById(R.id.back_id);
        ImageView submit = (ImageView)findViewById(R.id.submit);
        ImageView logo = (ImageView)findViewById(R.id.logo_id);
        
        final EditText email = (EditText)findViewById(R.id.email_id);
        final EditText pass1 = (EditText)findViewById(R.id.pass_id);
        final EditText pass2 = (EditText)findViewById(R.id.repass_id);
        
        logo.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(Intent.ACTION_VIEW, 
                        Uri.parse(getString(R.string.wtso_site)));
                startActivity(intent);                               
            }
        });
                
        submit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String e_mail = email.getText().toString();
                final String p1 = pass1.getText().toString();
                String p2 = pass2.getText().toString();
                // Checks run in order and only the first failure is reported: e-mail, first
                // password, second password, then whether the two passwords match.
                if(e_mail.equals("")==false && checkEmail(e_mail)){
                    if(!p1.equals("")){
                        if(!p2.equals("")){
                            if(p1.equals(p2)){
                                // Call the signup service
                                 
                                 // Show progress bar
                                 progress.setVisibility(View.VISIBLE);
                                 // Send the signup request in a different thread
                                 new Thread("URLTHREAD"){

                                        public void run(){
                                            try {
                                                Message myMessage = new Message();
                                                String req_url ="<webRequest>"+
                                                                    "<requestAuthentication>"+
                                                                            "<webserviceUserName>wtsoweb</webserviceUserName>"+
                                                                            "<webserviceUserPassword>YOUR_WEBSERVICE_PASSWORD</webserviceUserPassword>"+
                                                                    "</requestAuthentication>"+
                                                                    "<requestDetails>"+
                                                                            "<requestType>Signup</requestType>"+
                                                                            "<userEmail>%1</userEmail>"+
                                                                            "<userPassword>%2</userPassword>"+                                                                             
                                                                    "</requestDetails>"+
                                                                "</webRequest>";

                                                // Escape user input before placing it in the XML request
                                                req_url = req_url.replace("%1", TextUtils.htmlEncode(e_mail)).replace("%2", TextUtils.htmlEncode(p1));
                                                // Send the signup request
                                                 login_details = WTSOService.getServiceType(req_url);
                                                 
                                                // An empty reply is treated the same as a network
                                                // failure.
                                                if(login_details.length() == 0){            
                                                    myMessage.obj = "NO_NETWORK";
                                                    handler.sendMessage(myMessage);            
                                                }else{            
                                                    myMessage.obj = "DONE";
                                                    handler.sendMessage(myMessage);
                                                }
                                            }catch(Exception e){                                                                  
                                                Message myMessage = new Message();            
                                                myMessage.obj = "NO_NETWORK";
                                                handler.sendMessage(myMessage);            
                                            }
                                        }
                                     }.start();
                                 
                                
                            }else{
                                showNote("Passwords do not match!");
                            }
                        }else{
                            showNote("Please Re-enter password!");
                        }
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
    /** Show a note to user */
    private void showNote(String note){
        Toast.makeText(getApplicationContext(), note, Toast.LENGTH_SHORT).show();
    }
    
    private boolean checkEmail(String email){        
        Pattern p = Pattern.compile(".+@.+\\.[a-zA-Z]+");         
        Matcher m = p.matcher(email);         
        boolean matchFound = m.matches();
        return matchFound;
    }
    
    private Handler handler = new Handler(){
        @Override
        public void handleMessage(Message msg) {
            String message = (String)msg.obj;
            if(message.equals("NO_NETWORK")){                
                // The progress bar is not hidden on this path, but the dialog's OK button finishes
                // the activity anyway.
                showDialog(NET_ERROR);                  
            }
            if(message.equals("DONE")){    
                System.out.println(login_details);
                // split(...)[1] takes the text after the first opening tag and [0] cuts it at the
                // closing tag, so "<signupMessage>Done.</signupMessage>" yields "Done."; each tag
                // is expected to be present in the reply.
                String status = login_details.split("<signupMessage>")[1].split("</signupMessage>")[0];
                // Extracted before the status is checked, so the reply must contain customerId
                // even when the signup is refused.
                String cut_id = login_details.split("<customerId>")[1].split("</customerId>")[0];
                // Removes every period and then appends exactly one, for example "Account
                // created." stays "Account created." and "a.b" becomes "ab.".
                status = status.replace(".",""); 
                showNote(status+".");
                String res_status = login_details.split("<responseStatus>")[1].split("</responseStatus>")[0];
                // Exact, case-sensitive comparison; on any other status the user only sees the
                // message and stays on the form.
                if(res_status.equals("Success")){
                    // Store login details in sharedpreference
                    SharedPreferences product = getSharedPreferences(LOGIN_STATE, Context.MODE_PRIVATE);
                    SharedPreferences.Editor edit_id = product.edit();
                    edit_id.putBoolean("LOGIN_STATE", true);
                    edit_id.putString("CUST_ID", cut_id);
                    edit_id.commit();
                    
                    // Tells the calling activity the signup succeeded; the line that hides the
                    // progress bar still runs after finish() returns.
                    setResult(RESULT_OK);                    
                    finish();
                }
                progress.setVisibility(View.GONE);
            }
        }    
    };                        
    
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
            default:
                dialog = null;
        }
        return dialog;
    }
    
}
