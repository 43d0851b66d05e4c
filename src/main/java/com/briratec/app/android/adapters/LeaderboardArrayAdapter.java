/*
 * List adapter for a friends leaderboard where pending friend requests and ranked friends share
 * one list. Before rows are drawn, the caller supplies the list, the current user (setMe), the
 * request count (setPendingRequests), a reference time (setEpochSec) and a callback. A request row
 * shows accept and decline buttons, which report to SocialManager and then remove the row from the
 * shared list. A ranked row shows rank, steps, last-update text and a chat bubble that opens the
 * conversation fragment. Tapping any row passes its user to the callback.
 */
package com.briratec.app.android.adapters;

import android.app.Activity;
import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.chat.ChatThreadsAdapter;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.User;
import com.briratec.app.util.DateUtil;
import com.briratec.app.util.ImageUtil;
import com.briratec.app.util.NumberFormatterUtil;

import java.util.ArrayList;

public class LeaderboardArrayAdapter extends ArrayAdapter<User> {

	private ArrayList<User> data = null;
    /**
     * Number of request rows, which the rank arithmetic treats as the first positions of the list,
     * and it is decremented each time a request is accepted or declined.
     */
    private int pendingRequests;
	private int layoutResourceId;
    /**
     * Reference time passed to DateUtil.timeStringFromTimeStamp with each user's timestamp, and it
     * stays 0 until setEpochSec is called.
     */
    private long epochSec = 0;
    /**
     * Must be set before the first getView, because every bind dereferences it to find the current
     * user's row.
     */
    private User me;
    private final ProfilePhotoLibrary photoLibrary;
    private LeaderboardArrayAdapterCallback callback;
    
    static class UserHolder {
        View youIndicator;
        TextView rank;
        ImageView avatar;
        TextView name;
        TextView steps;
        TextView lastUpdated;
        View acceptButton;
        View declineButton;
        TextView countLabel;
        TextView sentOn;
        View requestLayout;
        ImageView chatBubble;
    }

    public interface LeaderboardArrayAdapterCallback {
        void showProfile(User user);
    }
    
	public LeaderboardArrayAdapter(final Context context,
								final ArrayList<User> data) {
        super(context, R.layout.leaderboard_item, data);
        this.data = data;

        this.photoLibrary = ProfilePhotoLibrary.getInstance();
    }
	
	public void setEpochSec(long date) {
		this.epochSec = date;
	}

    public void setCallBack(LeaderboardArrayAdapterCallback laac) {
        this.callback = laac;
    }
	
    public void setMe(User me) {
    	this.me = me;
    }
    
    public void setPendingRequests(int pendingRequests) {
    	this.pendingRequests = pendingRequests;
    }

