// Host-side stand-in for the Play Store's billing service: the account has bought nothing and buying is refused,
// so the app stays unpaid.
package com.briratec.host;

import android.os.Bundle;

import com.android.vending.billing.IInAppBillingService;

import java.util.ArrayList;

class BillingService extends IInAppBillingService.Stub {
	static final int BILLING_UNAVAILABLE = 3;

	@Override
	public Bundle getPurchases(int apiVersion, String packageName, String type, String continuationToken) {
		Bundle owned = new Bundle();
		owned.putInt("RESPONSE_CODE", 0);
		owned.putStringArrayList("INAPP_PURCHASE_ITEM_LIST", new ArrayList<>());
		owned.putStringArrayList("INAPP_PURCHASE_DATA_LIST", new ArrayList<>());
		owned.putStringArrayList("INAPP_DATA_SIGNATURE_LIST", new ArrayList<>());
		return owned;
	}

	@Override
	public Bundle getBuyIntent(int apiVersion, String packageName, String sku, String type, String developerPayload) {
		Bundle refused = new Bundle();
		refused.putInt("RESPONSE_CODE", BILLING_UNAVAILABLE);
		return refused;
	}
}
