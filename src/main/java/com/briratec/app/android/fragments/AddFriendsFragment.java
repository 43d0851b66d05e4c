/*
 * Lets the user search for other users and send friend requests from a list. The search key on the
 * keyboard or the search button calls runSearch, which hides the keyboard, shows the progress
 * dialog and sends the trimmed query through APIAccessUtil. A 200 reply is parsed into the
 * searchResults list that backs the adapter. The adapter calls addFriend, whose reply triggers a
 * fresh search. The fragment registers with the shared photo library in onCreate and unregisters
 * in onDestroy, and each photo update redraws the list.
 */
package com.briratec.app.android.fragments;

import android.app.Activity;
import android.content.Context;
import android.graphics.Typeface;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.ListFragment;
import android.util.Log;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.widget.EditText;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.adapters.AddFriendsArrayAdapter;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.api.APIAccessUtil;
import com.briratec.app.api.APIResponseParser;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.manager.ProfilePhotoLibrary;
import com.briratec.app.model.User;

import java.util.ArrayList;

import org.json.JSONException;

public class AddFriendsFragment extends ListFragment implements
    AddFriendsArrayAdapter.AddFriendsCallback, ProfilePhotoLibrary.ProfilePhotoLibraryListener {

  /**
   * Shared singleton, also handed to the response parser so results can be tied to photos.
   */
  private ProfilePhotoLibrary photoLibrary;

  /**
   * Backing list of arrayAdapter; it is filled in place, so it stays null until onActivityCreated
   * creates it.
   */
  private ArrayList<User> searchResults;
  private AddFriendsArrayAdapter arrayAdapter;
  private BriratecProgressDialog dialog;

  /**
   * Root view kept so runSearch can find the search box later; runSearch therefore needs
   * onCreateView to have run.
   */
  private View view;

  public static final String FRAGMENT_TAG = "fragment_ADD_FRIENDS";

  @Override
  public void onAttach(Activity activity) {
    super.onAttach(activity);
  }

  @Override
  public void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    photoLibrary = ProfilePhotoLibrary.getInstance();
    // Paired with removeListener in onDestroy; without that, the singleton would keep calling a
    // destroyed fragment.
    photoLibrary.addListener(this);
  }

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {

    // Inflate the layout for this fragment
    view = inflater.inflate(R.layout.add_friends_view, container, false);

    // A single dialog serves both search and add; its message is replaced before each show.
    dialog = new BriratecProgressDialog(getActivity());

    Typeface fontOpenSansBold = Typeface.createFromAsset(getActivity().getAssets(),
        "fonts/OpenSans-CondBold.ttf");
    // setup add friends screen
    EditText searchBox = (EditText) view.findViewById(R.id.searchBox);
    searchBox.setTypeface(fontOpenSansBold);
    searchBox.setOnEditorActionListener(new TextView.OnEditorActionListener() {
      @Override
      public boolean onEditorAction(TextView v, int actionId, KeyEvent event) {
        // Only the search action is consumed; returning false leaves other editor actions to
        // default handling.
        if (actionId == EditorInfo.IME_ACTION_SEARCH) {
          runSearch();
          return true;
        }
        return false;
      }
    });
    View searchButton = view.findViewById(R.id.searchButton);
    searchButton.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        runSearch();
      }
    });
    return view;
  }

  @Override
  public void onActivityCreated(Bundle savedInstanceState) {
    super.onActivityCreated(savedInstanceState);

    // The photo listener is added in onCreate, before these exist, so onPhotosUpdated has to check
    // the adapter for null.
    searchResults = new ArrayList<User>();
    arrayAdapter = new AddFriendsArrayAdapter(getActivity(), searchResults);
    arrayAdapter.setCallBack(this);
    setListAdapter(arrayAdapter);
  }

  @Override
  public void onDestroy() {
    photoLibrary.removeListener(this);
    super.onDestroy();
  }

  private void handleSearchResults(Bundle responseBundle) {
    // The receiver has already dismissed the dialog before calling here; this second dismiss runs
    // only while resumed.
    if (this.isResumed()) {
      dialog.dismiss();
    }
    try {
      String responseBody = ServerConstants.getResponseStringFromBundle(responseBundle);
      Log.e("booga", "responseBody:" + responseBody);

      // if valid data in response we will update the userList and we notify the adapter
      APIResponseParser.handleSearchFriendsResult(getActivity(), responseBody, searchResults,
          photoLibrary);
      // The parser gets searchResults itself rather than returning a copy, so the adapter has to
      // be told to redraw.
      arrayAdapter.notifyDataSetChanged();
    } catch (JSONException e) {
      // A malformed body is only reported, and the list keeps its previous rows.
      Crashlytics.getInstance().core.logException(e);
    }
  }

  public void runSearch() {

    EditText searchBox = (EditText) view.findViewById(R.id.searchBox);
    InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(
        Context.INPUT_METHOD_SERVICE);
    imm.hideSoftInputFromWindow(searchBox.getWindowToken(), 0);

    Log.i("SEARCH", "sending " + searchBox.getText().toString());
    dialog.setMessage(R.string.searching);
    dialog.show();
    // The query is trimmed, so " bob " is sent as "bob"; an empty box still sends a search.
    APIAccessUtil.searchForFriends(getActivity(),
        ((BriratecMainActivity)getActivity()).getCurrentUser(), searchBox.getText().toString().trim(),
        new ExtendedResultReceiver(new Handler(), getActivity()) {
          @Override
          public void onReceiveValidResult(int resultCode, Bundle resultData) {
            dialog.dismiss();
            // Only 200 is parsed; any other code is logged, and the list is left as it was.
            switch (resultCode) {
              case 200:
                handleSearchResults(resultData);
                break;
              default:
                Log.e(FRAGMENT_TAG, "run search resultCode: " + resultCode);
                break;
            }
          }
        });
  }

  @Override
  public void addFriend(long userID) {
    // getActivity supplies both the receiver context and the current user, so nothing is sent once
    // detached.
    if (getActivity() == null) {
      return;
    }
    dialog.setMessage(R.string.adding_friend);
    dialog.show();

    ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(new Handler(), getActivity()) {
      @Override
      public void onReceiveValidResult(int resultCode, Bundle resultData) {
        String str;
        dialog.dismiss();
        // While the fragment is attached, the search is rerun whatever the result code, so the
        // list reflects the server. It uses the search box's current text, which may differ from
        // the earlier query.
        if (getActivity() != null) {
          runSearch();
        }
        switch (resultCode) {
          // Success needs no extra work because the search above already refreshes the list.
          case 200:
            break;
          default:
            str = "failure to add friend, http code:" + resultCode;
            Log.e(FRAGMENT_TAG, str);
            break;
        }
      }
    };
    APIAccessUtil.addFriend(getActivity(), ((BriratecMainActivity)getActivity()).getCurrentUser(), userID, resultReceiver);
  }

  @Override
  public void onPhotosUpdated() {
    if (arrayAdapter != null) {
      arrayAdapter.notifyDataSetChanged();
    }
  }
}
