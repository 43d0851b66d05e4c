/*
 * Keeps chat messages in an in-memory list and renders each as a balloon row, choosing side and
 * colour by comparing the sender with the id given at construction. Messages come either from
 * server JSON objects or from explicit field values; both add methods only append, while clear
 * swaps in an empty list and asks the list to redraw.
 */
package com.briratec.app.android.chat;

import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.util.DateUtil;

import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ChatConversationAdapter extends BaseAdapter {

    private ArrayList<ChatMessage> chatMessages = new ArrayList<ChatMessage>();
    /**
     * Senders equal to this id are drawn as left blue balloons; every other sender gets a right
     * green one.
     */
    private final long userId;

    public ChatConversationAdapter(long userId) {
        this.userId = userId;
    }

    @Override
    public int getCount() {
        return chatMessages.size();
    }

    @Override
    public ChatMessage getItem(int i) {
        return chatMessages.get(i);
    }

    @Override
    public long getItemId(int i) {
        // Every row reports id 0, so the adapter offers no stable ids.
        return 0;
    }

    @Override
    public View getView(int i, View convertView, final ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        // Inflation happens only when there is no recycled row; the parent's context must be an
        // Activity for the inflater cast.
        if (convertView == null) {
            convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_conversation_entry, viewGroup, false);
        }

        LinearLayout container = (LinearLayout)convertView.findViewById(R.id.container);
        ChatMessage chatMessage = getItem(i);

        // Background and layout params are set in both branches so a recycled row never keeps the
        // other side's look. The 200-pixel margin on the opposite side keeps a balloon from
        // spanning the full width.
        RelativeLayout.LayoutParams lParams = new RelativeLayout.LayoutParams(RelativeLayout.LayoutParams.WRAP_CONTENT, RelativeLayout.LayoutParams.WRAP_CONTENT);
        if (chatMessage.getFromUserId() != userId) {
            container.setBackgroundResource(R.drawable.chat_balloon_green);
            lParams.addRule(RelativeLayout.ALIGN_PARENT_RIGHT, RelativeLayout.TRUE);
            lParams.setMargins(200, 0, 0, 0);
        } else {
            container.setBackgroundResource(R.drawable.chat_balloon_blue);
            lParams.addRule(RelativeLayout.ALIGN_PARENT_LEFT, RelativeLayout.TRUE);
            lParams.setMargins(0, 0, 200, 0);
        }

        container.setLayoutParams(lParams);

        TextView textView = (TextView)convertView.findViewById(R.id.message);
        textView.setText(chatMessage.getMessage());

        TextView dateTextView = (TextView)convertView.findViewById(R.id.date);
        // The adapter does not sort, so rows appear in insertion order whatever their timeCounter.
        String date = DateUtil.chatTimeStringFromTimeStamp(chatMessage.getTimeCounter());
        dateTextView.setText(date);

        TextView stepsTextView = (TextView)convertView.findViewById(R.id.steps);
        stepsTextView.setText(String.valueOf(chatMessage.getSteps()));

        return convertView;
    }

    @Override
    public boolean isEnabled(int position) {
        return false;
    }

    /**
     * Appends without calling notifyDataSetChanged, unlike clear.
     */
    public void addChatMessage(long fromUserId, long toUserId, long timeCounter, String message, long steps) {
        final ChatMessage newChatMessage = new ChatMessage(fromUserId, toUserId, timeCounter, message, steps);
        chatMessages.add(newChatMessage);
    }

    public void addChatMessage(JSONObject json) throws JSONException {
        chatMessages.add(new ChatMessage(json));
    }

    public void clear() {
        chatMessages = new ArrayList<ChatMessage>();
        notifyDataSetChanged();
    }

    private class ChatMessage {
        long fromUserId, toUserId, timeCounter;
        String message;
        long steps;

        /**
         * All five keys must be present; getLong and getString throw JSONException otherwise, and
         * nothing is added.
         */
        public ChatMessage(JSONObject json) throws JSONException {
            this.fromUserId = json.getLong("fromBriratecUserId");
            this.toUserId = json.getLong("toBriratecUserId");
            this.message = json.getString("message");
            this.timeCounter = json.getLong("timeCounter");
            this.steps = json.getLong("steps");
        }

        public ChatMessage(long fromUserId, long toUserId, long timeCounter, String message, long steps) {
            this.fromUserId = fromUserId;
            this.toUserId = toUserId;
            this.timeCounter = timeCounter;
            this.message = message;
            this.steps = steps;
        }

        public long getFromUserId() {
            return fromUserId;
        }

        public long getToUserId() {
            return toUserId;
        }

        public long getTimeCounter() {
            return timeCounter;
        }

        public String getMessage() {
            return message;
        }

        public long getSteps() {
            return steps;
        }
    }

}
