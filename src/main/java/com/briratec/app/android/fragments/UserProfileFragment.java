/*
 * Shows one user's profile as a dialog fragment: the name, a rounded avatar and a stats list that
 * switches among personal bests, daily averages and, when present, lifetime totals. onCreateView
 * reads the User and the isMe flag from the fragment arguments, builds the entry lists from the
 * user's motion state and extras, and wires the tab views to swap the adapter's list. For the
 * current user, tapping the avatar opens an image chooser; onActivityResult decodes the picked
 * image, shows it, stores it in the shared ProfilePhotoLibrary and uploads it on a background
 * thread. For other users an unfriend button asks for confirmation and sends a remove-friend
 * request, and a 200 reply notifies the host listener and reloads social data. The fragment
 * registers with ProfilePhotoLibrary in onCreate, unregisters in onDestroy, and redraws the avatar
 * whenever the library reports photo updates.
 */
package com.briratec.app.android.fragments;

import android.app.Activity;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.DialogFragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.parse.GetCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.parse.ProgressCallback;
import com.parse.SaveCallback;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.UserStatsArrayAdapter;
import com.briratec.app.android.adapters.UserStatsArrayAdapter.Entry;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.manager.SocialManager;
import com.briratec.app.model.ActivityData;
import com.briratec.app.model.Extra;
import com.briratec.app.model.Motion;
import com.briratec.app.model.User;
import com.briratec.app.util.ImageUtil;
import com.briratec.app.util.NumberFormatterUtil;
import com.briratec.app.util.PeripheralUtil;
import com.briratec.app.util.WeightsAndMeasuresUtil;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.util.ArrayList;

import org.apache.commons.io.output.ByteArrayOutputStream;

public class UserProfileFragment extends DialogFragment implements ProfilePhotoLibrary.ProfilePhotoLibraryListener,  UpdatableFragment {
	
	public static final String FRAGMENT_TAG = "fragment_USER_PROFILE";
	
	/**
	 * Request code matched in onActivityResult, so only results from the avatar's image chooser
	 * are handled.
	 */
	private static final int REQUEST_CODE_CHOOSE_PICTURE = 1;
	
	/**
	 * Handler handed to the unfriend ExtendedResultReceiver, which uses it to deliver the server
	 * result.
	 */
	private final Handler handler = new Handler();
	
	/**
	 * Profile being shown; onCreateView replaces it with the "user" argument, so a value set
	 * through setUser is overwritten when the view is built.
	 */
	private User user;
	private boolean isMe;

	/**
	 * Arguments read by onCreateView; setNewArguments merges later values into this bundle.
	 */
	private Bundle arguments;

	/**
	 * Entry lists for the three stats tabs; lifetimeTotals stays null when the user has no
	 * matching extra, and that keeps its tab hidden.
	 */
	private ArrayList<Entry> personalBests;
	private ArrayList<Entry> lifetimeTotals;
	private ArrayList<Entry> dailyAverages;
	/**
	 * Host activity cast in onAttach; it stays null when the host does not implement the
	 * interface, and unfriendRequest checks for that.
	 */
	private UserProfileFragmentOnCompleteListener listener;
	private ImageView avatar;
	private ProfilePhotoLibrary photoLibrary;
	private static int energyDisplay = 0;
	
	/**
	 * Stores the user and flag, but onCreateView reads both again from the arguments and
	 * overwrites them.
	 */
	public void setUser(User user, boolean isMe) {
		this.user = user;
		this.isMe = isMe;
	}
	
	/**
	 * Implemented by the host activity to learn that an unfriend request finished with HTTP 200.
	 */
	public interface UserProfileFragmentOnCompleteListener {
		void onCompleteWithUnfriend();
	}
	
    @Override
    public void onAttach(Activity activity){
        super.onAttach(activity);
        // A failed cast is only printed, so the attach still completes with listener left null.
        try{
        	listener = (UserProfileFragmentOnCompleteListener)activity;
        }catch(ClassCastException cce){
        	cce.printStackTrace();
        }
    }
    

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
        
