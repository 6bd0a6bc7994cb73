/*
 * Lets the user pick a quantity from 1 to 36 in a list and then adds the product to a cart through
 * the web service. Tapping a row stores its trimmed number in total_items and moves the tick drawn
 * by CustomAdapter. The done button requires a quantity, then uses the LOGIN_STATE flag from the
 * login_state_file preferences to either call postProductInfo or first open WTSOLogin for a
 * result. postProductInfo combines the stored CUST_ID, the PID from the my_product preferences and
 * the quantity into an AddToCart XML request, and on Success opens the returned redirect URL in a
 * viewer.
 */
package com.dallevan;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.animation.AnimationSet;
import android.view.animation.TranslateAnimation;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.dallevan.service.WTSOService;

import java.util.ArrayList;

public class PurchaseActivity extends Activity {
    public static final int NET_ERROR = 10;

    ListView lv;
    /**
     * Row labels, each with a leading space; the adapter is backed by this same list and the
     * selection handler trims the text before storing it.
     */
    private ArrayList<String> items = new ArrayList<String>();
    private String LOGIN_STATE = "login_state_file";
    private String PRODUCT_SHARE = "my_product";
    /**
     * Empty string means no quantity is selected; the done button refuses to continue in that
     * state.
     */
    private String total_items = "";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.purchase);

        final ImageView cancel = (ImageView) findViewById(R.id.cancel_id);
        final ImageView done = (ImageView) findViewById(R.id.done_id);

        lv = (ListView) findViewById(R.id.list);

        cancel.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        done.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!total_items.equals("")) {
                    // Check the login state
                    boolean state = getSharedPreferences(LOGIN_STATE, Context.MODE_PRIVATE).getBoolean("LOGIN_STATE",
                            false);
                    /*
                     * If login state true than call the service else call login
                     * activity
                     */
                    if (!state) {
                        Intent intent = new Intent(getApplicationContext(), WTSOLogin.class);
                        // Request code 1; onActivityResult does not look at the code, only at the
                        // result and the LOGIN extra.
                        startActivityForResult(intent, 1);
                        Toast.makeText(getApplicationContext(), "Please Login!", Toast.LENGTH_LONG).show();
                    } else {
                        postProductInfo();
                    }
                } else {
                    Toast.makeText(getApplicationContext(), "Select Quantity!", Toast.LENGTH_SHORT).show();
                }
            }
        });

        RelativeLayout mMainLinearlayout; // The below lines show the usage of
                                          // TranslationAnimation.
        AnimationSet myAnimation = new AnimationSet(true); // Construct new Animation Set.
        mMainLinearlayout = (RelativeLayout) findViewById(R.id.purchase_lay);
        TranslateAnimation animation = new TranslateAnimation(0, 0, 237, 0); // Slide
                                                                             // up
                                                                             // from
                                                                             // 237
                                                                             // px
                                                                             // below.
        animation.setDuration(250); // Set duration to 250 ms.
        myAnimation.addAnimation(animation); // Add the animation to Animation Set.
        mMainLinearlayout.startAnimation(myAnimation); // Start the AnimationSet

        // Produces the labels " 1" to " 36", so row index i holds quantity i+1.
        for (int i = 1; i <= 36; i++)
            items.add(" " + i);
        lv.setAdapter(new CustomAdapter(this));
        lv.setOnItemClickListener(new OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Tapping the selected row again clears the choice by resetting total_items and
                // putting tickposition back to the 1000 sentinel.
                if (tickposition == position) {
                    total_items = "";
                    tickposition = 1000;
                } else {
                    total_items = items.get(position).trim();
                    tickposition = position;
                }
                // Redraws the visible rows so getView moves the tick to the new tickposition.
                lv.invalidateViews();
            }
        });
    }
    /** Post product information to wtso using service */
    private void postProductInfo() {       
        // Without a stored customer id the method returns without sending anything or showing a
        // message.
        String cut_id = getSharedPreferences(LOGIN_STATE, Context.MODE_PRIVATE).getString("CUST_ID", "");
        // PID falls back to 0 when no product id has been stored.
        int pid = getSharedPreferences(PRODUCT_SHARE, Context.MODE_PRIVATE).getInt("PID", 0);
        if(cut_id.equals("")==false){
            try {
                String url_req ="<webRequest>"+
                "<requestAuthentication>"+
                        "<webserviceUserName>wtsoweb</webserviceUserName>"+
                        "<webserviceUserPassword>YOUR_WEBSERVICE_PASSWORD</webserviceUserPassword>"+
                "</requestAuthentication>"+
                "<requestDetails>"+
                        "<requestType>AddToCart</requestType>"+
                        "<productId>my_pid</productId>"+
                        "<customerId>my_cid</customerId>"+
                        "<productQuantity>my_quant</productQuantity>"+                        
                "</requestDetails>"+
                "</webRequest>";
                // Replace product id and customer id
                url_req = url_req.replace("my_pid", pid+"").replace("my_cid", cut_id).replace("my_quant", total_items);                    
                // Using service type call purchase product
                String login_details = WTSOService.getServiceType(url_req);
                System.out.println("POS"+login_details);
                // Read the request status
                String log_status = login_details.split("<responseStatus>")[1].split("</responseStatus>")[0];
                if(log_status.equals("Success")){
                    String redirect_url = login_details.split("<redirectURL>")[1].split("</redirectURL>")[0];
                    // Check url not empty
                    if(redirect_url.equals("")==false){
                        try{
                            Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(redirect_url));            
                            startActivity(intent);
                        }catch(Exception e){
                            // Starting the viewer can throw, for example when no app handles the
                            // URL, and that case also shows the network-error dialog.
                            showDialog(NET_ERROR);
                            System.out.println(e);
                        }                        
                    }
                }else{
                    // Show log status
                    Toast.makeText(getApplicationContext(), log_status, Toast.LENGTH_LONG).show();
                }
            }catch(Exception e){
                showDialog(NET_ERROR);
                System.out.println(e);
            }
        }        
    }

    
    
    /** Dialogs displayed by on screen */
    protected Dialog onCreateDialog(int id) {
        Dialog dialog;
        AlertDialog.Builder builder;
        switch (id) {
        case NET_ERROR:
            builder = new AlertDialog.Builder(this).setMessage("No Network Connection ").setPositiveButton("Ok",
                    new DialogInterface.OnClickListener() {
                        // OK closes the purchase screen, so every network failure ends it.
                        public void onClick(DialogInterface dialog, int whichButton) {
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
    
    /*
     * Call when login activity return to this activity
     */
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Any result other than RESULT_OK, such as the user backing out of login, is ignored.
        if(resultCode==Activity.RESULT_OK){
            // Check the bundle returned by loginactivity
            boolean login_status = data.getBooleanExtra("LOGIN", false);
            if(login_status){
                postProductInfo();
            }
        }
    }

    /**
     * Index of the ticked row; 1000 is a sentinel meaning no selection, larger than any row index
     * from 0 to 35.
     */
    private int tickposition = 1000;

    /**
     * Draws each quantity row with a tick image that is visible only on the row whose index equals
     * tickposition.
     */
    class CustomAdapter extends ArrayAdapter {

        Activity context;

        CustomAdapter(Activity context) {
            super(context, R.layout.row, items);
            this.context = context;
        }

        public View getView(int position, View convertView, ViewGroup parent) {
            View row = convertView;
            // Reuses a recycled row when one is given and inflates the row layout only when none
            // exists.
            if (row == null) {
                LayoutInflater inflater = context.getLayoutInflater();
                row = inflater.inflate(R.layout.row, null);
            }
            TextView label = (TextView) row.findViewById(R.id.label);
            ImageView image = (ImageView) row.findViewById(R.id.tick_id);
            // A recycled row may still show the tick from an earlier position, so it is hidden
            // first and shown again only for the selected index.
            image.setVisibility(ImageView.INVISIBLE);
            if (position == tickposition)
                image.setVisibility(ImageView.VISIBLE);
            label.setText(items.get(position));
            // setHeight takes pixels, so each row is 30 px tall whatever the screen density.
            label.setHeight(30);
            return (row);
        }
    }

}
