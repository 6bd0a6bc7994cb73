/*
 * Drives the notification settings and the new-deal alarm through Robolectric. chooseInterval
 * clicks the deal screen's settings button, runs SelectTime on the captured request and feeds its
 * result back, so MyFirstActivity.onActivityResult schedules the alarm that alarm() reads from the
 * shadow AlarmManager. The alarm tests then fire that PendingIntent, or broadcast to
 * OnAlarmReceiver, and check notifications, started activities and the stored PID. The cases are
 * set up by writing the note_settings, my_product and app_info preferences directly.
 */
package com.dallevan;

import static com.dallevan.StandIn.click;
import static com.dallevan.StandIn.toastOf;
import static com.dallevan.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlarmManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.media.MediaPlayer;
import android.widget.ToggleButton;

import com.dallevan.service.MyPopUpActivity;
import com.dallevan.service.OnAlarmReceiver;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowAlarmManager.ScheduledAlarm;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;
import org.robolectric.util.ReflectionHelpers;

/** Notification settings, the new-deal alarm and its pop-up. */
@RunWith(RobolectricTestRunner.class)
public class AlarmTest {
	Application app;

	@Before
	public void setUp() throws Exception {
		StandIn.reset();
		app = RuntimeEnvironment.getApplication();
	}

	ScheduledAlarm alarm() {
		// peekNextScheduledAlarm returns the alarm due soonest without removing it, so repeated
		// calls see the same alarm.
		return shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).peekNextScheduledAlarm();
	}

	/** Picks a row of SelectTime opened from the deal screen and hands the result back to it. */
	static void chooseInterval(MyFirstActivity deal, int row) {
		click(deal, R.id.settings01);
		// The same request intent builds SelectTime and routes its result back, so receiveResult
		// matches it to the SELECT_TIME request code.
		Intent request = shadowOf(deal).getNextStartedActivityForResult().intent;
		SelectTime select = Robolectric.buildActivity(SelectTime.class, request).setup().get();
		shadowOf(select.getListView()).performItemClick(row);
		// Clicking a row must finish SelectTime; its result code and intent are read only after
		// that.
		assertTrue(select.isFinishing());
		shadowOf(deal).receiveResult(request, shadowOf(select).getResultCode(), shadowOf(select).getResultIntent());
	}

	@Test
	public void settingsScheduleTheAlarmAndKeepTheSwitches() throws Exception {
		MyFirstActivity deal = StandIn.openDealScreen().get();
		// Row 3 is 3 * 30 = 90 minutes, 5,400,000 ms.
		chooseInterval(deal, 3);
		assertEquals(90 * 60 * 1000L, alarm().interval);
		assertEquals(OnAlarmReceiver.class.getName(),
				shadowOf(alarm().operation).getSavedIntent().getComponent().getClassName());
		// Row 0 chosen afterwards must replace the alarm, not add one: a 5-minute interval and a
		// single scheduled alarm.
		chooseInterval(deal, 0);
		assertEquals(5 * 60 * 1000L, alarm().interval);
		assertEquals(1, shadowOf((AlarmManager) app.getSystemService(Context.ALARM_SERVICE)).getScheduledAlarms().size());

		// The ring switch stays disabled until notify is on, and both switch states survive into a
		// new instance.
		SelectTime select = Robolectric.setupActivity(SelectTime.class);
		ToggleButton ring = (ToggleButton) select.findViewById(R.id.ring_id);
		assertFalse(ring.isEnabled());
		click(select, R.id.note_id);
		assertTrue(ring.isEnabled());
		click(select, R.id.ring_id);
		SelectTime reopened = Robolectric.setupActivity(SelectTime.class);
		assertTrue(((ToggleButton) reopened.findViewById(R.id.note_id)).isChecked());
		assertTrue(((ToggleButton) reopened.findViewById(R.id.ring_id)).isChecked());
		click(reopened, R.id.note_id);
		assertFalse(reopened.findViewById(R.id.ring_id).isEnabled());
		// The read defaults to true, so it passes only if NOTIFY is stored as false.
		assertFalse(app.getSharedPreferences("note_settings", Context.MODE_PRIVATE).getBoolean("NOTIFY", true));
	}

	@Test
	public void alarmNotifiesOfANewDealOnly() throws Exception {
		// With notifications on, only whether the deal is new decides if one appears.
		app.getSharedPreferences("note_settings", Context.MODE_PRIVATE).edit().putBoolean("NOTIFY", true).commit();
		MyFirstActivity deal = StandIn.openDealScreen().get();
		chooseInterval(deal, 0);
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);

		// The first fire sees the same deal the screen stored.
		alarm().operation.send();
		// A fixed sleep, since the absence of a notification gives no condition to wait for.
		Thread.sleep(2500);
		StandIn.waitFor(() -> true);
		assertEquals(0, shadowOf(notes).getAllNotifications().size());

		// A new id makes the next fire count as a new deal.
		StandIn.deal("productID", "1043");
		StandIn.deal("productName", "Valley Crest Chardonnay");
		alarm().operation.send();
		Notification note = waitFor(() -> shadowOf(notes).getAllNotifications().isEmpty() ? null
				: shadowOf(notes).getAllNotifications().get(0));
		// Name, price, percent and shipping joined into one line; the same string must reach the
		// pop-up as PID_INFO.
		String text = "Valley Crest Chardonnay for 19.99. 35 % OFF! Free shipping on 4 bottles.";
		assertEquals(text, shadowOf(note).getContentText().toString());
		Intent popup = waitFor(() -> shadowOf(app).getNextStartedActivity());
		assertEquals(MyPopUpActivity.class.getName(), popup.getComponent().getClassName());
		assertEquals(text, popup.getStringExtra("PID_INFO"));
		// The alarm path stores the new id, so a later fire with this deal finds it already known.
		assertEquals(1043, app.getSharedPreferences("my_product", Context.MODE_PRIVATE).getInt("PID", 0));
	}

	@Test
	public void firstAlarmOnlyRemembersTheDeal() throws Exception {
		// No screen has stored a PID yet; the broadcast must store 1042 and post no notification.
		app.sendBroadcast(new Intent(app, OnAlarmReceiver.class));
		waitFor(() -> app.getSharedPreferences("my_product", Context.MODE_PRIVATE).getInt("PID", 0) == 1042);
		NotificationManager notes = (NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE);
		assertEquals(0, shadowOf(notes).getAllNotifications().size());
	}

	@Test
	public void popUpRingsClosesAndViews() throws Exception {
		// Registers the raw ring with the shadow media player as a one-second clip with no
		// preparation delay, so the pop-up can start it.
		ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource("android.resource://com.dallevan/" + R.raw.new_ring),
				new ShadowMediaPlayer.MediaInfo(1000, 0));
		app.getSharedPreferences("note_settings", Context.MODE_PRIVATE).edit().putBoolean("RING", true).commit();
		// PID_INFO holds escaped markup; the pop-up must show it as the plain line asserted below.
		Intent intent = new Intent(app, MyPopUpActivity.class).putExtra("PID_INFO", "Valley Crest&lt;br&gt;Chardonnay");
		MyPopUpActivity popup = Robolectric.buildActivity(MyPopUpActivity.class, intent).setup().get();
		assertEquals("Valley Crest Chardonnay", ((android.widget.TextView) popup.findViewById(R.id.TextView02)).getText().toString());
		// mp is read by reflection, since the activity does not expose its player.
		MediaPlayer player = ReflectionHelpers.getField(popup, "mp");
		assertEquals(ShadowMediaPlayer.State.STARTED, shadowOf(player).getState());
		// Close must both finish the activity and stop the ring.
		click(popup, R.id.close);
		assertTrue(popup.isFinishing());
		assertEquals(ShadowMediaPlayer.State.STOPPED, shadowOf(player).getState());

		// APP_STATE is still unset here, so the view button opens FlashScreen.
		MyPopUpActivity closed = Robolectric.buildActivity(MyPopUpActivity.class, intent).setup().get();
		click(closed, R.id.view_but);
		assertEquals(FlashScreen.class.getName(), shadowOf(app).getNextStartedActivity().getComponent().getClassName());

		// With the app marked open, the view button only shows the refresh toast and finishes.
		app.getSharedPreferences("app_info", Context.MODE_PRIVATE).edit().putBoolean("APP_STATE", true).commit();
		MyPopUpActivity open = Robolectric.buildActivity(MyPopUpActivity.class, intent).setup().get();
		assertEquals("Please Click Refresh Button!", toastOf(open, R.id.view_but));
		assertTrue(open.isFinishing());
	}
}
