/*
 * Holds the conversations as a plain ChatThread array that setChatThreads replaces whole, and
 * turns each into a list row. A ChatThread is parsed from one server JSON object. getView reuses a
 * recycled row if given one and works out the partner from myUserId. It then fills the row from
 * SocialManager's friend record, ProfilePhotoLibrary's photo or a default drawable, and the
 * thread's text and time. The adapter keeps no other state, so a redraw after notifyDataSetChanged
 * picks up names and photos that arrived since.
 */
package com.briratec.app.android.chat;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ImageUtil;

import java.io.Serializable;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * One row per conversation partner: photo, name, the latest message and its time. Names and photos
 * come from SocialManager's friends, so rows fill in once the friends are loaded.
 */
public class ChatThreadsAdapter extends BaseAdapter {

    /**
     * Starts as an empty array so getCount returns 0 before setChatThreads is first called.
     */
    private ChatThread[] chatThreads = new ChatThread[0];
    /**
     * The user the list is seen from; it picks the partner in each row and decides the unread
     * marker.
     */
    private final long myUserId;

    /**
     * The latest message of one conversation, as the message board lists it.
     */
    public static class ChatThread implements Serializable {
        private final long chatThreadId;
        private final long fromUserId;
        private final long toUserId;
        private final String message;
        private final long timeCounter;
        private final boolean unread;

        /**
         * Every key is read with a required getter, so a missing key or a value of the wrong type
         * throws JSONException out of the constructor.
         */
        public ChatThread(JSONObject json) throws JSONException {
            chatThreadId = json.getLong(ServerConstants.CHAT_THREAD);
            fromUserId = json.getLong(ServerConstants.FROM_BRIRATEC_USER_ID);
            toUserId = json.getLong(ServerConstants.TO_BRIRATEC_USER_ID);
            message = json.getString(ServerConstants.MESSAGE);
            timeCounter = json.getLong(ServerConstants.TIME_COUNTER);
            unread = json.getBoolean(ServerConstants.UNREAD);
        }

        public long getChatThreadId() {
            return chatThreadId;
        }

        public long getFromUserId() {
            return fromUserId;
        }

        public long getToUserId() {
            return toUserId;
        }

        public long[] getUserIds() {
            return new long[] {fromUserId, toUserId};
        }

        public String getMessage() {
            return message;
        }

        public long getTimeCounter() {
            return timeCounter;
        }

        public boolean isUnread() {
            return unread;
        }

        /**
         * The participant who is not userId.
         */
        public long getOtherUserId(long userId) {
            // Example: from 5, to 9. userId 9 gives 5 and userId 5 gives 9. A userId that is
            // neither gives 5, and a thread from 9 to 9 asked with 9 gives 9.
            return fromUserId != userId ? fromUserId : toUserId;
        }
    }

    public ChatThreadsAdapter(long myUserId) {
        this.myUserId = myUserId;
    }

    /**
     * The given array is kept as is and must not be null, since getCount reads its length.
     */
    public void setChatThreads(ChatThread[] chatThreads) {
        this.chatThreads = chatThreads;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return chatThreads.length;
    }

    @Override
    public ChatThread getItem(int i) {
        return chatThreads[i];
    }

    @Override
    public long getItemId(int i) {
        // The thread id is the row id, which ChatThreadsFragment's onListItemClick receives as id.
        return chatThreads[i].getChatThreadId();
    }

    @Override
    public View getView(int i, View convertView, ViewGroup viewGroup) {
        Context context = viewGroup.getContext();
        // A recycled row is reused, so every view below is set again on each call; otherwise
        // values from the previous row would remain.
        if (convertView == null) {
            // The cast requires the list's context to be an Activity.
            convertView = ((Activity)context).getLayoutInflater().inflate(R.layout.chat_thread_entry, viewGroup, false);
        }
        ChatThread chatThread = getItem(i);
        long otherUserId = chatThread.getOtherUserId(myUserId);
        // A partner not among SocialManager's friends gets an empty name until a later redraw
        // finds the friend.
        User friend = SocialManager.getInstance(context).getFriend(otherUserId);

        TextView nameView = (TextView)convertView.findViewById(R.id.name);
        nameView.setText(friend != null ? String.format(context.getString(R.string.whole_name_concatenation), friend.getFirstName(), friend.getLastName()) : "");

        Bitmap bm = ProfilePhotoLibrary.getInstance().getProfilePhoto(otherUserId);
        if (bm == null) {
            // Without a stored photo the default drawable is decoded on every getView. It then
            // gets the same 200 by 200 scaling and rounding as a real photo.
            bm = BitmapFactory.decodeResource(context.getResources(), R.drawable.friends_default_photo);
        }
        ((ImageView)convertView.findViewById(R.id.avatar)).setImageBitmap(ImageUtil.getRoundedRectBitmap(Bitmap.createScaledBitmap(bm, 200, 200, true), 200));

        ((TextView)convertView.findViewById(R.id.message)).setText(chatThread.getMessage());
        ((TextView)convertView.findViewById(R.id.date)).setText(DateUtil.chatTimeStringFromTimeStamp(chatThread.getTimeCounter()));

        // Only a message from the partner that is still unread is marked.
        boolean unread = chatThread.isUnread() && chatThread.getFromUserId() != myUserId;
        // INVISIBLE rather than GONE keeps the marker's space, so marked and unmarked rows line
        // up.
        convertView.findViewById(R.id.unread).setVisibility(unread ? View.VISIBLE : View.INVISIBLE);

        return convertView;
    }
}
