/*
 * Shows one chat conversation with a friend: it fetches the history from the server, lets the user
 * type or pick a prepared message, posts it and appends it to the list at once. onActivityCreated
 * drives setup in order, reading the signed-in user and the friend's id from the arguments, wiring
 * the send button, creating the adapter keyed to the friend's id and starting the history request
 * through BriratecRESTService with an ExtendedResultReceiver. When the friend is known locally it
 * also sets the title and portrait and loads templated prepared messages from an asset file; each
 * tap on the prepared-messages button builds a fresh CannedMessagesDialog from those lists. Both
 * send paths call sendMessage followed by addMessageToConversation.
 */
package com.briratec.app.android.chat;

import android.content.ContentValues;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.text.Editable;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.ImageView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.fragments.UpdatableFragment;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.ImageUtil;

import java.io.BufferedReader;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.Random;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversationFragment extends ListFragment implements UpdatableFragment {

    /**
     * Set in onCreate from getArguments and merged by setNewArguments; read only in
     * onActivityCreated.
     */
    private Bundle arguments;
    private ChatConversationAdapter mAdapter;
    private long fromUserId;
    private User me;
    private User friend;

    /**
     * Filled once by loadCannedMessages with category-0 templates; needed ones take the first
     * dialog slots in file order and optional ones are drawn at random for the rest.
     */
    private final ArrayList<String> neededMessages = new ArrayList<String>();
    private final ArrayList<String> optionalMessages = new ArrayList<String>();
    /**
     * Bound to the Looper of the thread that builds the fragment and handed to each result
     * receiver for its callbacks.
     */
    private final Handler handler = new Handler();

    public static final String FRAGMENT_TAG = "fragment_CHAT";
    public static final String INTENT_CHAT_THREAD_ID = "";
    public static final String INTENT_NEW_CHAT_TARGET_ID = "";
    public static final String INTENT_CHAT_THREAD = "";
    public static final String INTENT_FROM_ID = "intent_id";

    /**
     * Rows per prepared-messages dialog.
     */
    private static final int MAX_CANNED_MESSAGES = 6;

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        arguments = getArguments();
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        return inflater.inflate(R.layout.chat_conversation_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // me must be set before loadMessages, which sends it with the request; fromUserId holds
        // the friend's id.
        me = (User)arguments.getSerializable("user");

        fromUserId = arguments.getLong(INTENT_FROM_ID);
        friend = SocialManager.getInstance(getActivity()).getFriend(fromUserId);

        setListeners();

        // Keying the adapter to the friend's id draws the friend's messages as left blue balloons
        // and the user's own as right green ones.
        mAdapter = new ChatConversationAdapter(fromUserId);
        setListAdapter(mAdapter);
        loadMessages(fromUserId);

        if (friend != null) {
            // Refreshing the friend's steps before setUpCannedMessages makes the [FRIEND_STEPS]
            // and [FRIEND_NEXT1K] placeholders use the current count.
            friend.setSteps(SocialManager.getInstance(getActivity()).getSteps(fromUserId));
            ((BriratecMainActivity) getActivity()).setFragmentTitle(String.format(getString(R.string.whole_name_concatenation), friend.getFirstName(),
                    friend.getLastName()));
            setUpCannedMessages();
            ImageView imageView = (ImageView) getActivity().findViewById(BriratecMainActivity.RightButton.PORTRAIT.getViewId());
            Bitmap roundedImage = ProfilePhotoLibrary.getInstance().getProfilePhoto(friend.getBriratecUserId());
            // Falls back to the bundled default photo when the library has none for this friend.
            if (roundedImage == null)
                roundedImage = BitmapFactory.decodeResource(getResources(), R.drawable.friends_default_photo);
            imageView.setImageBitmap(ImageUtil.getRoundedRectBitmap(roundedImage, roundedImage.getWidth()));
        }
    }

    @Override
    public void setNewArguments(Bundle bundle) {
        // A null bundle is ignored; otherwise new keys are merged over existing ones, or the
        // bundle is adopted when there were none.
        if (arguments != null && bundle != null) {
            arguments.putAll(bundle);
        } else if (bundle != null) {
            arguments = bundle;
        }
    }

    private void setListeners() {
        // getView is non-null here because onActivityCreated runs after onCreateView.
        View container = getView();
        container.findViewById(R.id.send).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                EditText newMessageEditText = (EditText) getView().findViewById(R.id.new_message);
                Editable newMessageEditable = newMessageEditText.getText();
                // Empty input sends nothing; if building the request body throws, the text stays
                // in the box and no row is added.
                if (newMessageEditable != null && newMessageEditable.length() > 0) {
                    String newMessage = newMessageEditable.toString();
                    try {
                        sendMessage(newMessage);
                        addMessageToConversation(newMessage);
                        newMessageEditText.setText("");
                    } catch (JSONException e) {
                        Log.e(FRAGMENT_TAG, e.getMessage(), e);
                    }
                }

                // The keyboard is hidden and focus cleared on every tap, even when nothing was
                // sent.
                InputMethodManager imm = (InputMethodManager)getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(newMessageEditText.getWindowToken(), 0);
                newMessageEditText.clearFocus();
            }
        });
    }

    private void setUpCannedMessages() {
        loadCannedMessages();
        getView().findViewById(R.id.canned_messages).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // A new dialog is sized from the fragment view's current size on each tap, so its
                // entries are drawn afresh every time.
                CannedMessagesDialog layout = new CannedMessagesDialog(getActivity(), getView().getWidth(), getView().getHeight());
                String cannedHeaderText = String.format(getResources().getString(R.string.dear_first_name), friend.getFirstName());
                layout.setHeaderText(cannedHeaderText);
                setCannedMessages(layout);
                layout.show();
            }
        });
    }

    private void loadMessages(final long fromUserId) {
        // Skips the request when the fragment is detached, since the service is started through
        // the activity.
        if (getActivity() == null) {
            return;
        }

        final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, getActivity()) {
            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {

                String response = ServerConstants.getResponseStringFromBundle(resultData);
                JSONArray array;
                switch (resultCode) {
                    case 200:           //this is the CONVERSATION_MESSENGER
                        try {
                            Log.i("INFO", "conversation response = " + response);
                            JSONObject json = new JSONObject(response);
                            array = json.getJSONArray("messages");
                            // Each element of "messages" is appended in server order; a malformed
                            // element ends the loop, and earlier ones stay in the adapter.
                            for (int i = 0; i < array.length(); i++) {
                                JSONObject oneMessage = array.getJSONObject(i);
                                if (mAdapter != null) {
                                    mAdapter.addChatMessage(oneMessage);
                                }
                            }
                            // Skips scrolling when the fragment's view is gone by the time the
                            // reply is handled.
                            if (getView() != null && getListView() != null) {
                                getListView().setSelection(mAdapter.getCount() - 1);
                            }
                        } catch (JSONException e) {
                            Crashlytics.getInstance().core.logException(e);
                        }
                        break;

                    default:
                        Log.e(FRAGMENT_TAG, "request failed for CONVERSATION_MESSENGER");
                }
            }
        };

        ContentValues parameters = new ContentValues();
        // The friend's id is sent as the briratecUserId parameter of the get_conversation request.
        parameters.put("briratecUserId", String.valueOf(fromUserId));
        Intent post = BriratecRESTService.buildGetIntent(getActivity(), BriratecRESTService.class,
                me, RootUrl.getInstance().getUrlFromMap("get_conversation"), resultReceiver, parameters);
        getActivity().startService(post);
    }

    private void loadCannedMessages() {
        // Adds 2000 and rounds down to a thousand by integer division: 4350 steps gives 6350 /
        // 1000 = 6, so 6000; 3000 gives 5000.
        int myNextThousand = (me.getSteps() + 2000) / 1000 * 1000;
        int friendNextThousand = (friend.getSteps() + 2000) / 1000 * 1000;

        InputStream input = null;
        try {
            input = getActivity().getAssets().open("defaultmessages.txt");

            BufferedReader reader = new BufferedReader(new InputStreamReader(input));
            String line;
            // The first line of the asset is a header and is discarded.
            reader.readLine();
            while ((line = reader.readLine()) != null) {
                // split takes a regex, so the pipe is escaped; each line needs at least three
                // fields with integers in the first and third, as only IOException is caught here.
                String[] pieces = line.split("\\|");
                // A positive first field marks the message as needed; zero or negative makes it
                // optional.
                boolean needed = (Integer.valueOf(pieces[0]) > 0);
                String message = pieces[1];
                int category = Integer.valueOf(pieces[2]);

                // Placeholders are filled before filing, so the stored lists hold ready-to-send
                // text.
                message = message.replaceAll("\\[FRIEND_FIRSTNAME\\]", friend.getFirstName());
                message = message.replaceAll("\\[FRIEND_STEPS\\]", String.valueOf(friend.getSteps()));
                message = message.replaceAll("\\[NEXT1K\\]", String.valueOf(myNextThousand));
                message = message.replaceAll("\\[FRIEND_NEXT1K\\]", String.valueOf(friendNextThousand));

                // Only category 0 lines are kept, in either list.
                if (needed) {
                    if (category == 0) {
                        neededMessages.add(message);
                    }
                } else {
                    if (category == 0) {
                        optionalMessages.add(message);
                    }
                }
            }

        } catch (IOException e) {
            Log.e(FRAGMENT_TAG, e.getMessage(), e);
        } finally {
            if (input != null) {
                try {
                    input.close();
                } catch (IOException e) {
                    Log.e(FRAGMENT_TAG, e.getMessage(), e);
                }
            }
        }
    }

    private void setCannedMessages(final CannedMessagesDialog layout) {
        // Picks are removed from a copy so no message appears twice in one dialog while
        // optionalMessages keeps every entry for later dialogs. Together the two lists must supply
        // at least MAX_CANNED_MESSAGES entries; with 2 needed and 10 optional, slots 0 and 1 take
        // the needed ones and slots 2 to 5 take four distinct random optional ones.
        ArrayList<String> optionalCopy = (ArrayList<String>)optionalMessages.clone();
        for (int i=0; i<MAX_CANNED_MESSAGES; i++) {
            final String message;
            if (i < neededMessages.size()) {
                message = neededMessages.get(i);
            } else {
                Random rand = new Random();
                int n = rand.nextInt(optionalCopy.size());
                message = optionalCopy.remove(n);
            }
            // Every row but the last gets a separator line below it.
            View view = layout.addCannedMessage(message, (i < MAX_CANNED_MESSAGES-1));
            view.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    try {
                        sendMessage(message);
                        addMessageToConversation(message);
                    } catch (JSONException e) {
                        Log.e(FRAGMENT_TAG, e.getMessage(), e);
                    }
                    // The dialog closes after a pick even if building the request failed.
                    layout.dismiss();
                }
            });
        }
    }

    private void sendMessage(final String message) throws JSONException {
        if (getActivity() == null) {
            return;
        }

        final ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, getActivity()) {

            @Override
            public void onReceiveValidResult(int resultCode, Bundle resultData) {
                switch (resultCode) {

                    case 200:           //success for CONVERSATION_SEND_MESSENGER
                        break;

                    default:
                        Log.e(FRAGMENT_TAG, "request failed for CONVERSATION_SEND_MESSENGER, " + resultCode);
                }
            }
        };

        // The body is {"cheer": {"briratecUserId": friend's id, "message": text, "steps": my
        // steps}}. Here briratecUserId is the recipient.
        JSONObject jsonCheer = new JSONObject();
        jsonCheer.put("briratecUserId", fromUserId);
        jsonCheer.put("message", message);
        jsonCheer.put("steps", me.getSteps());
        HashMap<String, Object> cheerMap = new HashMap<String, Object>();
        cheerMap.put("cheer", jsonCheer);
        JSONObject jsonBody = new JSONObject(cheerMap);
        String urlParameters = jsonBody.toString();

        // The server's reply is only logged; the message is shown locally by the caller without
        // waiting for it.
        Intent post = BriratecRESTService.buildPostIntent(getActivity(), BriratecRESTService.class,
                me, RootUrl.getInstance().getUrlFromMap("post_message"), urlParameters, resultReceiver);
        getActivity().startService(post);
        Log.i("INFO", "sent send_message request");
    }

    /**
     * Appends the message as sent by the user to the friend, stamped with the device's current
     * time in milliseconds and the user's steps, then scrolls to it; because the sender differs
     * from the adapter's id it draws as a right green balloon.
     */
    private void addMessageToConversation(String message) {
        //create new message entry
        mAdapter.addChatMessage(me.getBriratecUserId(), fromUserId, System.currentTimeMillis(), message, me.getSteps());
        //scroll to the newest message
        getListView().setSelection(mAdapter.getCount() - 1);
    }

    private void loadSampleMessages() {
        mAdapter.addChatMessage(0, 1234, 1388102822083L, "0 steps already today! Great Job! You're on fire!", 0);
        mAdapter.addChatMessage(1234, 0, System.currentTimeMillis() - 10000000000L, "new message new message new message new message new message", 0);
        mAdapter.addChatMessage(1234, 0, System.currentTimeMillis() - 100000000L, "new message", 0);
        mAdapter.addChatMessage(0, 1234, System.currentTimeMillis() - 100000L, "new message2", 0);
        mAdapter.addChatMessage(1234, 0, System.currentTimeMillis(), "new message", 0);
        mAdapter.addChatMessage(0, 1234, 0L, "new message2", 0);
        mAdapter.addChatMessage(1234, 0, 0L, "new message", 0);
        mAdapter.addChatMessage(0, 1234, 1000000000000000000L, "new message2", 0);
    }
}
