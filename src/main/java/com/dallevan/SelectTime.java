/*
 * Shows a list of 49 notification intervals and two toggles stored in the "note_settings"
 * preferences, then returns the tapped list position to the activity that started it. onCreate
 * loads the saved NOTIFY and RING flags into the toggles before attaching listeners, and each
 * listener writes its flag back with commit. The RING toggle can be used only while NOTIFY is on.
 * The items list feeds both CustomAdapter, which draws each row, and onListItemClick, which names
 * the chosen entry in a toast before finishing with its index as the result.
 */
package com.dallevan;

import android.app.Activity;
import android.app.ListActivity;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.widget.ArrayAdapter;
import android.widget.CompoundButton;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;
import android.widget.ToggleButton;

import java.util.ArrayList;

public class SelectTime extends ListActivity {
	/**
	 * Label strings in display order; a row's index in this list is the value returned as SEL_ID,
	 * so reordering or inserting entries changes what every index means to the receiver.
	 */
	private ArrayList<String> items =  new ArrayList<String>();
	@Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);  
        // The custom title feature must be requested before setContentView, since requesting a
        // window feature afterwards throws at runtime; its layout is then set with setFeatureInt.
        requestWindowFeature(Window.FEATURE_CUSTOM_TITLE);
        setContentView(R.layout.listview);
     	getWindow().setFeatureInt(Window.FEATURE_CUSTOM_TITLE,R.layout.mytitle);
     	ToggleButton notifiy = (ToggleButton)findViewById(R.id.note_id);
     	final ToggleButton ring_id = (ToggleButton)findViewById(R.id.ring_id);
     	SharedPreferences notify_share =getSharedPreferences("note_settings", MODE_PRIVATE);
     	// Checked states are restored before the listeners below are attached, so loading them
     	// does not trigger a write back to the preferences; both flags default to false when never
     	// saved.
     	notifiy.setChecked(notify_share.getBoolean("NOTIFY", false));
     	ring_id.setChecked(notify_share.getBoolean("RING", false));
     	// RING starts disabled whenever NOTIFY is off, the same rule the NOTIFY listener applies
     	// on each change.
     	ring_id.setEnabled(notify_share.getBoolean("NOTIFY", false));
     	notifiy.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				SharedPreferences notify_share = getSharedPreferences("note_settings", MODE_PRIVATE);
				SharedPreferences.Editor edit_note=notify_share.edit();
				// Turning NOTIFY off only disables the RING toggle; the stored RING value is kept,
				// so it is still in place when NOTIFY is turned back on.
				if(value){
					edit_note.putBoolean("NOTIFY", true);
					ring_id.setEnabled(true);
				}else{
					edit_note.putBoolean("NOTIFY", false);
					ring_id.setEnabled(false);
				}
				// commit writes synchronously on the UI thread and returns once the value is
				// stored.
				edit_note.commit();
			}
		});
     	ring_id.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			public void onCheckedChanged(CompoundButton buttonView, boolean value) {
				SharedPreferences notify_share = getSharedPreferences("note_settings",MODE_PRIVATE);
				SharedPreferences.Editor edit_note=notify_share.edit();
				if(value){
					edit_note.putBoolean("RING", true);
					
				}else
					edit_note.putBoolean("RING", false);
				edit_note.commit();
			}
		});
        // Index 0 is a 5 minute entry; from index 1 on, index n is labelled n times 30 minutes,
        // e.g. index 3 is "1 Hour : 30 Min" (90 minutes) and index 48 is "24 Hours".
        items.add("05 Min (Marathon)");
        items.add("30 Min");
        items.add("1 Hour");
        items.add("1 Hour : 30 Min");
        items.add("2 Hours");
        items.add("2 Hour : 30 Min");
        items.add("3 Hours");
        items.add("3 Hours : 30 Min");
        items.add("4 Hours");
        items.add("4 Hours : 30 Min");
        items.add("5 Hours");
        items.add("5 Hours : 30 Min");
        items.add("6 Hours");
        items.add("6 Hours : 30 Min");
        items.add("7 Hours");
        items.add("7 Hours : 30 Min");
        items.add("8 Hours");
        items.add("8 Hours : 30 Min");
        items.add("9 Hours");
        items.add("9 Hours : 30 Min");
        items.add("10 Hours");
        items.add("10 Hours : 30 Min");
        items.add("11 Hours");
        items.add("11 Hours : 30 Min");
        items.add("12 Hours");
        items.add("12 Hours : 30 Min");
        items.add("13 Hours");
        items.add("13 Hours : 30 Min");
        items.add("14 Hours");
        items.add("14 Hours : 30 Min");
        items.add("15 Hours");
        items.add("15 Hours : 30 Min");
        items.add("16 Hours");
        items.add("16 Hours : 30 Min");
        items.add("17 Hours");
        items.add("17 Hours : 30 Min");
        items.add("18 Hours");
        items.add("18 Hours : 30 Min");
        items.add("19 Hours");
        items.add("19 Hours : 30 Min");
        items.add("20 Hours");
        items.add("20 Hours : 30 Min");
        items.add("21 Hours ");
        items.add("21 Hours : 30 Min");
        items.add("22 Hours");
        items.add("22 Hours : 30 Min");
        items.add("23 Hours");
        items.add("23 Hours : 30 Min");
        items.add("24 Hours");
       
        setListAdapter(new CustomAdapter(this));
    }
	  @Override
	  protected void onListItemClick(ListView l, View v, int position, long id) {
	    super.onListItemClick(l, v, position, id);
	    
	    // position indexes items directly because the adapter is built on the same list, so the
	    // toast names the tapped row's label.
	    Toast.makeText(getApplicationContext(),"Notification Time Selected : "+items.get(position),Toast.LENGTH_LONG).show();
	    Intent returnIntent = new Intent();
	    // Only the index is returned, not the label; backing out without a tap leaves the default
	    // RESULT_CANCELED with no data.
	    returnIntent.putExtra("SEL_ID",position);
	    setResult(RESULT_OK,returnIntent);
	    finish();
	  }
	  /**
	   * Adapter over the shared items list that draws each entry with R.layout.row; it holds the
	   * activity to reach its layout inflater.
	   */
	  class CustomAdapter extends ArrayAdapter {
          Activity context;

          CustomAdapter(Activity context) {
              super(context, R.layout.row, items);
              this.context = context;
          }

          @Override
          public View getView(int position, View convertView, ViewGroup parent) {
                // convertView is a recycled row from the ListView; inflating only when it is null
                // avoids building a new view for every row scrolled into sight.
                View row = convertView;
                if (row == null) {
                    LayoutInflater inflater = context.getLayoutInflater();
                    row = inflater.inflate(R.layout.row, null);
                }
                TextView label = (TextView) row.findViewById(R.id.label);
                 label.setText(items.get(position));
                 // setHeight takes pixels, so each label is fixed at 30 pixels whatever the screen
                 // density.
                 label.setHeight(30);
                 return row;
          }
  }
}
