/*
 * Records in-app purchase results and reports their receipts to the app's server. A completed
 * purchase's JSON is parsed to mark the matching product purchased and enable features.
 * sendReceiptData then stores a receipt row off the main thread and, if that row is not yet
 * synced, posts a one-item receipts payload through the REST service. The server's reply code
 * decides whether the row is saved as synced. sendUnsyncedReceipts replays the rows returned by
 * the receipt table's sync query through the same path, rebuilding the JSON from the stored
 * purchase data.
 */
package com.briratec.app.util;

import android.content.Context;
import android.content.Intent;
import android.os.AsyncTask;
import android.os.Bundle;
import android.os.Handler;
import android.util.Base64;
import android.util.Log;

import com.actiiv.app.android.R;
import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.fragments.InAppPurchasesFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.model.User;
import com.briratec.app.model.database.table.ReceiptTable;
import com.briratec.app.model.database.table.row.ReceiptRow;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BriratecRESTService;

import java.util.concurrent.TimeUnit;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class PurchasesUtil {

    private static final String TAG = "InAppPurchases";

    /**
     * Handles the result intent of a purchase flow; the two extras hold the purchase JSON and its
     * signature. A product id with no matching product still has its receipt sent but marks and
     * enables nothing. Malformed JSON is only logged, so neither the feature nor the receipt is
     * recorded.
     */
    public static void onPurchaseAttemptComplete(final Context context, Intent data, final User user){
        Log.d(TAG, "purchase complete");
        String purchaseData = data.getStringExtra("INAPP_PURCHASE_DATA");
        String dataSignature = data.getStringExtra("INAPP_DATA_SIGNATURE");

        try {
            if(purchaseData != null) {
                JSONObject jo = new JSONObject(purchaseData);
                Log.d(TAG, "purchase data received");

                String sku = jo.getString("productId");

                InAppPurchasesFragment.Product product = InAppPurchasesFragment.Product.getProductFromProductId(sku);

                // mark this as purchased
                if (product != null) {
                    product.setPurchased(true);
                    EnabledFeaturesUtil.enableFeaturesFromPurchases();
                }

                // send to server if needed
                sendReceiptData(context, jo, purchaseData, dataSignature, user);

            } else if (context != null) {
                // Without purchase data nothing is recorded, and the dialog is skipped when there
                // is no context to show it in.
                BriratecInfoDialog.showErrorDialog(context, R.string.error, context.getString(R.string.unable_to_complete_purchase), false);
            }
        } catch (JSONException e) {
            Log.e(TAG, e.getMessage(), e);
        }
    }

    /**
     * Either jo or purchaseData must be non-null. When jo is null the JSON is parsed from
     * purchaseData, which is also what gets stored and encoded, so it is needed in both cases. A
     * missing productId throws JSONException to the caller before any background work starts.
     */
    public static void sendReceiptData(final Context context, JSONObject jo, String purchaseData, String dataSignature, final User user) throws JSONException {
        if(jo == null) {
            jo = new JSONObject(purchaseData);
        }

        final JSONObject finalJSON = jo;
        final String productId = jo.getString("productId");

        new AsyncTask<Void, Void, ReceiptRow>() {

            @Override
            protected ReceiptRow doInBackground(Void... voids) {
                // Runs off the main thread because it touches the database; the returned row tells
                // whether this receipt already reached the server.
                return ReceiptTable.insertIfNecessary(context, productId, purchaseData, dataSignature, user.getBriratecUserId());
            }

            @Override
            protected void onPostExecute(ReceiptRow receiptRow) {
                // Receipts that are already synced stop here, so repeating the call for the same
                // purchase sends nothing more.
                if (!receiptRow.isSyncedToServer()) { // need to send this to the server
                    Log.d(TAG, "sending purchase data to server");
                    String orderId, packageName, purchaseToken, purchaseTime;

                    try {
                        String savedDataSignature;
                        // get the receipt data signature
                        if (dataSignature != null) {
                            savedDataSignature = dataSignature;
                        } else {
                            savedDataSignature = receiptRow.getDataSignature();
                        }

                        orderId = finalJSON.getString("orderId");
                        packageName = finalJSON.getString("packageName");
                        purchaseTime = finalJSON.getString("purchaseTime");
                        purchaseToken = finalJSON.getString("purchaseToken");

                        JSONObject receiptUp = new JSONObject();
                        finalJSON.put("version", 1);
                        JSONObject receiptItem = new JSONObject();
                        receiptItem.put("source", "android");
                        receiptItem.put("order_id", orderId);
                        // The purchase JSON gives milliseconds and the server field takes whole
                        // seconds, truncated: for example 1500000001234 becomes 1500000001.
                        long purchaseTimeLong = Long.valueOf(purchaseTime);
                        receiptItem.put("purchased_time", TimeUnit.MILLISECONDS.toSeconds(purchaseTimeLong));
                        receiptItem.put("product_id", productId);
                        // The raw purchase string is sent encoded alongside the parsed fields;
                        // Base64.DEFAULT breaks long output into lines.
                        receiptItem.put("receipt_base64", Base64.encodeToString(purchaseData.getBytes(), Base64.DEFAULT));
                        receiptItem.put("receipt_signature", savedDataSignature);
                        receiptItem.put("receipt_token", purchaseToken);
                        receiptItem.put("package_name", packageName);

                        JSONArray retArray = new JSONArray();
                        retArray.put(receiptItem);

                        // The body shape is {"receipts":[item]}, one receipt per request.
                        receiptUp.put("receipts", retArray);

                        final String finalDataSignature = savedDataSignature;

                        // Created in onPostExecute, which runs on the main thread, so the Handler
                        // delivers the service's result on the main looper.
                        ExtendedResultReceiver receiptPostReceiver = new ExtendedResultReceiver(new Handler(), context) {

                            @Override
                            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                                Log.d(TAG, "purchase sent: " + resultCode);
                                switch (resultCode) {
                                    // Only HTTP 200 marks the row as synced; any other code
                                    // rewrites it with the synced flag false.
                                    case 200:
                                        // update the row in the database for this receipt
                                        ReceiptTable.insertOrUpdateReceipt(context, productId, purchaseData, finalDataSignature, user.getBriratecUserId(), true);
                                        break;
                                    default:
                                        Log.e(TAG, "failure to submit receipt, http code:" + resultCode);
                                        ReceiptTable.insertOrUpdateReceipt(context, productId, purchaseData, finalDataSignature, user.getBriratecUserId(), false);
                                        break;
                                }
                            }
                        };

                        Intent intent = BriratecRESTService.buildPostIntent(context, BriratecRESTService.class, user, RootUrl.getInstance().getUrlFromMap(
                                "get_IAP"), receiptUp.toString(), receiptPostReceiver);

                        context.startService(intent);

                    } catch (JSONException e) {
                        // A missing field in the purchase JSON aborts the upload, and the row
                        // keeps its unsynced state.
                        Crashlytics.getInstance().core.logException(e);
                    }
                }
            }
        }.execute();
    }
    /**
     * Each row starts its own background task. A row whose stored purchase data cannot be parsed
     * is logged and skipped without stopping the rest.
     */
    public static void sendUnsyncedReceipts(Context context, User user){
        ReceiptRow[] receiptsToSync = ReceiptTable.getReceiptsNeedingSync(context, user.getBriratecUserId());
        for(ReceiptRow receipt : receiptsToSync){
            try {
                sendReceiptData(context, null, receipt.getPurchaseData(), receipt.getDataSignature(), user);
            } catch (JSONException e) {
                Crashlytics.getInstance().core.logException(e);
            }
        }
    }

}
