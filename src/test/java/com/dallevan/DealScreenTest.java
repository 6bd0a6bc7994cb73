/*
 * Checks the deal screen against the reply that StandIn.openDealScreen loads, and checks the
 * HTMLHandler parsing rules directly. The screen tests read view text through text and the next
 * started intent through opens. The parser tests build a new HTMLHandler for each reply through
 * parse, so they leave the shared instance the screen uses untouched. The expected values pin down
 * the parser's formatting: dollar signs and padding on prices, a percent tag split from the short
 * description, and "!" for a missing tag.
 */
package com.dallevan;

import static com.dallevan.StandIn.click;
import static com.dallevan.StandIn.waitFor;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;
import android.widget.TextView;

import com.dallevan.service.HTMLHandler;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

/** The deal screen and its refresh, and the HTMLHandler rules they show. */
@RunWith(RobolectricTestRunner.class)
public class DealScreenTest {
	@Before
	public void setUp() throws Exception {
		StandIn.reset();
	}

	static String text(MyFirstActivity deal, int id) {
		return ((TextView) deal.findViewById(id)).getText().toString();
	}

	static String opens(MyFirstActivity deal, int id) {
		click(deal, id);
		Intent next = shadowOf(deal).getNextStartedActivity();
		// An intent without a component, such as the site link, is identified by its data string
		// instead of a class name.
		return next.getComponent() == null ? next.getDataString() : next.getComponent().getShortClassName();
	}

	@Test
	public void dealScreenShowsTheDealAndOpensEachScreen() throws Exception {
		ActivityController<MyFirstActivity> screen = StandIn.openDealScreen();
		MyFirstActivity deal = screen.get();
		assertEquals("Hillside Reserve Red 2019", text(deal, R.id.prod_name));
		assertEquals("$19.99", text(deal, R.id.ourprice_price));
		assertEquals(" $35.00 ", text(deal, R.id.original_price));
		assertEquals(" $24.99 ", text(deal, R.id.yesterday_price));
		assertEquals("35% OFF!", text(deal, R.id.persent_text));
		assertEquals("92", text(deal, R.id.rating_id));
		assertEquals("Free Shipping on 4 or more", text(deal, R.id.shipping_text));
		assertEquals("A smooth red with notes of cherry and oak. Rating: 92 Points", text(deal, R.id.short_desc));
		assertTrue(text(deal, R.id.long_desc).startsWith("Hillside Reserve is aged eighteen months in oak.\n"));
		assertNotNull(((ImageView) deal.findViewById(R.id.home_image)).getDrawable());
		// showProduct stored the parsed id, and onCreate marked the app open.
		assertEquals(1042, deal.getSharedPreferences("my_product", Context.MODE_PRIVATE).getInt("PID", 0));
		assertTrue(deal.getSharedPreferences("app_info", Context.MODE_PRIVATE).getBoolean("APP_STATE", false));

		click(deal, R.id.home_image);
		// The bitmap extra is checked only for presence, not for its content.
		assertNotNull(shadowOf(deal).getNextStartedActivity().getParcelableExtra("IMG"));
		click(deal, R.id.share_image);
		assertEquals("Hillside Reserve Red 2019", shadowOf(deal).getNextStartedActivity().getStringExtra("P_INFO"));
		assertEquals(".PurchaseActivity", opens(deal, R.id.purchase_image));
		assertEquals(".WTSOLogin", opens(deal, R.id.login_id));
		assertEquals(".NewLoginActivity", opens(deal, R.id.new_login_id));
		assertEquals("https://shop.example/", opens(deal, R.id.home_logo));
		click(deal, R.id.settings01);
		assertEquals(SelectTime.class.getName(),
				shadowOf(deal).getNextStartedActivityForResult().intent.getComponent().getClassName());
		// The login flag is set first, so the logout click is seen to clear it.
		deal.getSharedPreferences("login_state_file", Context.MODE_PRIVATE).edit().putBoolean("LOGIN_STATE", true).commit();
		click(deal, R.id.logout_id);
		assertFalse(deal.getSharedPreferences("login_state_file", Context.MODE_PRIVATE).getBoolean("LOGIN_STATE", true));

		// Destroying the screen must clear APP_STATE; reading with default true means a missing
		// key fails the test.
		screen.pause().stop().destroy();
		assertFalse(deal.getSharedPreferences("app_info", Context.MODE_PRIVATE).getBoolean("APP_STATE", true));
	}

