/*
 * Keeps an in-memory cache of profile bitmaps keyed by user id and tells registered listeners when
 * photos arrive. loadFriendPhotos first fetches stored UserPhoto images from Parse, then loads
 * Facebook pictures for users still missing one; the shared count field tracks outstanding
 * downloads so listeners are notified when a batch reaches zero. loadPhotoFromUrl fetches single
 * images through the REST service and notifies after each one. All callbacks write into the same
 * photoMap.
 */
package com.briratec.app.manager;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.ResultReceiver;
import android.support.v4.util.LongSparseArray;
import android.util.Log;
import android.util.SparseArray;
import android.view.View;

import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.SimpleImageLoadingListener;
import com.parse.FindCallback;
import com.parse.GetDataCallback;
import com.parse.ParseException;
import com.parse.ParseFile;
import com.parse.ParseObject;
import com.parse.ParseQuery;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.model.User;
import com.briratec.app.services.BriratecRESTService;

import java.net.HttpURLConnection;
import java.util.ArrayList;
import java.util.List;

public class ProfilePhotoLibrary {

    private static ProfilePhotoLibrary _instance;

    private final String TAG = "ProfilePhotoLibrary";
    /**
     * Keys are user ids cast to int, which keeps only the low 32 bits, so ids that differ only
     * above that range share a slot.
     */
    private final SparseArray<Bitmap> photoMap = new SparseArray<>();
    private final ArrayList<ProfilePhotoLibraryListener> listeners = new ArrayList<>();
    /**
     * Number of image downloads still pending in the current batch; the Parse and Facebook passes
     * both use it.
     */
    private int count;

    public interface ProfilePhotoLibraryListener {
        public void onPhotosUpdated();
    }

    private ProfilePhotoLibrary() {

    }

    public static ProfilePhotoLibrary getInstance() {
        if (_instance == null) {

            _instance = new ProfilePhotoLibrary();
        }

        return _instance;
    }

    public void addListener(ProfilePhotoLibraryListener listener) {
        listeners.add(listener);
    }

    public void removeListener(ProfilePhotoLibraryListener listener) {
        listeners.remove(listener);
    }

    public void setProfilePhoto(long userId, Bitmap bm) {
        // Replaces any bitmap already stored for this id.
        photoMap.put((int) userId, bm);
    }

    public Bitmap getProfilePhoto(long userId) {
        return photoMap.get((int) userId);
    }

    private void incrementCount() {
        count++;
    }

    /**
     * Returns true only when this decrement brings the counter to exactly zero, marking the end of
     * a batch.
     */
    private boolean decrementCount() {
        count--;
        return count == 0 ? true : false;
    }

    /**
     * Skips users who already have a cached photo, which is how the Facebook pass avoids replacing
     * pictures that Parse loaded. If every user is skipped, count stays 0 and no notification is
     * sent.
     */
    private void loadFacebookPhotos(ArrayList<User> list) {
        for (final User user : list) {
            if (photoMap.get((int)user.getBriratecUserId()) != null) continue;
            // The id must be non-null, non-empty and not the literal text "null" (in any case)
            // before a request is made.
            if (user.getFacebookId() != null && !user.getFacebookId().equalsIgnoreCase("") && !user.getFacebookId().equalsIgnoreCase("null")) {
                incrementCount();
                ImageLoader imgl = ImageLoader.getInstance();
                // Asks the Graph picture endpoint for a 200×200 image of the user's Facebook id.
                imgl.loadImage("https://graph.facebook.com/" + user.getFacebookId() + "/picture?width=200&height=200", new SimpleImageLoadingListener() {
                    @Override
                    public void onLoadingComplete(String imageUri, View view, Bitmap loadedImage) {
                        // The last completed download of the batch triggers a single notification.
                        photoMap.put((int) user.getBriratecUserId(), loadedImage);
                        if (decrementCount()) {
                            notifyListeners();
                        }
                    }
                });
            }
        }
    }

