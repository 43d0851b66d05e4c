/*
 * Moves alert messages from server responses into the local table and from there onto the screen.
 * isEmpty lets a caller check a body before savePulledMessages parses it. savePulledMessages
 * stores each well-formed message under the type of its request and skips the ones that fail to
 * parse. getUnexpiredAlertMessagesAndDisplayDialogs reads stored messages off the main thread,
 * then shows a dialog for each id not yet in the shown set and saves the set. isExpired compares
 * the stored millisecond expiration with the current clock.
 */
package com.briratec.app.android.alertmessages;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;
import android.view.View;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecAlertDialog;
import com.briratec.app.android.dialogs.BriratecWebDialog;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.constants.SharedPrefsConstants;
import com.briratec.app.model.database.table.AlertMessageTable;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.SharedPreferencesUtil;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.HashSet;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Alert messages arrive as {"messages":[{message_id, title, text, url, url_text, graphic_url,
 * expiration}]}, the expiration as "yyyy-MM-dd HH:mm:ss" UTC. They stay in AlertMessageTable until
 * they expire, so a message pulled twice is stored once; the ids already shown are kept in the
 * preferences, so each is shown once.
 */
public class AlertMessageUtil {
    private static final String TAG = "AlertMessageUtil";

    /**
     * Strict comparison: a message that expires at this exact millisecond still counts as
     * unexpired.
     */
    public static boolean isExpired(AlertMessage alertMessage) {
        return alertMessage.getExpiration() < System.currentTimeMillis();
    }

    /**
     * True when the body holds no message, including a body that is not the expected JSON.
     */
    public static boolean isEmpty(String responseBody) {
        try {
            // A null body, a body that is not JSON, one without the messages key, and
            // {"messages":[]} all return true.
            return responseBody == null || new JSONObject(responseBody).getJSONArray(ServerConstants.MESSAGES).length() == 0;
        } catch (JSONException e) {
            return true;
        }
    }

    public static void savePulledMessages(Context context, String responseBody, int type) {
        JSONArray messages;
        try {
            // If the body as a whole cannot be read, it is logged and nothing is stored.
            messages = new JSONObject(responseBody).getJSONArray(ServerConstants.MESSAGES);
        } catch (JSONException e) {
            Log.e(TAG, "bad alert messages", e);
            return;
        }
        for (int i = 0; i < messages.length(); i++) {
            // Each message has its own try block, so one bad entry is logged and skipped while the
            // rest are still stored.
            try {
                JSONObject json = messages.getJSONObject(i);
                AlertMessage alertMessage = new AlertMessage();
                // The id is required, since getString throws when it is missing. Its JSON key is
                // the same constant used below as the preference key for the set of shown ids.
                alertMessage.setMessageId(json.getString(SharedPrefsConstants.ALERT_MESSAGE_ID));
                // The type comes from the request, not from the message body.
                alertMessage.setType(type);
                // Missing optional fields become "". showDialog relies on this for the url, where
                // an empty string selects the single OK button.
                alertMessage.setTitle(json.optString("title"));
                alertMessage.setText(json.optString("text"));
                alertMessage.setUrl(json.optString("url"));
                alertMessage.setUrlText(json.optString("url_text"));
                alertMessage.setGraphicUrl(json.optString("graphic_url"));
                // A missing or unparsable expiration skips the message. Otherwise DateUtil's
                // result is stored as epoch milliseconds, the form isExpired compares.
                alertMessage.setExpiration(DateUtil.getLocalDateTimeFromString(json.getString("expiration")).getTime());
                AlertMessageTable.addNewAlertMessage(context, alertMessage);
            } catch (JSONException | ParseException e) {
                Log.e(TAG, "bad alert message", e);
            }
        }
    }

    public static void getUnexpiredAlertMessagesAndDisplayDialogs(final Activity activity) {
        new AsyncTask<Void, Void, ArrayList<AlertMessage>>() {
            @Override
            protected ArrayList<AlertMessage> doInBackground(Void... params) {
                // Reads and prunes the table off the main thread; the dialogs are shown in
                // onPostExecute, on the main thread.
                return AlertMessageTable.getUnexpiredMessagesAndRemoveExpired(activity);
            }

            @Override
            protected void onPostExecute(ArrayList<AlertMessage> alertMessages) {
                SharedPreferences prefs = SharedPreferencesUtil.getUserPrefs(activity);
                // Copied because the set that getStringSet returns must not be changed in place;
                // writing a new set also lets the preferences store the change.
                Set<String> shown = new HashSet<>(prefs.getStringSet(SharedPrefsConstants.ALERT_MESSAGE_ID, new HashSet<String>()));
                for (AlertMessage alertMessage : alertMessages) {
                    // add returns false for an id already shown, so each id opens at most one
                    // dialog, even if it appears twice in the list.
                    if (shown.add(alertMessage.getMessageId())) {
                        showDialog(activity, alertMessage);
                    }
                }
                // Saved after the loop, so every id whose dialog was opened counts as shown,
                // whether or not the user reads it.
                prefs.edit().putStringSet(SharedPrefsConstants.ALERT_MESSAGE_ID, shown).apply();
            }
        }.execute();
    }

    private static void showDialog(final Activity activity, final AlertMessage alertMessage) {
        final BriratecAlertDialog dialog = new BriratecAlertDialog(activity);
        dialog.setTitle(R.string.alert_message_format, alertMessage.getTitle());
        dialog.setMessage(R.string.alert_message_format, alertMessage.getText());
        View.OnClickListener close = BriratecAlertDialog.getDefaultButtonListener(dialog);
        // An empty url gives a single OK button. Otherwise the positive button opens the url and
        // is labelled with url_text, and a Close button sits beside it.
        if (alertMessage.getUrl().isEmpty()) {
            dialog.setPositiveButtonAndText(R.string.dialog_ok, close);
        } else {
            dialog.setPositiveButton(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    // The alert is dismissed first, so the web dialog does not open on top of it.
                    dialog.dismiss();
                    BriratecWebDialog.show(activity, alertMessage.getUrl());
                }
            });
            ((TextView) dialog.findViewById(R.id.positive_button)).setText(alertMessage.getUrlText());
            dialog.setNegativeButtonAndText(R.string.dialog_close, close);
        }
        dialog.show();
    }
}