    @Override
    public View getView(final int position, View row, ViewGroup parent) {
        UserHolder holder;

        if(row == null) {
    		// getContext() must be an Activity, because the cast fails for any other context.
    		LayoutInflater inflater = ((Activity) getContext()).getLayoutInflater();
            row = inflater.inflate(R.layout.leaderboard_item, parent, false);
            holder = new UserHolder();
            
            holder.youIndicator = row.findViewById(R.id.you_indicator);
            holder.rank = (TextView)row.findViewById(R.id.leaderboardRank);
            holder.avatar = (ImageView)row.findViewById(R.id.leaderboardAvatar);
            holder.name = (TextView)row.findViewById(R.id.leaderboardName);
            holder.steps = (TextView)row.findViewById(R.id.leaderboardSteps);
            holder.lastUpdated = (TextView)row.findViewById(R.id.leaderboardLastUpdate);
            holder.acceptButton = row.findViewById(R.id.acceptButton);
            holder.declineButton = row.findViewById(R.id.declineButton);
            holder.countLabel = (TextView)row.findViewById(R.id.leaderboardCountLabel);
            holder.sentOn = (TextView)row.findViewById(R.id.sentOn);
            holder.requestLayout = row.findViewById(R.id.request_layout);
            holder.chatBubble = (ImageView) row.findViewById(R.id.chatBubble);

            row.setTag(holder);
        } else {
            holder = (UserHolder)row.getTag();
        }

		// Final so the click listeners below can capture it, and both branches assign the same
		// list item.
		final User user;		
        User dataUser = data.get(position);
        if(dataUser.getBriratecUserId() == me.getBriratecUserId()) {
        	user = dataUser;
            // The literals never match, so this check and every identical one below always pass.
            if(!"actiiv".equals("acerRedesign")) {
            	holder.youIndicator.setVisibility(View.VISIBLE);
            }
        	holder.name.setText(R.string.TILES_LEADERBOARD_YOU);
        	holder.steps.setTextColor(getContext().getResources().getColor(R.color.step_count_text));
        	holder.steps.setText(NumberFormatterUtil.formatIntWithCommas(user.getSteps()));
        	
        	if(!"actiiv".equals("acerRedesign")) {
        		holder.lastUpdated.setText(R.string.LEADERBOARD_TIME_NOW);
        	}
        }
        else {
        	user = dataUser;
        	// INVISIBLE rather than GONE keeps the indicator's space, so other users' rows stay
        	// aligned with the current user's row.
        	holder.youIndicator.setVisibility(View.INVISIBLE);
	        holder.name.setText(user.getFirstName());
        	holder.steps.setTextColor(getContext().getResources().getColor(R.color.mine_shaft));
        	holder.steps.setText(NumberFormatterUtil.formatIntWithCommas(user.getSteps()));
        	
        	String timeStamp = DateUtil.timeStringFromTimeStamp(getContext(),user.getLastUpdatedTimeStamp(),this.epochSec);
        	if(!"actiiv".equals("acerRedesign")) {
                // An empty time string is replaced with text built from the number_unit_ago format
                // string, filled with 15 and the min unit string.
                if (!timeStamp.equalsIgnoreCase("")) {
                    holder.lastUpdated.setText(timeStamp);
                } else {
                    int minutes = 15;
                    holder.lastUpdated.setText(String.format(getContext().getString(R.string.number_unit_ago), minutes, getContext().getString(R.string.min)));
                }
        	}
        }
	    
	    // The rank skips the request rows: with pendingRequests = 2, position 2 shows rank 1 and
	    // position 5 shows rank 4, while request rows themselves get ranks of 0 or below, but
	    // their rank view is hidden.
	    holder.rank.setText(String.valueOf(position - pendingRequests + 1));

        if(photoLibrary != null) {
            Bitmap bm = photoLibrary.getProfilePhoto(user.getBriratecUserId());

            if(bm == null) {
                bm = BitmapFactory.decodeResource(getContext().getResources(), R.drawable.friends_default_photo);
            }

            // The same avatar pipeline as the friend-search adapter: a missing photo falls back to
            // the default drawable, then the image is scaled to 200×200 and rounded.
            Bitmap resized = Bitmap.createScaledBitmap(bm, 200, 200, true);
            Bitmap conv_bm = ImageUtil.getRoundedRectBitmap(resized, 200);
            holder.avatar.setImageBitmap(conv_bm);
        }

        // A request row hides every ranking view and the chat bubble and shows only the request
        // layout.
        if(user.isRequestor()) {
        	holder.rank.setVisibility(View.GONE);
        	holder.countLabel.setVisibility(View.GONE);
        	holder.steps.setVisibility(View.GONE);
        	holder.lastUpdated.setVisibility(View.GONE);
        	
        	holder.requestLayout.setVisibility(View.VISIBLE);
        	holder.chatBubble.setVisibility(View.GONE);
        	
        	if(!"actiiv".equals("acerRedesign")) {
        		holder.sentOn.setVisibility(View.VISIBLE);
        	}

        	// The index is captured at bind time, and after a removal notifyDataSetChanged rebinds
        	// the rows, so each listener is rebuilt with its shifted index.
        	final int index = position;
			holder.acceptButton.setOnClickListener(new View.OnClickListener() {
				@Override public void onClick(View v) {
					// The list being changed is the one backing the ArrayAdapter, so the removal
					// and the decrement take effect in the refresh: every later rank shifts up by
					// one.
					SocialManager.getInstance(getContext()).acceptFriendRequest(user.getBriratecUserId());
					data.remove(index);
					pendingRequests--;
					LeaderboardArrayAdapter.this.notifyDataSetChanged();
				}
			});
        	holder.declineButton.setOnClickListener(new View.OnClickListener() {
        		@Override public void onClick(View v) {
        			SocialManager.getInstance(getContext()).declineFriendRequest(user.getBriratecUserId());
        			data.remove(index);
        			pendingRequests--;
        			LeaderboardArrayAdapter.this.notifyDataSetChanged();
        		}
        	});
        } else {
        	// These views are made visible again explicitly, because a recycled row may come from
        	// a request binding that hid them.
        	if(!"actiiv".equals("acerRedesign")) {
            	holder.lastUpdated.setVisibility(View.VISIBLE);
            	holder.countLabel.setVisibility(View.VISIBLE);
        	}
        	
        	holder.rank.setVisibility(View.VISIBLE);
        	holder.steps.setVisibility(View.VISIBLE);
            
        	holder.requestLayout.setVisibility(View.GONE);
        	holder.sentOn.setVisibility(View.GONE);

            holder.chatBubble.setVisibility(View.VISIBLE);
        }

        // callback is used without a null check, so setCallBack must be called before any row can
        // be tapped.
        row.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                callback.showProfile(user);
            }
        });

        holder.chatBubble.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                Bundle args = new Bundle();
                // Stays -1 when SocialManager has no existing chat thread with this user.
                long threadId = -1;
                ChatThreadsAdapter.ChatThread t = SocialManager.getInstance(getContext()).getChatThreadFromUserId(user.getBriratecUserId());

                if (t != null) {
                    threadId = t.getChatThreadId();
                    args.putSerializable("chat_thread", t);
                } else {
                    args.putLong("", user.getBriratecUserId());
                }

                // getContext() must be a BriratecMainActivity; the cast fails for any other host.
                args.putLong("", threadId);
                // The user id is always passed under "intent_id", while the thread object is
                // included only when a thread was found.
                args.putLong("intent_id", user.getBriratecUserId());
                ((BriratecMainActivity) getContext()).switchToFragment(BriratecMainActivity.FragmentType.CHAT_CONVERSATION, args);
            }
        });

        return row;
    }
}
