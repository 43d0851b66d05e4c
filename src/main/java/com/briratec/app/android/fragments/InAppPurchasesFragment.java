/*
 * Lists the products for sale and starts the billing service's buy flow for a product not yet
 * bought. The Product constants are shared across the app and hold the purchased flag and token
 * for each product, which the rows read when they are drawn. A tap on an unpurchased row calls
 * purchase. purchase asks the activity's billing service for a buy intent and starts it with
 * request code 1001. Any failure on the way ends in an error dialog.
 */
package com.briratec.app.android.fragments;

import android.app.PendingIntent;
import android.content.Intent;
import android.content.IntentSender;
import android.os.Bundle;
import android.os.RemoteException;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.android.vending.billing.IInAppBillingService;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.util.EnabledFeaturesUtil;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The store: lists the products the app sells. Tapping one that is not bought yet asks the billing
 * service for a buy intent; the result comes back to BriratecMainActivity.onActivityResult (1001).
 */
public class InAppPurchasesFragment extends ListFragment {
    public static final String FRAGMENT_TAG = "InAppPurchasesFragment";

    /**
     * Each product unlocks one feature once bought. The purchased flags are restored from the
     * billing service at every start and cleared on a fresh login.
     */
    public enum Product {
        MY_LAND("myland", R.string.product_myland_title, R.string.product_myland_description, EnabledFeaturesUtil.Feature.MYLAND),
        WEATHER("weather", R.string.product_weather_title, R.string.product_weather_description, EnabledFeaturesUtil.Feature.WEATHER),
        MUSIC_CONTROL("music_control", R.string.product_music_title, R.string.product_music_description, EnabledFeaturesUtil.Feature.MUSIC_CONTROL),
        VIBRATING_ALARM("vibrating_alarm", R.string.product_alarm_title, R.string.product_alarm_description, EnabledFeaturesUtil.Feature.VIBRATING_ALARM);

        private final String productId;
        private final int titleId;
        private final int descriptionId;
        private final EnabledFeaturesUtil.Feature feature;
        /**
         * This state lives on the enum constants, so it is shared process-wide by every screen
         * that reads Product.
         */
        private boolean purchased;
        private String purchaseToken;

        Product(String productId, int titleId, int descriptionId, EnabledFeaturesUtil.Feature feature) {
            this.productId = productId;
            this.titleId = titleId;
            this.descriptionId = descriptionId;
            this.feature = feature;
        }

        public String getProductId() { return productId; }
        public EnabledFeaturesUtil.Feature getFeature() { return feature; }
        public boolean isPurchased() { return purchased; }
        public void setPurchased(boolean purchased) { this.purchased = purchased; }
        public void setPurchaseToken(String purchaseToken) { this.purchaseToken = purchaseToken; }

        /**
         * @return the product with this store id, or null for an unknown id
         */
        public static Product getProductFromProductId(String productId) {
            // Linear scan over the four constants. An id that no constant has, including null,
            // returns null.
            for (Product product : values()) {
                if (product.productId.equals(productId))
                    return product;
            }
            return null;
        }

        public static void resetAllPurchases() {
            for (Product product : values()) {
                product.purchased = false;
                product.purchaseToken = null;
            }
        }
    }

    private ArrayAdapter<Product> adapter;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.in_app_purchases_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // The base adapter puts the constant's toString into R.id.header. getView then overwrites
        // that with the title resource.
        adapter = new ArrayAdapter<Product>(getActivity(), R.layout.in_app_purchases_entry, R.id.header, Product.values()) {
            @Override
            public View getView(int position, View convertView, ViewGroup parent) {
                View view = super.getView(position, convertView, parent);
                Product product = getItem(position);
                ((TextView) view.findViewById(R.id.header)).setText(product.titleId);
                ((TextView) view.findViewById(R.id.description)).setText(product.descriptionId);
                ((TextView) view.findViewById(R.id.status)).setText(product.isPurchased() ? R.string.purchased : R.string.buy);
                return view;
            }
        };
        setListAdapter(adapter);
    }

    @Override
    public void onListItemClick(ListView l, View v, int position, long id) {
        Product product = adapter.getItem(position);
        // Taps on products already bought do nothing.
        if (!product.isPurchased())
            purchase(product);
    }

    /**
     * The developer payload carries the user id, which getPurchases checks when restoring. Any
     * refusal of the billing service ends in the unable-to-complete message.
     */
    private void purchase(Product product) {
        BriratecMainActivity activity = (BriratecMainActivity) getActivity();
        IInAppBillingService billingService = activity.getBillingService();
        try {
            // With no billing service, the code skips to the error dialog at the end of this
            // method.
            if (billingService != null) {
                JSONObject payload = new JSONObject();
                payload.put("userId", activity.getCurrentUser().getBriratecUserId());
                // 3 is the In-app Billing API version and "inapp" is the one-time product type.
                // The JSON payload is passed to the service as the developer payload.
                Bundle buyIntentBundle = billingService.getBuyIntent(3, activity.getPackageName(),
                        product.getProductId(), "inapp", payload.toString());
                int response = buyIntentBundle.getInt("RESPONSE_CODE");
                // A RESPONSE_CODE of 0 is the billing service's OK result; any other code is
                // logged and falls through to the error dialog.
                if (response == 0) {
                    PendingIntent pendingIntent = buyIntentBundle.getParcelable("BUY_INTENT");
                    activity.startIntentSenderForResult(pendingIntent.getIntentSender(), 1001, new Intent(), 0, 0, 0);
                    // Returning here is the only path that skips the error dialog.
                    return;
                }
                Log.e(FRAGMENT_TAG, "purchase of " + product.getProductId() + " refused, response code:" + response);
            }
        } catch (RemoteException | JSONException | IntentSender.SendIntentException e) {
            Log.e(FRAGMENT_TAG, "problem starting purchase of " + product.getProductId(), e);
        }
        // Reached when there is no billing service, when the service refuses, or when building or
        // starting the intent threw.
        BriratecInfoDialog.showErrorDialog(activity, R.string.error, getString(R.string.unable_to_complete_purchase), false);
    }

    /**
     * Redraws the rows so their status matches the current purchased flags on the Product
     * constants.
     */
    public void notifyDataSetChanged() {
        adapter.notifyDataSetChanged();
    }
}
