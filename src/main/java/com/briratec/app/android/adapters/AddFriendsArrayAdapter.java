/*
 * List adapter for friend-search results, where each row shows a rounded avatar, the user's name
 * and a status button whose text, colours, icon and clickability follow the user's friend status.
 * Rows are recycled through a holder stored in the row's tag, so every bind resets the button
 * state it changes. Only a row in the add-friend state attaches a click listener, which passes the
 * user's id to the callback registered with setCallBack, and that callback must be set before such
 * a button can be tapped.
 */
package com.briratec.app.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.model.User;
import com.briratec.app.util.ImageUtil;

import java.util.ArrayList;

public class AddFriendsArrayAdapter extends ArrayAdapter<User> {

    static class UserHolder {
        ImageView avatar;
        TextView name;
        Button statusButton;
    }

    /**
     * The same list handed to the ArrayAdapter superclass, so getView reads rows straight from it.
     */
    private ArrayList<User> data = null;
    private final ProfilePhotoLibrary photoLibrary;
    private AddFriendsCallback callback;
    /**
     * Static, so the tinted icon and the padding are shared by every instance and overwritten by
     * each new adapter's constructor.
     */
    private static Drawable checkDrawable;
    private static final float LEFT_PADDING_DP = 10f;
    private static int leftPadding;


    public AddFriendsArrayAdapter(final Context context, ArrayList<User> data) {
        super(context, R.layout.add_friends_item, data);
        this.data = data;
        this.photoLibrary = ProfilePhotoLibrary.getInstance();
        // The drawable is copied and mutated before tinting, so the colour filter does not change
        // other uses of the check_icon resource.
        checkDrawable = context.getResources().getDrawable(R.drawable.check_icon).getConstantState().newDrawable().mutate();
        checkDrawable.setColorFilter(context.getResources().getColor(R.color.briratec_green), PorterDuff.Mode.MULTIPLY);
        // Converts 10 dp to pixels for the current screen, and the cast truncates: at density 2.0
        // this gives 20 px, at density 1.5 it gives 15 px.
        leftPadding = (int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, LEFT_PADDING_DP, context.getResources().getDisplayMetrics());
    }

    public interface AddFriendsCallback {
        void addFriend(long userId);
    }

    public void setCallBack(AddFriendsCallback afc) {
        callback = afc;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        UserHolder holder;

        if (row == null) {
            // getContext() must be an Activity, because the cast fails for any other context.
            LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(R.layout.add_friends_item, parent, false);

            holder = new UserHolder();

            holder.avatar = (ImageView) row.findViewById(R.id.searchResultAvatar);
            holder.name = (TextView) row.findViewById(R.id.searchResultName);
            holder.statusButton = (Button) row.findViewById(R.id.statusButton);

            row.setTag(holder);
        } else {
            holder = (UserHolder) row.getTag();
        }

        // If the entry is null, nothing below runs and a recycled row keeps the content from its
        // previous binding.
        final User user = data.get(position);

        if (user != null) {
            // With no photo library, the avatar view is left as it was, possibly showing another
            // user's image from a recycled row.
            if (photoLibrary != null) {
                // A missing profile photo falls back to the default friends drawable, and every
                // avatar is scaled to 200×200 before ImageUtil.getRoundedRectBitmap is applied
                // with 200.
                Bitmap bm = photoLibrary.getProfilePhoto(user.getBriratecUserId());

                if (bm == null) {
                    bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.friends_default_photo);
                }

                Bitmap resized = Bitmap.createScaledBitmap(bm, 200, 200, true);
                Bitmap conv_bm = ImageUtil.getRoundedRectBitmap(resized, 200);
                holder.avatar.setImageBitmap(conv_bm);
            }

            if (user.getFirstName() != null) {
                holder.name.setText(user.getFirstName() + " " + user.getLastName());
            } else {
                holder.name.setText("");
            }

            // Clickability is reset on every bind because the row may be recycled, and only
            // setFriendStatusAddFriend turns it back on.
            holder.statusButton.setClickable(false);
            // Status mapping: null or "ALREADY_FRIENDS" shows Added, "PENDING" shows Request sent,
            // and any other value shows the clickable Add friend button.
            if(user.getFriendStatus() == null) {
                setFriendStatusAdded(holder);
            }
            else if(user.getFriendStatus().equals("ALREADY_FRIENDS")) {
                setFriendStatusAdded(holder);
            }
            else if(user.getFriendStatus().equals("PENDING")) {
                setFriendStatusRequestSent(holder);
            }
            else {
                setFriendStatusAddFriend(holder);
            }

            // The clickable flag set by the status helpers above decides whether this row gets a
            // listener.
            if (holder.statusButton.isClickable()) {
                holder.statusButton.setOnClickListener(new View.OnClickListener() {
                    @Override
                    public void onClick(View v) {
                        // The callback is dereferenced without a null check, so setCallBack must
                        // have been called before the tap.
                        callback.addFriend(user.getBriratecUserId());
                    }
                });
            }
        }

        return row;
    }

    private void setFriendStatusAdded(UserHolder holder) {
        holder.statusButton.setText(R.string.added);
        holder.statusButton.setBackgroundColor(getContext().getResources().getColor(R.color.device_divider));
        holder.statusButton.setTextColor(getContext().getResources().getColor(R.color.black));

        // The check icon is placed at the start side with its intrinsic size, and the start
        // padding keeps it off the button edge.
        holder.statusButton.setCompoundDrawablesRelativeWithIntrinsicBounds(checkDrawable, null, null, null);
        holder.statusButton.setPadding(leftPadding, 0, 0, 0);
    }

    private void setFriendStatusRequestSent(UserHolder holder) {
        holder.statusButton.setText(R.string.request_sent);
        holder.statusButton.setBackgroundColor(getContext().getResources().getColor(R.color.grayish));
        holder.statusButton.setTextColor(getContext().getResources().getColor(R.color.white));

        // Clears the check icon and padding that an earlier Added binding may have left on this
        // recycled button.
        holder.statusButton.setCompoundDrawables(null, null, null, null);
        holder.statusButton.setPadding(0, 0, 0, 0);
    }

    private void setFriendStatusAddFriend(UserHolder holder) {
        holder.statusButton.setText(R.string.add_friend);
        holder.statusButton.setClickable(true);
        holder.statusButton.setBackgroundColor(getContext().getResources().getColor(R.color.briratec_green));
        holder.statusButton.setTextColor(getContext().getResources().getColor(R.color.white));

        // Like setFriendStatusRequestSent, this clears any icon and padding carried over from an
        // Added binding.
        holder.statusButton.setCompoundDrawables(null, null, null, null);
        holder.statusButton.setPadding(0, 0, 0, 0);
    }
}
