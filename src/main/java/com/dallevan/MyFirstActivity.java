/*
 * Runs the deal screen. onCreate wires each button and starts loadProduct, which parses the reply
 * on a worker thread and posts a string tag to handler. On the main thread, handler either shows
 * the NET_ERROR dialog or calls showProduct, which fills the views from the shared HTMLHandler.
 * Three preference files hold state: the last deal's PID, whether the screen is alive (true from
 * onCreate, false from onDestroy), and the login flag that logout clears. onActivityResult turns
 * the SelectTime row into a repeating alarm.
 */
package com.dallevan;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.PendingIntent;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.Html;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevan.service.HTMLHandler;
import com.dallevan.service.OnAlarmReceiver;
import com.dallevan.service.WTSOService;
import com.dallevan.values.WTSOConstants;

/**
 * The deal screen. It shows the product from the URL_STREAM extra, refreshes it on request and
 * opens the other screens. It remembers the deal's id and that the app is open, and schedules the
 * new-deal alarm at the interval chosen in SelectTime.
 */
public class MyFirstActivity extends Activity {
	/**
	 * Dialog id for onCreateDialog; its only button finishes the activity, so a failed load closes
	 * the screen.
	 */
	public static final int NET_ERROR = 10;
	/**
	 * Request code given to startActivityForResult for SelectTime; onActivityResult ignores
	 * results under any other code.
	 */
	public static final int SELECT_TIME = 1;
	/**
	 * Preference file names; the tests read them as my_product, app_info and login_state_file, so
	 * renaming one moves where the data is stored.
	 */
	private String PRODUCT_SHARE = "my_product";
	private String APP_INFO = "app_info";
	private String LOGIN_STATE = "login_state_file";
	/**
	 * Reply that loadProduct parses: it starts as the URL_STREAM extra, and a refresh replaces it
	 * on the worker thread.
	 */
	private String html_stream;
	/**
	 * Shared instance holding the fields of the last parsed deal; the click handlers read it at
	 * click time, so after a refresh they send the new deal.
	 */
	HTMLHandler html_handler;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature has to come before setContentView, or the framework throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
		setContentView(R.layout.main);

		// ShareActivity reads the deal from this shared instance.
		html_handler = HTMLHandler.getHTMLHandler(getApplicationContext());
		// The alarm's pop-up reads this flag; while it is true, the pop-up's view button asks for
		// a refresh instead of opening the app.
		setAppState(true);

