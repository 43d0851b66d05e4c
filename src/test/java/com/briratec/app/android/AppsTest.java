package com.briratec.app.android;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.PendingIntent;
import android.content.ComponentName;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Looper;
import android.os.SystemClock;
import android.support.v4.app.ListFragment;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.briratec.app.HostTest;
import com.briratec.app.model.database.table.ReceiptTable;
import com.briratec.app.tiles.DraggableTileView;
import com.briratec.app.tiles.MyLandTile;
import com.briratec.app.tiles.StoreTile;
import com.briratec.app.tiles.Tile;
import com.briratec.app.tiles.WalgreensTile;
import com.briratec.app.util.AuthorizationHeaderUtil;
import com.briratec.app.util.InternalStorageUtil;
import com.briratec.host.Host;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowActivity;

import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;

/** Tips, the app gallery and linked apps, Walgreens, the store and My Land, run from the app's start. */
@Config(shadows = AppsTest.ShadowGame.class)
public class AppsTest extends HostTest {
	/** Until the host's shadow of the game is a ShadowActivity (an activity's shadow must be one to start it): the same, as one. */
	@Implements(className = "com.briratec.app.android.CCMyLandActivity", isInAndroidSdk = false)
	public static class ShadowGame extends ShadowActivity {
		@Implementation protected static void writeMyLand() {}
		@Implementation protected static void activityUpdated() {}
		@Implementation protected static void gemsReceived(boolean status) {}
		@Implementation protected static void dataSynced(boolean status) {}
	}

	/** Until Host.end() does it: the app's screens close, so that none keeps its receivers into the next test. */
	@After
	public void closeScreens() {
		for (int i = 0; i < 5 && host.top() != null; i++) {
			host.top().finish();
			host.run();
		}
	}

	@Test
	public void tipsShowThePageOfTheBandsType() throws Exception {
		String email = account("Tia");
		band(email, "STVA0000000000000042");
		signIn(email);
		menu(R.string.tips_and_tricks);
		WebView page = (WebView) view(R.id.tipsWebview);
		assertEquals(host.top().getString(R.string.tips_play), shadowOf(page).getLastLoadedUrl());
		page.loadUrl("about:blank"); // the user followed a link
		click(R.id.refreshButton);
		assertEquals(host.top().getString(R.string.tips_play), shadowOf(page).getLastLoadedUrl());
	}

	@Test
	public void withoutABandTheDefaultVendorsFeaturesHoldAndTipsAreTheAppsOwn() throws Exception {
		signIn(account("Nia"));
		assertFalse(menuRows().contains(host.top().getString(R.string.SLIDEOUT_APP_GALLERY)));
		assertTrue(tile(Tile.class) != null && tile(MyLandTile.class) == null && tile(StoreTile.class) == null);
		menu(R.string.tips_and_tricks);
		assertEquals(host.top().getString(R.string.tips_app), shadowOf((WebView) view(R.id.tipsWebview)).getLastLoadedUrl());
	}

	@Test
	public void aLinkedAppIsLinkedInTheWebViewAndUnlinked() throws Exception {
		String email = account("Gus");
		band(email, "H0000000000000000042");
		signIn(email);
		menu(R.string.SLIDEOUT_APP_GALLERY);
		String gallery = texts();
		assertTrue(gallery, gallery.contains(text(R.string.MYFITNESSPAL_TITLE)) && gallery.contains(text(R.string.EVERYMOVE_TITLE))
				&& !gallery.contains(text(R.string.WALGREENS_TITLE)));
		clickText(text(R.string.RUNKEEPER_TITLE));
		await("the link button", () -> shows(R.id.link_button));
		click(R.id.link_button);
		Uri page = Uri.parse(shadowOf((WebView) view(R.id.tipsWebview)).getLastLoadedUrl());
		// The other side's page sends the browser back to the redirect address with the state it was given.
		assertEquals(200, send(page.getQueryParameter("redirect_uri") + "?code=1&state=" + page.getQueryParameter("state"), null, null).getInt("code"));
		back();
		await("the unlink button", () -> shows(R.id.unlink_button) && !shows(R.id.link_button));
		assertTrue(texts().contains(String.format(text(R.string.already_linked_one), text(R.string.RUNKEEPER_TITLE))));
		click(R.id.unlink_button);
		await("the gallery", () -> texts().contains(text(R.string.EVERYMOVE_TITLE)));
		assertFalse(new JSONObject(signed(email, "get_RK_status", null).getString("body")).getBoolean("linked"));
	}

