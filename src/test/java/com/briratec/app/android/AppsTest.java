/*
 * Robolectric tests that drive the app from its start against a server. Each test signs in an
 * account made with a band id, then moves through the menu, home tiles and app screens, and checks
 * shown text, WebView URLs and intents sent to other apps. Server state is read back through the
 * phone's own get and post calls. Paid answers the app's billing binder with the purchases a test
 * gives it, redirect gives the linking partner's reply, and receipts counts the receipts the
 * server holds.
 */
package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;

import com.android.vending.billing.IInAppBillingService;
import com.briratec.app.HostTest;
import com.briratec.app.model.database.table.ReceiptTable;
import com.briratec.app.tiles.MyLandTile;
import com.briratec.app.tiles.StoreTile;
import com.briratec.app.tiles.Tile;
import com.briratec.app.tiles.WalgreensTile;
import com.briratec.app.util.InternalStorageUtil;

import org.json.JSONObject;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Tips, the app gallery and linked apps, Walgreens, the store and My Land, run from the app's start. */
public class AppsTest extends HostTest {
	/**
	 * With this band id the tips load tips_play. After the WebView moves to about:blank, refresh
	 * must load tips_play again, not reload the current page.
	 */
	@Test
	public void tipsShowThePageOfTheBandsType() throws Exception {
		signIn(phone("Tia").band("STVA0000000000000042").email);
		menu(text(R.string.tips_and_tricks));
		WebView page = (WebView) view(R.id.tipsWebview);
		assertEquals(text(R.string.tips_play), shadowOf(page).getLastLoadedUrl());
		page.loadUrl("about:blank"); // the user followed a link
		// The last loaded URL is about:blank here, so seeing tips_play afterwards shows that
		// refresh goes back to the band type's page.
		click(R.id.refreshButton);
		assertEquals(text(R.string.tips_play), shadowOf(page).getLastLoadedUrl());
	}

	/**
	 * With no band, the menu has no app gallery row, home has no MyLand or Store tile, and the
	 * tips load tips_app instead of tips_play.
	 */
	@Test
	public void withoutABandTheDefaultVendorsFeaturesHoldAndTipsAreTheAppsOwn() throws Exception {
		signIn(account("Nia"));
		assertFalse(menuRows().contains(text(R.string.SLIDEOUT_APP_GALLERY)));
		// Asking for any Tile first shows that home has tiles at all, so the two nulls are not
		// just an empty screen.
		assertTrue(tile(Tile.class) != null && tile(MyLandTile.class) == null && tile(StoreTile.class) == null);
		menu(text(R.string.tips_and_tricks));
		assertEquals(text(R.string.tips_app), shadowOf((WebView) view(R.id.tipsWebview)).getLastLoadedUrl());
	}

	@Test
	public void aLinkedAppIsLinkedInTheWebViewAndUnlinked() throws Exception {
		Phone gus = phone("Gus").band("H0000000000000000042");
		signIn(gus.email);
		menu(text(R.string.SLIDEOUT_APP_GALLERY));
		// For this band id the gallery lists MyFitnessPal and EveryMove but not Walgreens; the
		// message is the gallery text, so a failure shows what was listed.
		String gallery = texts();
		assertTrue(gallery, gallery.contains(text(R.string.MYFITNESSPAL_TITLE)) && gallery.contains(text(R.string.EVERYMOVE_TITLE))
				&& !gallery.contains(text(R.string.WALGREENS_TITLE)));
		clickText(text(R.string.RUNKEEPER_TITLE));
		await("the link button", () -> shows(R.id.link_button));
		click(R.id.link_button);
		// Link loads the partner's page into the tips WebView; redirect replays the partner's
		// callback with that page's redirect_uri and state, and the server must answer 200.
		assertEquals(200, redirect(Uri.parse(shadowOf((WebView) view(R.id.tipsWebview)).getLastLoadedUrl())));
		host.back();
		// Back from the partner page returns to the app's screen, which must now offer unlink and
		// no longer offer link.
		await("the unlink button", () -> shows(R.id.unlink_button) && !shows(R.id.link_button));
		assertTrue(texts().contains(String.format(text(R.string.already_linked_one), text(R.string.RUNKEEPER_TITLE))));
		click(R.id.unlink_button);
		await("the gallery", () -> texts().contains(text(R.string.EVERYMOVE_TITLE)));
		// After unlink returns to the gallery, the server's get_RK_status must report linked
		// false.
		assertFalse(json(gus.get("get_RK_status")).getBoolean("linked"));
	}

	@Test
	public void anUnlinkTheServerRefusesShowsAnError() throws Exception {
		Phone ida = phone("Ida").band("H0000000000000000046");
		// Links the account on the server before the app starts, by calling the callback with the
		// account's access token as state, so the app opens on the unlink button.
		send("third_party_redirect/social/rk?code=1&state=" + json(ida.get("get_RK_status")).getString("briratecRKAccessToken"), null);
		signIn(ida.email);
		menu(text(R.string.SLIDEOUT_APP_GALLERY));
		clickText(text(R.string.RUNKEEPER_TITLE));
		await("the unlink button", () -> shows(R.id.unlink_button));
		ida.post("post_RK_unlink", ""); // unlinked meanwhile on the other phone
		// The server unlinked already, so this unlink fails and the app must show unlink_failed.
		click(R.id.unlink_button);
		await("the error", () -> says(R.string.unlink_failed));
	}

