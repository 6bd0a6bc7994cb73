package com.dallevan;

import static com.dallevan.StandIn.click;
import static com.dallevan.StandIn.toastOf;
import static com.dallevan.StandIn.type;
import static com.dallevan.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import com.facebook.android.Facebook;
import com.facebook.android.MyFaceBook;
import com.facebook.android.SessionEvents;
import com.facebook.android.SessionStore;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** Sharing the deal by e-mail, Twitter and Facebook. */
@RunWith(RobolectricTestRunner.class)
public class ShareTest {
	/**
	 * The share text for the sample deal; the Facebook tests expect it, unchanged, as the MESSAGE
	 * handed to MyFaceBook and in that screen's feed line.
	 */
	static final String POST = "Deal of the day at SampleShop: Hillside Reserve Red 2019, 35% OFF! 92 rating and only while it lasts.";

	@Before
	public void setUp() throws Exception {
		// Clears SessionEvents' auth listeners along with the state, so the listener added in the
		// session test does not carry over, and the next test gets the server back if one stopped
		// it.
		StandIn.reset();
	}

	static ShareActivity openShareScreen() throws Exception {
		MyFirstActivity deal = StandIn.openDealScreen().get();
		click(deal, R.id.share_image);
		// The share screen is built from the intent that the share click started, so it gets
		// whatever extras the deal screen put there.
		return Robolectric.buildActivity(ShareActivity.class, shadowOf(deal).getNextStartedActivity()).setup().get();
	}

	/** Clicks and returns the message of the dialog that it brings. */
	static String dialogOf(android.app.Activity screen, int id) throws Exception {
		// Without this reset, dialogMessage could return a dialog left showing by an earlier
		// click; waitFor then idles the main looper until a dialog is showing, or fails after 20
		// seconds.
		ShadowAlertDialog.reset();
		click(screen, id);
		return waitFor(StandIn::dialogMessage);
	}

	@Test
	public void emailOpensAChooserWithTheFilledTemplate() throws Exception {
		ShareActivity share = openShareScreen();
		click(share, R.id.email_id);
		// The e-mail button is expected to start a chooser that wraps an ACTION_SEND intent, whose
		// text puts a greeting before the deal text and the shop's address after it.
		Intent chooser = shadowOf(share).getNextStartedActivity();
		assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
		Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
		assertEquals(Intent.ACTION_SEND, send.getAction());
		assertEquals("SampleShop", send.getStringExtra(Intent.EXTRA_SUBJECT));
		assertEquals("Hello, Today at SampleShop: Hillside Reserve Red 2019, 35% OFF! 92 rating and only while it lasts. https://shop.example/",
				send.getCharSequenceExtra(Intent.EXTRA_TEXT).toString());
	}

	@Test
	public void twitterPostsRemembersTheLoginAndLogsOut() throws Exception {
		// A long product name pushes the deal text over the limit, so the tweet is expected to be
		// cut to exactly 140 characters ending in "...".
		StandIn.deal("productName", "Hillside Reserve Red 2019 from the Old Stone Vineyard on the Southern Slopes of the Valley");
		ShareActivity share = openShareScreen();
		click(share, R.id.twitter_id);
		Intent intent = shadowOf(share).getNextStartedActivity();
		String message = intent.getStringExtra("MESSAGE");
		assertEquals(140, message.length());
		assertTrue(message.startsWith("Deal of the day at SampleShop: Hillside Reserve") && message.endsWith("..."));

		// The Twitter screen gets the same intent, so its MESSAGE is the cut text checked above.
		MyTwitter twitter = Robolectric.buildActivity(MyTwitter.class, intent).setup().get();
		type(twitter, R.id.email_id, "sampleuser");
		type(twitter, R.id.pass_id, "samplepass");
		assertEquals("Message Posted Successfully.", dialogOf(twitter, R.id.submit));
		assertEquals("sampleuser\t" + message + "\n", StandIn.read("tweets.txt"));
		// The remembered login must not keep the password among the twitter_info preferences.
		assertFalse(twitter.getSharedPreferences("twitter_info", Context.MODE_PRIVATE).getAll().containsValue("samplepass"));

		// A second screen on the same intent is expected to come up already connected and to post
		// through its share button without the fields, adding a second line to tweets.txt.
		MyTwitter again = Robolectric.buildActivity(MyTwitter.class, intent).setup().get();
		assertEquals("Connected as sampleuser.", ((TextView) again.findViewById(R.id.logout_text)).getText().toString());
		assertEquals("Message Posted Successfully.", dialogOf(again, R.id.share));
		assertEquals(2, StandIn.read("tweets.txt").split("\n").length);
		// Logging out is expected to bring back the e-mail field and hide the share button.
		click(again, R.id.logout);
		assertEquals(View.VISIBLE, again.findViewById(R.id.email_id).getVisibility());
		assertEquals(View.GONE, again.findViewById(R.id.share).getVisibility());
	}

