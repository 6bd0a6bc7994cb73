package com.dallevan;

import static com.dallevan.StandIn.click;
import static com.dallevan.StandIn.toastOf;
import static com.dallevan.StandIn.type;
import static com.dallevan.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.ListView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

/** The splash, log-in, sign-up and buying against the shop's stand-in. */
@RunWith(RobolectricTestRunner.class)
public class ShopTest {
	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	@Test
	public void splashOpensTheDealScreenOrSaysWhyNot() throws Exception {
		final FlashScreen splash = Robolectric.setupActivity(FlashScreen.class);
		Intent next = waitFor(() -> shadowOf(splash).getNextStartedActivity());
		assertEquals(MyFirstActivity.class.getName(), next.getComponent().getClassName());
		assertTrue(next.getStringExtra("URL_STREAM").contains("<productID>1042</productID>"));
		assertTrue(splash.isFinishing());

		StandIn.stop();
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(FlashScreen.class);
		assertEquals("Low Network Connection! ", waitFor(StandIn::dialogMessage));

		// Marking every network disconnected in Robolectric's connectivity shadow gives the
		// no-connection dialog instead.
		ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		for (NetworkInfo network : cm.getAllNetworkInfo())
			shadowOf(network).setConnectionStatus(NetworkInfo.State.DISCONNECTED);
		ShadowAlertDialog.reset();
		Robolectric.setupActivity(FlashScreen.class);
		assertEquals("No Network Connection.Application will exit! ", waitFor(StandIn::dialogMessage));
	}

	private static final String ANN = "1001\tann@example.com\tsecret1\n";

	static void logIn(WTSOLogin login, String email, String password) {
		type(login, R.id.email_id, email);
		type(login, R.id.pass_id, password);
	}

	@Test
	public void logInChecksTheFieldsThenStoresTheCustomer() throws Exception {
		StandIn.write("customers.txt", ANN);
		WTSOLogin login = Robolectric.setupActivity(WTSOLogin.class);
		// Both malformed e-mails get the same toast, and an empty password gets its own.
		logIn(login, "", "secret1");
		assertEquals("Please enter valid E-mail address!", toastOf(login, R.id.submit));
		logIn(login, "ann@example", "secret1");
		assertEquals("Please enter valid E-mail address!", toastOf(login, R.id.submit));
		logIn(login, "ann@example.com", "");
		assertEquals("Please enter password!", toastOf(login, R.id.submit));
		logIn(login, "ann@example.com", "wrong");
		assertEquals("Wrong e-mail or password.", toastOf(login, R.id.submit));
		assertFalse(login.isFinishing());

		// Good credentials finish the screen and keep the logged-in state and Ann's id 1001 in
		// login_state_file. They also return RESULT_OK with LOGIN set, which the purchase test
		// hands back to PurchaseActivity.
		logIn(login, "ann@example.com", "secret1");
		click(login, R.id.submit);
		waitFor(login::isFinishing);
		SharedPreferences state = login.getSharedPreferences("login_state_file", Context.MODE_PRIVATE);
		assertTrue(state.getBoolean("LOGIN_STATE", false));
		assertEquals("1001", state.getString("CUST_ID", ""));
		assertEquals(Activity.RESULT_OK, shadowOf(login).getResultCode());
		assertTrue(shadowOf(login).getResultIntent().getBooleanExtra("LOGIN", false));
	}

	@Test
	public void signUpChecksTheFieldsRegistersAndClosesTheLoginScreen() throws Exception {
		StandIn.write("customers.txt", ANN);
		WTSOLogin login = Robolectric.setupActivity(WTSOLogin.class);
		click(login, R.id.register_id);
		// The register button starts its screen for a result, so its intent comes from the
		// for-result queue.
		Intent register = shadowOf(login).getNextStartedActivityForResult().intent;
		NewLoginActivity signup = Robolectric.buildActivity(NewLoginActivity.class, register).setup().get();
		type(signup, R.id.email_id, "bob@example.com");
		type(signup, R.id.pass_id, "hunter22");
		assertEquals("Please Re-enter password!", toastOf(signup, R.id.submit));
		type(signup, R.id.repass_id, "hunter23");
		assertEquals("Passwords do not match!", toastOf(signup, R.id.submit));
		type(signup, R.id.email_id, "ann@example.com");
		type(signup, R.id.repass_id, "hunter22");
		assertEquals("This e-mail is already registered.", toastOf(signup, R.id.submit));
		assertFalse(signup.isFinishing());

		type(signup, R.id.email_id, "bob@example.com");
		assertEquals("Your account has been created.", toastOf(signup, R.id.submit));
		assertTrue(signup.isFinishing());
		assertTrue(StandIn.read("customers.txt").contains("1002\tbob@example.com\thunter22"));
		assertEquals("1002", signup.getSharedPreferences("login_state_file", Context.MODE_PRIVATE)
				.getString("CUST_ID", ""));
		// Handing the sign-up's result to the log-in screen is expected to finish it as well.
		shadowOf(login).receiveResult(register, shadowOf(signup).getResultCode(), null);
		assertTrue(login.isFinishing());
	}

	@Test
	public void buyingLogsInFirstThenOpensTheCart() throws Exception {
		StandIn.write("customers.txt", ANN);
		PurchaseActivity buy = Robolectric.setupActivity(PurchaseActivity.class);
		buy.getSharedPreferences("my_product", Context.MODE_PRIVATE).edit().putInt("PID", 1042).commit();
		assertEquals("Select Quantity!", toastOf(buy, R.id.done_id));
		ListView quantities = (ListView) buy.findViewById(R.id.list);
		// The quantity list has 36 rows; clicking position 2 picks quantity 3, as the order line
		// at the end shows.
		assertEquals(36, quantities.getCount());
		shadowOf(quantities).performItemClick(2);
		// With no one logged in, Done asks for a log-in and starts the log-in screen for a result.
		assertEquals("Please Login!", toastOf(buy, R.id.done_id));

		Intent loginIntent = shadowOf(buy).getNextStartedActivityForResult().intent;
		WTSOLogin login = Robolectric.buildActivity(WTSOLogin.class, loginIntent).setup().get();
		logIn(login, "ann@example.com", "secret1");
		click(login, R.id.submit);
		waitFor(login::isFinishing);
		shadowOf(buy).receiveResult(loginIntent, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
		Intent cart = shadowOf(buy).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, cart.getAction());
		assertEquals("https://shop.example/cart/1", cart.getDataString());
		assertEquals("1\t1001\t1042\t3\n", StandIn.read("carts.txt"));

		buy.getSharedPreferences("my_product", Context.MODE_PRIVATE).edit().putInt("PID", 999).commit();
		assertEquals("This deal is over", toastOf(buy, R.id.done_id));
	}
}