	@Test
	public void walgreensShowsForItsVendorAndLinksInTheBrowser() throws Exception {
		signIn(phone("Wes").band("HW000000000000000042").email);
		menu(text(R.string.SLIDEOUT_APP_GALLERY));
		String gallery = texts();
		// For this band id the gallery has Walgreens and no RunKeeper, the opposite of the other
		// band.
		assertTrue(gallery, gallery.contains(text(R.string.WALGREENS_TITLE)) && !gallery.contains(text(R.string.RUNKEEPER_TITLE)));
		host.back();
		tapTile(WalgreensTile.class);
		await("the link button", () -> shows(R.id.link_button));
		click(R.id.link_button);
		// The page opens in the browser, another app.
		Intent browser = host.elsewhere.get(0);
		// The first intent sent outside the app must be a VIEW whose data holds redirect_uri and
		// state for redirect.
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		assertEquals(200, redirect(browser.getData()));
		host.back();
		await("the unlink button", () -> shows(R.id.unlink_button));
		host.back();
		tapTile(WalgreensTile.class);
		// Once linked, the Walgreens tile opens the screen with the already-linked text for
		// Walgreens.
		await("the rewards screen", () -> texts().contains(String.format(text(R.string.already_linked_one), text(R.string.WALGREENS_TITLE))));
	}

	@Test
	public void theStoreSellsNothingWhileBillingIsUnpaid() throws Exception {
		// No billing binder is set up here, so the store still lists products with Buy but a
		// purchase fails.
		signIn(phone("Sam").band("HW000000000000000043").email);
		tapTile(StoreTile.class);
		String store = texts();
		assertTrue(store, store.contains(text(R.string.product_weather_title)) && store.contains(text(R.string.buy)));
		clickText(text(R.string.product_myland_description));
		await("the refusal", () -> says(R.string.unable_to_complete_purchase));
		host.back();
		// The refused purchase unlocks nothing: the Store tile stays and no MyLand tile appears.
		assertTrue(tile(StoreTile.class) != null && tile(MyLandTile.class) == null);
	}