	@Test
	public void twitterRefusesShortFieldsAndAWrongPassword() throws Exception {
		// Built straight from an intent, without the share screen, to test the field checks on
		// their own.
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyTwitter.class).putExtra("MESSAGE", "Hello");
		MyTwitter twitter = Robolectric.buildActivity(MyTwitter.class, intent).setup().get();
		// Three characters are refused as a name with a toast, while "sampleuser" below passes
		// that check; a three-character password is refused the same way.
		type(twitter, R.id.email_id, "abc");
		type(twitter, R.id.pass_id, "samplepass");
		assertEquals("Please enter valid E-mail address!", toastOf(twitter, R.id.submit));
		type(twitter, R.id.email_id, "sampleuser");
		type(twitter, R.id.pass_id, "abc");
		assertEquals("Please enter password!", toastOf(twitter, R.id.submit));
		type(twitter, R.id.pass_id, "wrongpass");
		assertEquals("Message Not Posted!", dialogOf(twitter, R.id.submit));
		assertEquals("", StandIn.read("tweets.txt"));

		intent.putExtra("MESSAGE", "x".repeat(141));
		MyTwitter refused = Robolectric.buildActivity(MyTwitter.class, intent).setup().get();
		type(refused, R.id.email_id, "sampleuser");
		type(refused, R.id.pass_id, "samplepass");
		assertEquals("Message Not Posted!", dialogOf(refused, R.id.submit));
	}

	@Test
	public void facebookSignsInPostsAgainAndLogsOut() throws Exception {
		ShareActivity share = openShareScreen();
		// The first Facebook click on a fresh session is expected to post at once from the share
		// screen: the feed line has the shop's name and page, and a description where the shop
		// name reads SampleShop.example.
		assertEquals("Message Posted Successfully !", dialogOf(share, R.id.face_book));
		String posted = "SampleShop\thttp://www.facebook.com/SampleShopPage\t" + POST.replace("SampleShop", "SampleShop.example") + "\n";
		assertEquals(posted, StandIn.read("feed.txt"));

		// A second click instead opens MyFaceBook with the plain deal text as MESSAGE; its share
		// button posts a second feed line under another name and page, with that text unchanged.
		click(share, R.id.face_book);
		Intent intent = shadowOf(share).getNextStartedActivity();
		assertEquals(MyFaceBook.class.getName(), intent.getComponent().getClassName());
		assertEquals(POST, intent.getStringExtra("MESSAGE"));
		MyFaceBook facebook = Robolectric.buildActivity(MyFaceBook.class, intent).setup().get();
		assertEquals("Message  Posted Successfully!", dialogOf(facebook, R.id.share_id));
		assertEquals(posted + "WTSO\thttp://www.facebook.com/WTSOwines\t" + POST + "\n", StandIn.read("feed.txt"));

		// After logout finishes that screen, a click on the share screen is again expected to post
		// directly and start no screen, so the feed ends with three lines.
		click(facebook, R.id.logout_id);
		waitFor(facebook::isFinishing);
		assertEquals("Message Posted Successfully !", dialogOf(share, R.id.face_book));
		assertNull(shadowOf(share).getNextStartedActivity());
		assertEquals(3, StandIn.read("feed.txt").split("\n").length);
	}

	@Test
	public void facebookTellsOfAPostThatFails() throws Exception {
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), MyFaceBook.class).putExtra("KEY", "token").putExtra("MESSAGE", POST);
		MyFaceBook facebook = Robolectric.buildActivity(MyFaceBook.class, intent).setup().get();
		StandIn.stop();
		assertEquals("Message Not Posted!", dialogOf(facebook, R.id.share_id));
	}

	@Test
	public void sessionEventsReachTheirListenersAndTheSessionIsKept() {
		final List<String> heard = new ArrayList<String>();
		SessionEvents.addAuthListener(new SessionEvents.AuthListener() {
			public void onAuthSucceed() {
				heard.add("signed in");
			}

			public void onAuthFail(String error) {
				heard.add(error);
			}
		});
		SessionEvents.addLogoutListener(new SessionEvents.LogoutListener() {
			public void onLogoutBegin() {
				heard.add("logging out");
			}

			public void onLogoutFinish() {
				heard.add("logged out");
			}
		});
		// Each fire call reaches the listener of its kind, in the order called; onLoginError
		// passes its text on as the error.
		SessionEvents.onLoginSuccess();
		SessionEvents.onLoginError("denied");
		SessionEvents.onLogoutBegin();
		SessionEvents.onLogoutFinish();
		assertEquals(Arrays.asList("signed in", "denied", "logging out", "logged out"), heard);

		Context context = RuntimeEnvironment.getApplication();
		Facebook session = new Facebook();
		// The token holds a percent sequence, and the restore below must give it back as saved,
		// not decoded.
		session.setAccessToken("token%2F1");
		SessionStore.save(session, context);
		Facebook restored = new Facebook();
		assertTrue(SessionStore.restore(restored, context));
		assertEquals("token%2F1", restored.getAccessToken());
		// After clear, restore returns false and is expected to leave the token null, even though
		// restored held one before.
		SessionStore.clear(context);
		assertFalse(SessionStore.restore(restored, context));
		assertNull(restored.getAccessToken());
	}
}