	@Test
	public void anUnlinkTheServerRefusesShowsAnError() throws Exception {
		String email = account("Ida");
		band(email, "H0000000000000000046");
		String token = new JSONObject(body(email, "get_RK_status")).getString("briratecRKAccessToken");
		send("third_party_redirect/social/rk?code=1&state=" + token, null, null);
		signIn(email);
		menu(R.string.SLIDEOUT_APP_GALLERY);
		clickText(text(R.string.RUNKEEPER_TITLE));
		await("the unlink button", () -> shows(R.id.unlink_button));
		signed(email, "post_RK_unlink", ""); // unlinked meanwhile on the other phone
		click(R.id.unlink_button);
		await("the error", () -> texts().contains(text(R.string.unlink_failed)));
	}

	@Test
	public void walgreensShowsForItsVendorAndLinksInTheBrowser() throws Exception {
		String email = account("Wes");
		band(email, "HW000000000000000042");
		signIn(email);
		menu(R.string.SLIDEOUT_APP_GALLERY);
		String gallery = texts();
		assertTrue(gallery, gallery.contains(text(R.string.WALGREENS_TITLE)) && !gallery.contains(text(R.string.RUNKEEPER_TITLE)));
		back();
		tap(WalgreensTile.class);
		await("the link button", () -> shows(R.id.link_button));
		view(R.id.link_button).performClick();
		// The page opens in the browser, an outside app the host does not run.
		Intent browser = shadowOf(host.app).getNextStartedActivity();
		assertEquals(Intent.ACTION_VIEW, browser.getAction());
		Uri page = browser.getData();
		assertEquals(200, send(page.getQueryParameter("redirect_uri") + "?code=1&state=" + page.getQueryParameter("state"), null, null).getInt("code"));
		back();
		tap(WalgreensTile.class);
		await("the unlink button", () -> shows(R.id.unlink_button));
		back();
		tap(WalgreensTile.class);
		await("the rewards screen", () -> texts().contains(String.format(text(R.string.already_linked_one), text(R.string.WALGREENS_TITLE))));
	}

	@Test
	public void theStoreSellsNothingWhileBillingIsUnpaid() throws Exception {
		String email = account("Sam");
		band(email, "HW000000000000000043");
		signIn(email);
		tap(StoreTile.class);
		String store = texts();
		assertTrue(store, store.contains(text(R.string.product_weather_title)) && store.contains(text(R.string.buy)));
		clickText(text(R.string.product_myland_description));
		await("the refusal", () -> texts().contains(text(R.string.unable_to_complete_purchase)));
		back();
		assertTrue(tile(StoreTile.class) != null && tile(MyLandTile.class) == null);
	}

	@Test
	public void purchasesUnlockTheirFeatureAndTheirReceiptsAreSent() throws Exception {
		String email = account("Pat");
		band(email, "HW000000000000000044");
		long id = signed(email, "get_IAP", "{\"receipts\":[]}").getLong("userId");
		// Billing is set to paid by this test only: the account bought the weather, another account My Land.
		Paid paid = new Paid().owns("weather", id).owns("myland", id + 1000);
		shadowOf(host.app).setComponentNameAndServiceForBindServiceForIntent(new Intent("com.android.vending.billing.InAppBillingService.BIND")
				.setPackage("com.android.vending"), new ComponentName("com.android.vending", "InAppBillingService"), paid);
		signIn(email);
		await("the receipt on the server", () -> receipts(email) == 1);
		tap(StoreTile.class);
		String store = texts();
		assertTrue(store, store.contains(text(R.string.product_weather_description) + "\n" + text(R.string.purchased))
				&& store.contains(text(R.string.product_myland_description) + "\n" + text(R.string.buy)));
		assertTrue(tile(MyLandTile.class) == null);
		press(text(R.string.product_myland_description));
		// The billing screen, an outside app the host does not run, answers with the purchase.
		shadowOf(host.app).getNextStartedActivity();
		ShadowActivity.IntentSenderRequest buy = shadowOf(host.top()).getLastIntentSenderRequest();
		shadowOf(host.top()).callOnActivityResult(buy.requestCode, Activity.RESULT_OK,
				new Intent().putExtra("INAPP_PURCHASE_DATA", paid.owns("myland", id).purchases.get(2)).putExtra("INAPP_DATA_SIGNATURE", "signature"));
		await("the second receipt on the server", () -> receipts(email) == 2);
		assertEquals(texts(), 2, texts().split(text(R.string.purchased), -1).length - 1);
		back();
		assertTrue(tile(MyLandTile.class) != null);
	}