	@Test
	public void purchasesUnlockTheirFeatureAndTheirReceiptsAreSent() throws Exception {
		Phone pat = phone("Pat").band("HW000000000000000044");
		// Billing is set to paid by this test only: the account bought the weather, another account My Land.
		Paid paid = new Paid().owns("weather", pat.id).owns("myland", pat.id + 1000);
		// Binding to the billing intent for the com.android.vending package now returns Paid.
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), new ComponentName("com.android.vending", "InAppBillingService"), paid);
		signIn(pat.email);
		// Signing in sends the one purchase owned by this account, so the server ends with exactly
		// one receipt.
		await("the receipt on the server", () -> receipts(pat) == 1);
		tapTile(StoreTile.class);
		String store = texts();
		// Each store row reads description, newline, status: weather shows Purchased, My Land
		// still shows Buy.
		assertTrue(store, store.contains(text(R.string.product_weather_description) + "\n" + text(R.string.purchased))
				&& store.contains(text(R.string.product_myland_description) + "\n" + text(R.string.buy)));
		assertTrue(tile(MyLandTile.class) == null);
		clickText(text(R.string.product_myland_description));
		// The billing screen, another app, answers with the purchase.
		ShadowActivity.IntentSenderRequest buy = shadowOf(host.top()).getLastIntentSenderRequest();
		// Answers the buy request with OK and a new My Land purchase for this account.
		shadowOf(host.top()).callOnActivityResult(buy.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", paid.owns("myland", pat.id).purchases.get(2)).putExtra("INAPP_DATA_SIGNATURE", "signature"));
		host.back();
		await("the second receipt on the server", () -> receipts(pat) == 2);
		// split with limit -1 keeps trailing empty pieces, so pieces minus one counts Purchased;
		// for example "x Purchased y Purchased" gives 3 pieces, a count of 2.
		assertEquals(texts(), 2, texts().split(text(R.string.purchased), -1).length - 1);
		host.back();
		assertTrue(tile(MyLandTile.class) != null);
	}

	@Test
	public void receiptsTheAppHoldsUnsentAreSentAtTheStart() throws Exception {
		Phone rex = phone("Rex");
		// Held from an earlier run whose post failed.
		ReceiptTable.insertOrUpdateReceipt(host.app, "weather", new Paid().owns("weather", rex.id).purchases.get(0), "signature", rex.id, false);
		// The stored receipt is sent at sign-in, which the server's count of one shows.
		signIn(rex.email);
		await("the receipt on the server", () -> receipts(rex) == 1);
	}

	@Test
	public void myLandTradesGemsAndTheLandWithTheServer() throws Exception {
		Phone lou = phone("Lou").band("H0000000000000000045");
		// The other phone played before: its land and 10 gems are on the server.
		lou.post("post_myland", "{\"myland\":{\"houses\":1}}");
		lou.post("post_gems", "{\"currency\":{\"gems\":{\"sources\":[{\"source\":\"MYLAND\",\"accumulated\":10,\"spent\":0,\"txnId\":1}]}}}");
		signIn(lou.email);
		tapTile(MyLandTile.class);
		// The MyLand tile opens CCMyLandActivity; the static calls below act on that running
		// screen.
		assertTrue(host.top() instanceof CCMyLandActivity);
		// The test plays the game's part: it asks for gems, earns 5, saves its land and syncs.
		CCMyLandActivity.requestGems();
		// The server seeded accumulated 10 and spent 0, so the game's balance is 10.
		await("the gems from the server", () -> CCMyLandActivity.getGems() == 10);
		// The land saved by the other phone is written to mylandsave.json, so the game starts from
		// houses 1.
		assertEquals("{\"houses\":1}", InternalStorageUtil.stringFromFile(host.top(), "mylandsave.json").trim());
		InternalStorageUtil.storeStringToFile(host.top(), "mylandsave.json", "{\"houses\":2}");
		// Five minutes on: the land is saved to the server.
		host.advance(Duration.ofMinutes(5));
		assertTrue(lou.get("get_myland").contains("\"houses\":2"));
		CCMyLandActivity.addGems(5);
		InternalStorageUtil.storeStringToFile(host.top(), "mylandsave.json", "{\"houses\":3}");
		CCMyLandActivity.syncData();
		await("the land on the server", () -> lou.get("get_myland").contains("\"houses\":3"));
		// Gems are accumulated, not replaced: 10 from the server plus the 5 added gives 15.
		assertTrue(lou.get("get_gems").contains("\"accumulated\":15"));
		CCMyLandActivity.leaveMyLand();
		host.run();
		// Leaving My Land returns to the main activity.
		assertTrue(host.top() instanceof BriratecMainActivity);
	}

	@Test
	public void myLandSpendsGemsOfTheBalanceOnTheServer() throws Exception {
		Phone liv = phone("Liv").band("H0000000000000000047");
		liv.post("post_gems", "{\"currency\":{\"gems\":{\"sources\":[{\"source\":\"MYLAND\",\"accumulated\":10,\"spent\":0,\"txnId\":1}]}}}");
		signIn(liv.email);
		tapTile(MyLandTile.class);
		CCMyLandActivity.requestGems();
		await("the gems from the server", () -> CCMyLandActivity.getGems() == 10);
		// The game spends 8 of the 10 gems and syncs.
		CCMyLandActivity.removeGems(8);
		CCMyLandActivity.syncData();
		// Waits until spent changes from 0, then checks that it is exactly 8.
		await("the spend on the server", () -> !liv.get("get_gems").contains("\"spent\":0"));
		assertTrue(liv.get("get_gems"), liv.get("get_gems").contains("\"spent\":8"));
		// The balance falls by the amount spent: 10 - 8 = 2.
		assertEquals(2, CCMyLandActivity.getGems());
	}

	/** The other side's answer to a link: it sends the browser back to the redirect address with the state it was given. */
	private static int redirect(Uri page) {
		// For a page "...?redirect_uri=R&state=S" this sends "R?code=1&state=S" and returns the
		// HTTP code.
		return send(page.getQueryParameter("redirect_uri") + "?code=1&state=" + page.getQueryParameter("state"), null).code();
	}

	private static int receipts(Phone phone) {
		// Posts an empty receipts list to get_IAP and reads the receipts count from the answer;
		// optInt gives 0 if the field is missing.
		return json(phone.post("get_IAP", "{\"receipts\":[]}")).optInt("receipts");
	}

	/** The billing stand-in set to paid by a test: the purchases it holds. */
	static class Paid extends IInAppBillingService.Stub {
		/**
		 * Purchase JSON strings in the order owns added them; tests pick purchases by index.
		 */
		final ArrayList<String> purchases = new ArrayList<>();

		/**
		 * Appends one purchase whose order id joins product and user id and whose payload names
		 * the user, then returns this for chaining.
		 */
		Paid owns(String productId, long userId) throws Exception {
			purchases.add(new JSONObject().put("productId", productId).put("orderId", "order." + productId + userId)
					.put("packageName", "com.briratec.app.android").put("purchaseTime", System.currentTimeMillis())
					.put("purchaseToken", "token." + productId).put("developerPayload", "{\"userId\":" + userId + "}").toString());
			return this;
		}

		@Override
		public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
			Bundle owned = new Bundle();
			owned.putInt("RESPONSE_CODE", 0);
			owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", purchases);
			owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>(Collections.nCopies(purchases.size(), "signature")));
			return owned;
		}

		@Override
		public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
			Bundle buy = new Bundle();
			buy.putInt("RESPONSE_CODE", 0);
			buy.putParcelable("BUY_INTENT", PendingIntent.getActivity(RuntimeEnvironment.getApplication(), 0, new Intent("buy"), PendingIntent.FLAG_IMMUTABLE));
			return buy;
		}
	}
}