        arguments = this.getArguments();
        // The shared library calls onPhotosUpdated on every registered listener; onDestroy removes
        // this registration.
        photoLibrary = ProfilePhotoLibrary.getInstance();
        photoLibrary.addListener(this);
	}
	
	@Override
	public void setNewArguments(Bundle newArguments){
		// Existing arguments are merged, with keys from newArguments replacing same-named ones.
		// With no existing bundle the new one is adopted, and a null newArguments changes nothing.
		// Example: {user:A, isMe:true} merged with {user:B} gives {user:B, isMe:true}.
		if (arguments != null && newArguments != null){
			arguments.putAll(newArguments);
		}else if(newArguments != null){
			arguments = newArguments;
		}
		
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Ignores cancelled picks, other request codes, and results that arrive after the fragment
		// has left its activity, since decoding below needs the activity as context.
		if (resultCode != Activity.RESULT_OK || requestCode != REQUEST_CODE_CHOOSE_PICTURE || this.getActivity() == null) {
			return;
		}
		Uri selectedImageUri = data.getData();
		Bitmap srcBmp = null;
		try {
			// Decodes a sampled bitmap with 300 by 300 as the requested size; on either exception
			// srcBmp stays null and nothing further happens.
			srcBmp = ImageUtil.decodeSampledBitmapFromUri(selectedImageUri, this.getActivity(), 300, 300);
		} catch (FileNotFoundException e) {
			Log.e(FRAGMENT_TAG, "problem getting image from phone", e);
		} catch (IOException e) {
			Log.e(FRAGMENT_TAG, "problem closing imageStream", e);
		}
		if (srcBmp != null) {
			final Bitmap resized = srcBmp;
			// The upload runs on its own thread so compressing and saving stay off the thread
			// handling the result, while the avatar below updates at once.
			new Thread(new Runnable() {

				@Override
				public void run() {
					saveToServer(resized);
				}
				
			}).start();
			// The rounded copy is only for display; the library receives the unrounded bitmap.
			Bitmap conv_bm = ImageUtil.getRoundedRectBitmap(resized, 300);
			
			// Stores the bitmap in the shared library under this user's id and tells the main
			// activity the leaderboard changed; the host must be a BriratecMainActivity or this
			// cast throws.
			ProfilePhotoLibrary.getInstance().setProfilePhoto(user.getBriratecUserId(), resized);
			((BriratecMainActivity)getActivity()).leaderboardUpdated();

			avatar.setImageBitmap(conv_bm);
		}
	}

	/**
	 * Uploads the bitmap either through SocialManager or, in the other branch, as a PNG ParseFile
	 * attached to the user's UserPhoto row. The Parse path chains three asynchronous steps: saving
	 * the file, looking up the row, and saving the row.
	 */
	private void saveToServer(Bitmap bm) {
		// Build flavour check
		if ("actiiv".equals("acerRedesign")) {
			if (this.getActivity() != null) {
				SocialManager.getInstance(getActivity()).saveProfilePicToServer(bm);
			}
		} else {
			ByteArrayOutputStream baos = new ByteArrayOutputStream();
			// The quality argument has no effect for PNG, which is lossless.
			bm.compress(Bitmap.CompressFormat.PNG, 100, baos);
			byte[] data = baos.toByteArray();
			final ParseFile file = new ParseFile("image.png", data);
			file.saveInBackground(new SaveCallback() {
				
				@Override
				public void done(ParseException e) {
					// Only a successful file save leads to the row lookup; a failed save is logged
					// and no row is touched.
					if (e == null) {
						Log.i("INFO", "saving photo for " + user.getBriratecUserId());
						ParseQuery<ParseObject> query = new ParseQuery<ParseObject>("UserPhoto");
						query.whereEqualTo("userId", user.getBriratecUserId());
						query.getFirstInBackground(new GetCallback<ParseObject>() {

							@Override
							public void done(ParseObject object, ParseException error) {
								// No matching row makes a new UserPhoto row for this user
								// marked custom; other query errors are logged and nothing
								// is saved. Otherwise the
								// existing row keeps its fields and only its imageFile is
								// replaced.
								if (error != null && error.getCode() != ParseException.OBJECT_NOT_FOUND) {
									Log.e(FRAGMENT_TAG, "problem looking up profile photo", error);
									return;
								}
								if (error != null) {
									object = new ParseObject("UserPhoto");
									object.put("userId", user.getBriratecUserId());
									object.put("custom", true);
								}
								// Both a found row and a newly made one store the uploaded file
								// under imageFile.
								object.put("imageFile", file);
								object.saveInBackground(new SaveCallback() {
									
									@Override
									public void done(ParseException saveError) {
										
									}
								});
							}
						});
					} else {
						Log.e(FRAGMENT_TAG, "problem saving profile photo", e);
					}
				}
			}, new ProgressCallback() {
				
				@Override
				public void done(Integer progress) {
					
				}
			});
		}
	}
	
	@Override
	public void onDestroy() {
		super.onDestroy();
		photoLibrary.removeListener(this);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View view = null;
		// Without an activity no view is built and null is returned, because inflation, string
		// lookups and resources below depend on it.
		if(this.getActivity() == null){
			return view;
		}
		view = inflater.inflate(R.layout.user_profile_view,container, false);

		Bundle bundle = this.arguments;
		// The bundle must hold a User under "user"; the value read here replaces anything given to
		// setUser.
		this.user = (User) bundle.getSerializable("user");
		isMe = bundle.getBoolean("isMe");
		TextView name = (TextView)view.findViewById(R.id.profileName);
		String lastname = user.getLastName();
		if (!isMe && lastname.length() > 0) {
			// Other users' non-empty last names are cut to the first letter.
			lastname = lastname.substring(0,1);
		}
		// Example: for another user with first name Ana and last name Silva, the name format is
		// filled with Ana and S.
		name.setText(String.format(getString(R.string.whole_name_concatenation), user.getFirstName(), lastname));
		
		Log.i("INFO", "showing profile for " + name.getText() + " " + user.getBriratecUserId());
		this.avatar = (ImageView)view.findViewById(R.id.profileAvatar);
		
		// Enable the UnfriendButton for non-Me user cases
		if (!isMe) {
			ImageButton unfriendButton = (ImageButton)view.findViewById(R.id.profileUnfriendButton);
			unfriendButton.setVisibility(View.VISIBLE);
			unfriendButton.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View v) {
					Log.i("INFO", "showing profile for " + user.getBriratecUserId());
					// Confirmation dialog; only its positive button sends the unfriend request and
					// then closes the dialog.
					final BriratecInfoDialog dialog = new BriratecInfoDialog(getActivity());
					dialog.setOptionalMode();
					dialog.setMessage(R.string.FRIENDS_UNFRIEND_MESSAGE, user.getFirstName());
					dialog.setPositiveButton(new View.OnClickListener() {
						@Override
						public void onClick(View v) {
							unfriendRequest(user.getBriratecUserId());
							dialog.dismiss();
						}
					});
					dialog.show();
				}
			});
		} else {
			// Only the current user can change the avatar: a tap opens a chooser for any image
			// type, and the choice comes back through onActivityResult.
			avatar.setClickable(true);
			avatar.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View v) {
					Intent intent = new Intent();
				    intent.setType("image/*");
				    intent.setAction(Intent.ACTION_GET_CONTENT);
				    startActivityForResult(Intent.createChooser(intent, getString(R.string.select_picture)), REQUEST_CODE_CHOOSE_PICTURE);
				}
			});
		}
		Bitmap conv_bm = null;
		Bitmap resized = null;
		// Uses the library's photo for this user, or the default drawable when none is stored,
		// scaled to 200 by 200 and rounded before display.
		if (photoLibrary.getProfilePhoto(user.getBriratecUserId()) != null) {
			resized = Bitmap.createScaledBitmap(photoLibrary.getProfilePhoto(user.getBriratecUserId()), 200, 200, true);
		} else {
			resized = Bitmap.createScaledBitmap(BitmapFactory.decodeResource(this.getActivity().getResources(), R.drawable.friends_default_photo), 200, 200, true);
		}
		conv_bm = ImageUtil.getRoundedRectBitmap(resized, 200);
		
		this.avatar.setImageBitmap(conv_bm);		
		buildListView(view);
		
		return view;
	}

	/**
	 * Personal bests start selected. Each tab click marks its own view selected, clears the other
	 * two and swaps the adapter's list. The lifetime tab is made visible and clickable only when
	 * lifetimeTotals exists.
	 */
	private void buildListView(View view) {
		buildEntryLists();
		ListView listView = (ListView) view.findViewById(R.id.profileStats);

    	final UserStatsArrayAdapter userStatsArrayAdapter = new UserStatsArrayAdapter(personalBests);
    	
    	final View personalBestView = view.findViewById(R.id.personal_best);
    	final View averagesView = view.findViewById(R.id.daily_average);
    	final View lifetimeTotalsView = view.findViewById(R.id.lifetime_total);
    	
    	personalBestView.setSelected(true);
    	personalBestView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				personalBestView.setSelected(true);
				averagesView.setSelected(false);
				lifetimeTotalsView.setSelected(false);
				userStatsArrayAdapter.setArrayList(personalBests);
			}
		});
    	
    	averagesView.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				personalBestView.setSelected(false);
				averagesView.setSelected(true);
				lifetimeTotalsView.setSelected(false);
				userStatsArrayAdapter.setArrayList(dailyAverages);
			}
		});
    	
    	if (lifetimeTotals != null) {
    		lifetimeTotalsView.setVisibility(View.VISIBLE);
        	lifetimeTotalsView.setOnClickListener(new View.OnClickListener() {
				
				@Override
				public void onClick(View view) {
					personalBestView.setSelected(false);
					averagesView.setSelected(false);
					lifetimeTotalsView.setSelected(true);
					userStatsArrayAdapter.setArrayList(lifetimeTotals);
				}
			});
    	}
    	
    	listView.setAdapter(userStatsArrayAdapter);
	}

	private void buildEntryLists() {
		// A missing motion state passes null, which makeActivityDataList replaces with a new
		// ActivityData, so both tabs still get entries.
		personalBests = makeActivityDataList(user.getMotionState() != null ? user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_PERSONALBEST) : null);
		dailyAverages = makeActivityDataList(user.getMotionState() != null ? user.getMotionState().getActivityData(Motion.ActivityType.ACTIVITY_TYPE_DAILYAVERAGE) : null);

		
		// Lifetime totals come from the user extra named thirtyDayAverages, and missing keys read
		// as 0. Distance is converted to miles when units is not 0, then truncated to a whole
		// number, so 5.9 shows as 5.
		Extra lifeTimeTotalsExtra = user.getExtra("thirtyDayAverages");
		if (lifeTimeTotalsExtra != null) {
			lifetimeTotals = new ArrayList<UserStatsArrayAdapter.Entry>();
			lifetimeTotals.add(new Entry(R.string.steps, String.valueOf(lifeTimeTotalsExtra.getInt("steps", 0)), R.drawable.foot_icon));
			lifetimeTotals.add(new Entry(R.string.calories, String.valueOf(lifeTimeTotalsExtra.getInt("calories", 0)), R.drawable.calorie_icon));
			double distance = lifeTimeTotalsExtra.getDouble("distance", 0);
			if (user.getProfile().getUnits() == 0) {
				lifetimeTotals.add(new Entry(R.string.TILES_DISTANCE_METRIC_TITLE, String.valueOf((int)distance), R.drawable.distance_icon));
			} else {
				lifetimeTotals.add(new Entry(R.string.TILES_DISTANCE_IMPERIAL_TITLE, String.valueOf((int)WeightsAndMeasuresUtil.convertToImperialMiles(distance)), R.drawable.distance_icon));
			}
			lifetimeTotals.add(new Entry(R.string.minutes, String.valueOf(lifeTimeTotalsExtra.getInt("time", 0)), R.drawable.minutes_icon));
		} else {
			lifetimeTotals = null;
		}
	}
	
	private ArrayList<Entry> makeActivityDataList(ActivityData ad) {
		ArrayList<Entry> arrayList = new ArrayList<UserStatsArrayAdapter.Entry>();
		// Null data is replaced by a new ActivityData, so every entry below can still be built.
		if (ad == null){
			ad = new ActivityData();
		}
		// Build flavour check
        if ("actiiv".equals("acerRedesign")) {
        	arrayList.add(new Entry(R.string.daily_steps, String.valueOf(ad.getStepCount()),
        							R.drawable.ic_color_steps, NumberFormatterUtil.formatIntWithCommas((int)user.getGoalSteps()),
        							R.color.acer_steps_progress_text, R.color.steps_start));
        	// Calories and distance rows appear only on the current user's profile; the steps and
        	// minutes rows are added for every user.
        	if (isMe) {
        		
        		arrayList.add(new Entry(R.string.calories, 
        							NumberFormatterUtil.getOneDecimalPlaceString(ad.getCalories()),
        							R.drawable.ic_color_calories, NumberFormatterUtil.formatIntWithCommas((int)user.getGoalCalories()),
        							R.color.acer_calories_progress_text, R.color.acer_calories_goal_text));
                if (user.getProfile().getUnits() == 0) {
                	arrayList.add(new Entry(R.string.TILES_DISTANCE_METRIC_TITLE, 
                						NumberFormatterUtil.getOneDecimalPlaceString(ad.getDistance()),
                						R.drawable.ic_color_distance, NumberFormatterUtil.formatIntWithCommas(((int)user.getGoalDistance())),
                						R.color.acer_distance_progress_text, R.color.acer_distance_goal_text));
                } else {
                	arrayList.add(new Entry(R.string.TILES_DISTANCE_IMPERIAL_TITLE, 
                						NumberFormatterUtil.getOneDecimalPlaceString(WeightsAndMeasuresUtil.convertToImperialMiles(ad.getDistance())),
                						R.drawable.ic_color_distance, NumberFormatterUtil.formatIntWithCommas(((int)user.getConvertedGoalDistance())),
                						R.color.acer_distance_progress_text, R.color.acer_distance_goal_text));
                }
        	}

			// Goal minutes are split into hours and a remainder for the goal text; for example, 90
			// gives 1 hour and 30 minutes.
			int goalHours = (int)(user.getGoalMinutes() / 60.0);
			int goalMinutes = (int)(user.getGoalMinutes() % 60.0);
        	// Active seconds become whole minutes by integer division, so 125 seconds shows as 2.
        	arrayList.add(new Entry(R.string.minutes,
        							String.valueOf(((int)ad.getActivitySeconds()) / 60),
        							R.drawable.ic_color_activity,
        							String.format(getActivity().getResources().getString(R.string.sleep_goal_format), goalHours, goalMinutes),
        							R.color.acer_minutes_progress_text,
        							R.color.acer_minutes_goal_text));
        } else {
        	//from the phone, user can see steps, stairs, calories, distance, minutes
			arrayList.add(new Entry(R.string.steps, String.valueOf(ad.getStepCount()), R.drawable.foot_icon));
			// The stairs row is added only when PeripheralUtil reports that the user's Pebble id
			// can count stairs.
			if (PeripheralUtil.hasStairCountingAbilities(user.getPebbleId())){
				arrayList.add(new Entry(R.string.stairs, String.valueOf(ad.getStairCount()), R.drawable.stairs_icon));
			}
			if (isMe){
				arrayList.add(new Entry(R.string.calories, NumberFormatterUtil.getOneDecimalPlaceString(ad.getCalories()), R.drawable.calorie_icon));
				if (user.getProfile().getUnits() == 0){
					arrayList.add(new Entry(R.string.TILES_DISTANCE_METRIC_TITLE, NumberFormatterUtil.getOneDecimalPlaceString(ad.getDistance()), R.drawable.distance_icon));
				}else {
					arrayList.add(new Entry(R.string.TILES_DISTANCE_IMPERIAL_TITLE, NumberFormatterUtil.getOneDecimalPlaceString(WeightsAndMeasuresUtil.convertToImperialMiles(ad.getDistance())), R.drawable.distance_icon));
				}
			}
			arrayList.add(new Entry(R.string.minutes, String.valueOf(((int)ad.getActivitySeconds()) / 60), R.drawable.minutes_icon));
        }
		return arrayList;
	}

	/**
	 * Sends a remove-friend request for userId on behalf of the current user from the host
	 * BriratecMainActivity; the receiver below handles the reply.
	 */
	public void unfriendRequest(long userId){
		ExtendedResultReceiver receiver = new ExtendedResultReceiver(handler, getActivity()) {
			
			@Override
			public void onReceiveValidResult(int resultCode, Bundle resultData) {
				String responseBody = ServerConstants.getResponseStringFromBundle(resultData);
				// Only 200 counts as success. The listener is told and the fragment dismissed;
				// then, if an activity is still attached, the leaderboard and pending friend
				// requests reload and the back button is pressed. Any other code is only logged.
				switch (resultCode) {
				case 200:
					Log.i("INFO", "unfriend succeeded" + responseBody);
					if(listener != null){
						listener.onCompleteWithUnfriend();
					}
					UserProfileFragment.this.dismiss();
					if (UserProfileFragment.this.getActivity() != null) {
						SocialManager.getInstance(UserProfileFragment.this.getActivity()).loadLeaderboard();
						SocialManager.getInstance(UserProfileFragment.this.getActivity()).loadPendingFriendRequests();
						((BriratecMainActivity)UserProfileFragment.this.getActivity()).pressBackButton();
					}
					break;
				default:
					Log.e(FRAGMENT_TAG, "failure to unfriend, http code:" + resultCode);
					break;
				}
			}
		};
		// The host must be a BriratecMainActivity to provide the current user.
		APIAccessUtil.removeFriend(this.getActivity(), ((BriratecMainActivity)getActivity()).getCurrentUser(), userId, receiver);
	}
	
	@Override
	public void onPhotosUpdated() {
		Bitmap resized = null;
		Bitmap conv_bm = null;
		if (ProfilePhotoLibrary.getInstance().getProfilePhoto(user.getBriratecUserId()) != null) {
			resized = Bitmap.createScaledBitmap(ProfilePhotoLibrary.getInstance().getProfilePhoto(user.getBriratecUserId()), 200, 200, true);
			conv_bm = ImageUtil.getRoundedRectBitmap(resized, 200);
			this.avatar.setImageBitmap(conv_bm);
		}
	}

}