    private void notifyListeners() {
        for (ProfilePhotoLibraryListener listener : listeners) {
            listener.onPhotosUpdated();
        }
    }

    public void loadFriendPhotos(final ArrayList<User> list) {
        ArrayList<Long> ids = new ArrayList<>();
        final SparseArray<User> userMap = new SparseArray<>();
        for (User user : list) {
            // Each user is also added to ids as a long, which is what the Parse query filters on.
            userMap.put((int) user.getBriratecUserId(), user);
            ids.add(user.getBriratecUserId());
        }

        ParseQuery<ParseObject> query = ParseQuery.getQuery("UserPhoto");
        // Finds only the UserPhoto objects whose userId is in the list; users without one get
        // nothing in this step.
        query.whereContainedIn("userId", ids);
        query.findInBackground(new FindCallback<ParseObject>() {
            @Override
            public void done(List<ParseObject> photos, ParseException e) {
                if (e == null) {
                    // Each found photo adds one pending download. Example: three users, two with
                    // stored photos, gives count 2; after both finish, listeners are notified and
                    // the Facebook pass runs, loading only the third user's picture.
                    count = photos.size();
                    // no stored photos to wait for, so go straight to the Facebook pictures
                    if (photos.isEmpty()) {
                        loadFacebookPhotos(list);
                    }
                    for (final ParseObject userPhoto: photos) {
                        ParseFile imageFile = userPhoto.getParseFile("imageFile");
                        imageFile.getDataInBackground(new GetDataCallback() {
                            @Override
                            public void done(byte[] bytes, ParseException e) {
                                if (e == null) {
                                    Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                                    // Stored under the userId held in the Parse object, not the id
                                    // from the input list.
                                    photoMap.put(userPhoto.getInt("userId"), bmp);
                                } else {
                                    Log.e(TAG, e.getMessage(), e);
                                }

                                // The count drops on failure too, so a single bad download does
                                // not hold up the notification and the Facebook pass.
                                if (decrementCount()) {
                                    notifyListeners();
                                    loadFacebookPhotos(list);
                                }
                            }
                        });
                    }
                } else {
                    // When the query fails, neither stored nor Facebook photos are loaded.
                    Log.e(TAG, e.getMessage());
                }
            }
        });
    }

    public void loadPhotosFromUrls(Context context, LongSparseArray<String> userIdToUrlMap) {
        Log.e(TAG, "loading photos for " + userIdToUrlMap.size() + " friends");
        // Each entry starts its own independent request, so listeners are notified once per
        // successful photo, not once per call.
        for (int i=0; i<userIdToUrlMap.size(); i++) {
            final long userId = userIdToUrlMap.keyAt(i);
            final String url = userIdToUrlMap.get(userId);

            loadPhotoFromUrl(context, userId, url);
        }
    }

    public void loadPhotoFromUrl(Context context, final long userId, final String url) {
        // The Handler binds to the calling thread's Looper, which is where onReceiveResult then
        // runs.
        final ResultReceiver resultReceiver = new ResultReceiver(new Handler()) {
            @Override
            public void onReceiveResult(int resultCode, Bundle resultData) {
                switch(resultCode) {
                    case HttpURLConnection.HTTP_OK:
                        // Only HTTP 200 caches the bitmap and notifies listeners; any other code
                        // just logs, and the cache keeps whatever it held before.
                        byte[] bytes = BriratecRESTService.getResponseByteArrayFromBundle(resultData);
                        Bitmap bmp = BitmapFactory.decodeByteArray(bytes, 0, bytes.length);
                        setProfilePhoto(userId, bmp);
                        notifyListeners();
                        break;
                    default:
                        Log.e(TAG, "Could not load profile picture for user with ID " + userId);
                }
            }
        };

        // The download itself runs in APIAccessUtil, which hands the status code and bytes back
        // through resultReceiver.
        APIAccessUtil.loadPhotoFromUrl(context, url, resultReceiver);
    }
}