	@Test
	public void refreshShowsTheNewDeal() throws Exception {
		final MyFirstActivity deal = StandIn.openDealScreen().get();
		// Changes the reply's id, name, price and image URL before the refresh fetches it again.
		StandIn.deal("productID", "1043");
		StandIn.deal("productName", "Valley Crest Chardonnay");
		StandIn.deal("productPrice", "12.50");
		StandIn.deal("productImageUrl", "https://shop.example/images/gone.png");
		click(deal, R.id.refresh_id);
		// The refresh runs on a worker thread, so the test waits until the new name is shown.
		waitFor(() -> text(deal, R.id.prod_name).equals("Valley Crest Chardonnay"));
		assertEquals("$12.50", text(deal, R.id.ourprice_price));
		assertEquals("https://shop.example/images/gone.png", HTMLHandler.getHTMLHandler(deal).getProduct_imageURL());
		// With this image URL, the handler still reports the URL while the view holds a drawable
		// whose bitmap is null.
		assertNull(((BitmapDrawable) ((ImageView) deal.findViewById(R.id.home_image)).getDrawable()).getBitmap());
		assertEquals(1043, deal.getSharedPreferences("my_product", Context.MODE_PRIVATE).getInt("PID", 0));
	}

	static HTMLHandler parse(String response) {
		// A new handler for each call, separate from the shared getHTMLHandler instance.
		HTMLHandler handler = new HTMLHandler(RuntimeEnvironment.getApplication());
		handler.parseHtmlProductDetails(response);
		return handler;
	}

	@Test
	public void percentIsSplitFromTheShortDescription() {
		// A leading percent tag up to "OFF!" is cut off, and the rest keeps its leading space;
		// without such a tag the percent is empty and the text stays whole.
		HTMLHandler off = parse("<productShortDescription>35% OFF! Fine red</productShortDescription>");
		assertEquals("35% OFF!", off.getProduct_perc());
		assertEquals(" Fine red", off.getProduct_short_desr());
		HTMLHandler plain = parse("<productShortDescription>Fine red</productShortDescription>");
		assertEquals("", plain.getProduct_perc());
		assertEquals("Fine red", plain.getProduct_short_desr());
	}

	@Test
	public void ratingIsReadNearItsLabel() {
		HTMLHandler handler = parse("");
		// The rating is the number just before "Points", so "88/90 Points" gives 90; a number at
		// the very start of the text gives 0, as does text without "Points".
		assertEquals(92, handler.getRatingFrom("A fine red. Rating: 92 Points"));
		assertEquals(93, handler.getRatingFrom("The critics gave it 93 Points today"));
		assertEquals(90, handler.getRatingFrom("Critics: 88/90 Points"));
		assertEquals(0, handler.getRatingFrom("92 Points"));
		assertEquals(0, handler.getRatingFrom("No score here"));
	}

	@Test
	public void pricesAreFormattedAndMissingTagsGiveTheMarker() {
		// A dollar sign is added only where one is missing. Original and yesterday prices get a
		// space on each side. Name, id and quantity are absent from this reply and come back as
		// "!".
		HTMLHandler handler = parse("<productOriginalPrice>$35.00</productOriginalPrice>"
				+ "<productYesterdayPrice>24.99</productYesterdayPrice><productPrice>19.99</productPrice>");
		assertEquals(" $35.00 ", handler.getProduct_orignal_price());
		assertEquals(" $24.99 ", handler.getProduct_yester_price());
		assertEquals("$19.99", handler.getProduct_price());
		assertEquals("!", handler.getProduct_name());
		assertEquals("!", handler.getProduct_id());
		assertEquals("!", handler.getProduct_quantity());
	}
}