		findViewById(R.id.home_image).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ImageZoomActivity.class);
				intent.putExtra("IMG", html_handler.getmBitmap());
				startActivity(intent);
			}
		});
		findViewById(R.id.share_image).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				Intent intent = new Intent(getApplicationContext(), ShareActivity.class);
				intent.putExtra("P_INFO", html_handler.getProduct_name());
				startActivity(intent);
			}
		});
		findViewById(R.id.purchase_image).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), PurchaseActivity.class));
			}
		});
		findViewById(R.id.settings01).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// The chosen row comes back to onActivityResult under SELECT_TIME.
				startActivityForResult(new Intent(getApplicationContext(), SelectTime.class), SELECT_TIME);
			}
		});
		findViewById(R.id.login_id).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), WTSOLogin.class));
			}
		});
		findViewById(R.id.new_login_id).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(getApplicationContext(), NewLoginActivity.class));
			}
		});
		findViewById(R.id.logout_id).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// Logout only writes false to LOGIN_STATE; no screen or other stored value
				// changes.
				SharedPreferences.Editor edit_id = getSharedPreferences(LOGIN_STATE, MODE_PRIVATE).edit();
				edit_id.putBoolean("LOGIN_STATE", false);
				edit_id.commit();
			}
		});
		findViewById(R.id.refresh_id).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				// true makes the worker request a fresh reply before parsing.
				loadProduct(true);
			}
		});
		findViewById(R.id.home_logo).setOnClickListener(new OnClickListener() {
			public void onClick(View v) {
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getString(R.string.wtso_site))));
			}
		});

		// Without this extra html_stream is null, so the length check throws inside the worker and
		// the catch reports NO_NETWORK.
		html_stream = getIntent().getStringExtra("URL_STREAM");
		// false: parse the reply already passed in, with no network call.
		loadProduct(false);
	}

	/**
	 * Parses the product reply on a worker thread, since the parse downloads the picture. With
	 * fetch set, the reply is first requested again. The outcome goes to the handler as a string
	 * tag.
	 */
	private void loadProduct(final boolean fetch) {
		new Thread("URLTHREAD") {
			public void run() {
				Message myMessage = new Message();
				try {
					if (fetch)
						html_stream = WTSOService.getServiceType(WTSOConstants.WTSO_GET_PRODUCT_DETAIL_XML);
					// An empty reply is treated the same as a failed connection.
					if (html_stream.length() == 0) {
						myMessage.obj = "NO_NETWORK";
					} else {
						html_handler.parseHtmlProductDetails(html_stream);
						myMessage.obj = "DONE";
					}
				} catch (Exception e) {
					myMessage.obj = "NO_NETWORK";
				}
				// The worker never touches views; handler does that on the main thread.
				handler.sendMessage(myMessage);
			}
		}.start();
	}

	/**
	 * Created with the activity on the main thread, so handleMessage runs there and may update
	 * views.
	 */
	private Handler handler = new Handler() {
		public void handleMessage(Message msg) {
			String mes = (String) msg.obj;
			// Every path in loadProduct sets obj to one of the two tags, so the cast and equals
			// never see null.
			if (mes.equals("NO_NETWORK")) {
				// showDialog builds the dialog once through onCreateDialog and reuses it on later
				// calls.
				showDialog(NET_ERROR);
			}
			if (mes.equals("DONE")) {
				showProduct();
			}
		}
	};

	/**
	 * Shows the parsed deal and stores its id as PID. The descriptions and the name still hold
	 * HTML markup, which is rendered here.
	 */
	private void showProduct() {
		((TextView) findViewById(R.id.prod_name)).setText(Html.fromHtml(html_handler.getProduct_name()));
		((TextView) findViewById(R.id.ourprice_price)).setText(html_handler.getProduct_price());
		((TextView) findViewById(R.id.original_price)).setText(html_handler.getProduct_orignal_price());
		((TextView) findViewById(R.id.yesterday_price)).setText(html_handler.getProduct_yester_price());
		((TextView) findViewById(R.id.persent_text)).setText(html_handler.getProduct_perc());
		((TextView) findViewById(R.id.rating_id)).setText(html_handler.getProduct_rating());
		((TextView) findViewById(R.id.shipping_text)).setText(html_handler.getProduct_quantity());
		((TextView) findViewById(R.id.short_desc)).setText(Html.fromHtml(html_handler.getProduct_short_desr()));
		((TextView) findViewById(R.id.long_desc)).setText(Html.fromHtml(html_handler.getProduct_long_desr()));
		((ImageView) findViewById(R.id.home_image)).setImageBitmap(html_handler.getmBitmap());
		// A non-numeric id, such as the "!" a missing tag yields, throws NumberFormatException; it
		// is printed and the previous PID stays stored.
		try {
			SharedPreferences.Editor edit_id = getSharedPreferences(PRODUCT_SHARE, MODE_PRIVATE).edit();
			edit_id.putInt("PID", Integer.parseInt(html_handler.getProduct_id()));
			edit_id.commit();
		} catch (NumberFormatException e) {
			System.out.println(e);
		}
	}

	/**
	 * commit writes synchronously, so the flag is stored before the call returns.
	 */
	private void setAppState(boolean open) {
		SharedPreferences.Editor edit_state = getSharedPreferences(APP_INFO, MODE_PRIVATE).edit();
		edit_state.putBoolean("APP_STATE", open);
		edit_state.commit();
	}

	/**
	 * SelectTime returns a list position: 0 is 5 minutes and n is n * 30 minutes. The repeating
	 * alarm for OnAlarmReceiver replaces any earlier one, since its PendingIntent is the same.
	 */
	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled SelectTime returns a code other than RESULT_OK, and any existing alarm is
		// left as it was.
		if (requestCode == SELECT_TIME && resultCode == RESULT_OK) {
			int position = data.getIntExtra("SEL_ID", 0);
			// Row 3 gives 90 minutes and 5,400,000 ms; row 0 gives 5 minutes and 300,000 ms.
			long minutes = position == 0 ? 5 : position * 30;
			// minutes is a long, so the product is computed in long arithmetic.
			long interval = minutes * 60 * 1000;
			PendingIntent alarm = PendingIntent.getBroadcast(getApplicationContext(), 0,
					new Intent(getApplicationContext(), OnAlarmReceiver.class), 0);
			AlarmManager alarmManager = (AlarmManager) getSystemService(Context.ALARM_SERVICE);
			// RTC_WAKEUP uses wall-clock time and wakes the device; the first fire comes one
			// interval from now, not at once.
			alarmManager.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() + interval, interval, alarm);
		}
	}

	@Override
	protected void onDestroy() {
		// Clearing the flag here makes the pop-up open the app again instead of asking for a
		// refresh.
		setAppState(false);
		super.onDestroy();
	}

	/**
	 * Only NET_ERROR builds a dialog; any other id returns null.
	 */
	protected Dialog onCreateDialog(int id) {
		Dialog dialog = null;
		switch (id) {
		case NET_ERROR:
			AlertDialog.Builder builder = new AlertDialog.Builder(this);
			builder.setMessage("No Network Connection ")
				.setPositiveButton("Ok", new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int whichButton) {
						finish();
					}
				});
			dialog = builder.create();
			break;
		}
		return dialog;
	}
}