	@Test
	public void receiptsTheAppHoldsUnsentAreSentAtTheStart() throws Exception {
		String email = account("Rex");
		long id = signed(email, "get_IAP", "{\"receipts\":[]}").getLong("userId");
		// Held from an earlier run whose post failed.
		ReceiptTable.insertOrUpdateReceipt(host.app, "weather", new Paid().owns("weather", id).purchases.get(0), "signature", id, false);
		signIn(email);
		await("the receipt on the server", () -> receipts(email) == 1);
	}

	@Test
	public void myLandTradesGemsAndTheLandWithTheServer() throws Exception {
		String email = account("Lou");
		band(email, "H0000000000000000045");
		// The other phone played before: its land and 10 gems are on the server.
		signed(email, "post_myland", "{\"myland\":{\"houses\":1}}");
		signed(email, "post_gems", "{\"currency\":{\"gems\":{\"sources\":[{\"source\":\"MYLAND\",\"accumulated\":10,\"spent\":0,\"txnId\":1}]}}}");
		signIn(email);
		tap(MyLandTile.class);
		assertTrue(host.top() instanceof CCMyLandActivity);
		// The test plays the game's part: it asks for gems, earns 5, saves its land and syncs.
		CCMyLandActivity.requestGems();
		await("the gems from the server", () -> CCMyLandActivity.getGems() == 10);
		assertEquals("{\"houses\":1}", InternalStorageUtil.stringFromFile(host.top(), "mylandsave.json").trim());
		InternalStorageUtil.storeStringToFile(host.top(), "mylandsave.json", "{\"houses\":2}");
		// Five minutes on: the land is saved to the server. (Host.advance counts real time, so the clock is moved here.)
		shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMinutes(5));
		host.run();
		assertTrue(body(email, "get_myland").contains("\"houses\":2"));
		CCMyLandActivity.addGems(5);
		InternalStorageUtil.storeStringToFile(host.top(), "mylandsave.json", "{\"houses\":3}");
		CCMyLandActivity.syncData();
		await("the land on the server", () -> body(email, "get_myland").contains("\"houses\":3"));
		assertTrue(body(email, "get_gems").contains("\"accumulated\":15"));
		CCMyLandActivity.leaveMyLand();
		host.run();
		assertTrue(host.top() instanceof BriratecMainActivity);
	}

	private static String body(String email, String path) {
		try {
			return signed(email, path, null).getString("body");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	private static int receipts(String email) {
		try {
			return new JSONObject(signed(email, "get_IAP", "{\"receipts\":[]}").getString("body")).getInt("receipts");
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
	}

	/** The billing stand-in set to paid by a test: the purchases it holds. */
	static class Paid extends IInAppBillingService.Stub {
		final ArrayList<String> purchases = new ArrayList<>();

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

	protected void back() {
		host.top().onBackPressed();
		host.run();
	}

	protected String text(int id) {
		return host.top().getString(id);
	}

	/** Clicks the clickable view that holds this text on the top screen, and runs what follows. */
	protected void clickText(String text) {
		press(text);
		host.run();
	}

	protected void press(String text) {
		View v = find(host.top().getWindow().getDecorView(), text);
		while (v != null && !v.isClickable() && !(v.getParent() instanceof AdapterView)) v = (View) v.getParent();
		assertTrue("no " + text + " to click on:\n" + texts(), v != null);
		if (v.getParent() instanceof AdapterView) {
			AdapterView<?> list = (AdapterView<?>) v.getParent();
			list.performItemClick(v, list.getPositionForView(v), 0);
		} else {
			v.performClick();
		}
	}

	private static View find(View v, String text) {
		if (!v.isShown()) return null;
		if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) return v;
		for (int i = 0; v instanceof ViewGroup && i < ((ViewGroup) v).getChildCount(); i++) {
			View found = find(((ViewGroup) v).getChildAt(i), text);
			if (found != null) return found;
		}
		return null;
	}

	/** Opens the side menu and picks the row with this label. */
	protected void menu(int label) {
		click(R.id.nav_button);
		ListView list = menuList();
		for (int i = 0; i < list.getCount(); i++) {
			View row = list.getAdapter().getView(i, null, list);
			if (((TextView) row.findViewById(R.id.row_title)).getText().toString().equals(host.top().getString(label))) {
				list.performItemClick(row, i, i);
				host.run();
				return;
			}
		}
		fail("no menu row " + host.top().getString(label) + " in " + menuRows());
	}

	private ListView menuList() {
		return ((ListFragment) ((BriratecMainActivity) host.top()).getSupportFragmentManager().findFragmentByTag("Briratec_Navigation_Fragment")).getListView();
	}

	protected String menuRows() {
		ListView list = menuList();
		StringBuilder out = new StringBuilder();
		for (int i = 0; i < list.getCount(); i++)
			out.append(((TextView) list.getAdapter().getView(i, null, list).findViewById(R.id.row_title)).getText()).append('\n');
		return out.toString();
	}

	/** The tile of this class on the tiles screen, or null. */
	protected Tile tile(Class<? extends Tile> type) {
		DraggableTileView grid = (DraggableTileView) view(R.id.tileGridView);
		for (int i = 0; grid != null && i < grid.getChildCount(); i++) {
			if (type.isInstance(grid.getChildAt(i))) return (Tile) grid.getChildAt(i);
		}
		return null;
	}

	/** Taps the tile of this class, as a finger on its middle. */
	protected void tap(Class<? extends Tile> type) {
		Tile tile = tile(type);
		assertTrue("no " + type.getSimpleName() + " shown:\n" + texts(), tile != null);
		DraggableTileView grid = (DraggableTileView) view(R.id.tileGridView);
		long now = SystemClock.uptimeMillis();
		float x = tile.getLeft() + tile.getWidth() / 2f, y = tile.getTop() + tile.getHeight() / 2f;
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now, MotionEvent.ACTION_DOWN, x, y, 0));
		grid.dispatchTouchEvent(MotionEvent.obtain(now, now + 50, MotionEvent.ACTION_UP, x, y, 0));
		host.run();
	}

	/** Registers a band with this serial to the account, as its other phone did. */
	static void band(String email, String serial) throws Exception {
		assertEquals(200, signed(email, "post_registration", "{\"pebbleId\":\"" + serial + "\",\"authVersion\":\"1\",\"encryptedToken\":\"a:b\"}").getInt("code"));
	}

	/** A request from the account's other phone, signed with a new access token; its code and body. */
	static JSONObject signed(String email, String path, String body) throws Exception {
		JSONObject s = new JSONObject(send("post_auth_user", "{\"user\":{\"username\":\"" + email + "\",\"password\":\"" + PASSWORD + "\"}}", null).getString("body"));
		return send(path, body, AuthorizationHeaderUtil.getUserAuthorizationHeader(s.getString("briratecUserId"), s.getLong("expires"),
				s.getString("userAccessToken"), body)).put("userId", s.getLong("briratecUserId"));
	}

	static JSONObject send(String path, String body, String authorization) throws Exception {
		HttpURLConnection c = (HttpURLConnection) new URL(path.startsWith("http") ? path : Host.serve().url() + path).openConnection();
		if (authorization != null) c.setRequestProperty("Authorization", authorization);
		if (body != null) {
			c.setDoOutput(true);
			try (OutputStream out = c.getOutputStream()) {
				out.write(body.getBytes(StandardCharsets.UTF_8));
			}
		}
		int code = c.getResponseCode();
		return new JSONObject().put("code", code).put("body", new String((code < 400 ? c.getInputStream() : c.getErrorStream()).readAllBytes(), StandardCharsets.UTF_8));
	}
}
