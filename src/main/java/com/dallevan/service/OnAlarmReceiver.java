/*
 * On each alarm broadcast, checks on a background thread whether the current product on the web
 * service differs from the one last seen. If it does, the code posts a notification and may open
 * MyPopUpActivity. The last product id is kept under "PID" in the my_product preferences, where 0
 * means none is stored. getPresentPID fills the html_stream field that onReceive later parses, so
 * it must run before any parsing. With no network, or on any fetch or parse error, it returns
 * OLD_PID, which counts as an unchanged product.
 */
package com.dallevan.service;

import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.text.Html;
import android.text.Spanned;

import com.dallevan.FlashScreen;
import com.dallevan.R;
import com.dallevan.values.WTSOConstants;

public class OnAlarmReceiver extends BroadcastReceiver {

	/**
	 * Stored product id read in the else branch; getPresentPID falls back to it on failure.
	 */
	private int OLD_PID;

	Context context;

	HTMLHandler html_handler;

	/**
	 * Fixed notification id, so each new notification replaces the previous one instead of
	 * stacking.
	 */
	private static final int APP_ID = 32123;

	private String PRODUCT_SHARE = "my_product";

	private int EMTY = 0;

	String html_stream;

	int new_id;

	boolean net_status = false;

	@Override
	public void onReceive(final Context context, final Intent intent) {
		this.context = context;
		// Runs off the main thread because getPresentPID makes a network request; onReceive itself
		// returns at once.
		new Thread() {
			public void run() {
				SharedPreferences product = context.getSharedPreferences(
						PRODUCT_SHARE, Context.MODE_PRIVATE);
				int item_test = product.getInt("PID", 0);

				// No id is stored yet, so the current id is only recorded and the product current
				// at that moment is not announced.
				if (item_test == EMTY) {
					System.out.println("First item enterd!");
					int pid = getPresentPID();
					SharedPreferences.Editor edit_id = product.edit();
					edit_id.putInt("PID", pid);
					edit_id.commit();

				} else {

					OLD_PID = product.getInt("PID", 0);
					new_id = getPresentPID();

					// Example: with 1042 stored, fetching 1042 only prints a message; fetching
					// 1043 stores 1043 and builds the offer text.
					if (OLD_PID == new_id) {
						System.out.println("Product NOt Changed!");
					} else {

						SharedPreferences.Editor edit_id = product.edit();
						edit_id.putInt("PID", new_id);
						edit_id.commit();

						// Each field is the text between the first opening tag and the next
						// closing tag; a missing tag makes index [1] throw
						// ArrayIndexOutOfBoundsException.
						String productShortDescription = html_stream.split(
								"<productShortDescription>")[1].split(
								"</productShortDescription>")[0];
						Spanned span = Html.fromHtml(productShortDescription);
						// Example: a description of "25%OFF! today" gives perc "25%"; the % is
						// stripped and added back, giving "25% OFF!".
						String perc = span.toString().split("OFF!")[0];
						String final_percent = perc.replace("%", "") + "% OFF!";

						String p_Quantity = html_stream
								.split("<productQuantity>")[1].split(
										"</productQuantity>")[0];
						String free_shipping = "Free shipping on " + p_Quantity
								+ " bottles.";

						String p_Price = html_stream
								.split("<productPrice>")[1].split(
										"</productPrice>")[0];
						String productName = html_stream.split(
								"<productName>")[1]
								.split("</productName>")[0];

						// Example result: "Merlot for $12. 25% OFF! Free shipping on 6 bottles."
						// This text is both the notification body and the popup's PID_INFO.
						String product_info = productName + " for " + p_Price
								+ ". " + final_percent + " " + free_shipping;
						setNotification(product_info);
						SharedPreferences notify_share = context
								.getSharedPreferences("note_settings",
										Context.MODE_PRIVATE);
						boolean notify = notify_share.getBoolean("NOTIFY",
								false);
						// The popup opens only when NOTIFY in note_settings is true; NEW_TASK is
						// needed to start an activity from a receiver's context.
						if (notify) {
							Intent intent = new Intent(context,
									MyPopUpActivity.class);
							intent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK
									| Intent.FLAG_ACTIVITY_CLEAR_TOP);
							intent.putExtra("PID_INFO", product_info);
							context.startActivity(intent);
						}
					}

				}

			};
		}.start();//new thread ended here.
	}

	/**
	 * Builds a notification with ticker, title and the offer text, with HTML decoded and any
	 * literal "<br>" removed, that opens FlashScreen when tapped. Returns true on success and
	 * false if anything throws.
	 */
	private boolean setNotification(String info) {
		boolean status = false;
		try {
			NotificationManager mNotificationManager = (NotificationManager) context
					.getSystemService(context.NOTIFICATION_SERVICE);

			int icon = R.drawable.small_icon;
			CharSequence tickerText = "WTSO Notification";
			long when = System.currentTimeMillis();
			Notification notification = new Notification(icon, tickerText, when);
			CharSequence contentTitle = "WTSO's NEW OFFER!";
			CharSequence contentText = Html.fromHtml(info.trim()).toString()
					.replace("<br>", "");
			Intent notificationIntent = new Intent(context, FlashScreen.class);
			PendingIntent contentIntent = PendingIntent.getActivity(context, 0,
					notificationIntent, 0);

			notification.setLatestEventInfo(context, contentTitle,
					contentText, contentIntent);

			mNotificationManager.notify(APP_ID, notification);
			status = true;
		} catch (Exception e) {
		}
		return status;
	}

	/**
	 * Returns the productID from the product-detail reply, e.g. "<productID>1043</productID>"
	 * gives 1043, and keeps the whole reply in html_stream for onReceive.
	 */
	private int getPresentPID() {
		int new_pid = 0;
		try{
			html_handler = new HTMLHandler(context);

			net_status = html_handler.networkStatus(context);
			if (net_status) {
				html_stream = WTSOService
						.getServiceType(WTSOConstants.WTSO_GET_PRODUCT_DETAIL_XML);

				String productID = html_stream.split("<productID>")[1]
						.split("</productID>")[0];
				new_pid = Integer.parseInt(productID);
				System.out.println("Old Pid " + OLD_PID);
				System.out.println("Product ID" + new_pid);
			} else {
				// Offline or on any error the result equals OLD_PID, so the else branch of
				// onReceive sees no change and parses nothing.
				new_pid = OLD_PID;
			}
		}catch (Exception e) {
			new_pid = OLD_PID;
		}
		
		return new_pid;
	}


}
