/*
 * Shows one linked-app screen whose icon, title, descriptions, link template and app tag come from
 * the fragment arguments. Each time the fragment resumes it sends a status GET through
 * BriratecRESTService, and the result receiver stores the access token, shows either the link or
 * the unlink button and fills in the description text. Linking needs that token, so it does
 * nothing until a status reply has supplied one. Unlinking sends a POST and, on HTTP 200, returns
 * to the previous screen. appTag and progressDialog are set in onActivityCreated, which runs
 * before onResume, so checkStatus can rely on both.
 */
package com.briratec.app.android.fragments;

import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import com.crashlytics.android.Crashlytics;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecInfoDialog;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.android.receivers.ExtendedResultReceiver;
import com.briratec.app.constants.ServerConstants;
import com.briratec.app.manager.LoggingManager;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.services.BriratecRESTService;
import com.briratec.app.util.AppLinkUtil;

import java.util.HashMap;

import org.json.JSONException;
import org.json.JSONObject;

public class AppLinkFragment extends Fragment implements UpdatableFragment {

	public final static String FRAGMENT_TAG = "fragment_APP_LINK";

	public static final String BUNDLE_TITLE = "bundle_title";
	public static final String BUNDLE_DESC_ONE = "bundle_desc_one";
	public static final String BUNDLE_DESC_TWO = "bundle_desc_two";
	public static final String BUNDLE_ICON = "bundle_icon";
	public static final String BUNDLE_LINK = "bundle_link";
	public static final String BUNDLE_APP_TAG = "bundle_app_tag";

	/**
	 * Created with the fragment and passed to every ExtendedResultReceiver built here, which
	 * receives the REST service replies.
	 */
	private final Handler handler = new Handler();
	private Bundle arguments;
	private String appTag;
	/**
	 * Stays null until a status reply contains the token key for this app tag, and link() is a
	 * no-op while it is null.
	 */
	private String accessToken;
	private BriratecProgressDialog progressDialog;
	/**
	 * String resource id of the app title; it is 0 when the arguments have no BUNDLE_TITLE.
	 */
	private int titleId;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		arguments = getArguments();
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		ViewGroup layout = (ViewGroup) inflater.inflate(R.layout.app_link_layout, container, false);
		((ImageView) layout.findViewById(R.id.icon)).setImageResource(arguments.getInt(BUNDLE_ICON));
		// The title id is kept because it is needed again for the activity title and for the
		// already-linked text.
		titleId = arguments.getInt(BUNDLE_TITLE, 0);
		((TextView) layout.findViewById(R.id.link_with)).setText(titleId);
		return layout;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
		// The tag is read only once, so a later setNewArguments call does not change which app
		// this fragment checks or unlinks.
		appTag = arguments.getString(BUNDLE_APP_TAG);
		progressDialog = new BriratecProgressDialog(getActivity());
		((BriratecMainActivity) getActivity()).setFragmentTitle(titleId);

		getView().findViewById(R.id.link_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				link();
			}
		});
		getView().findViewById(R.id.unlink_button).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				unlink();
			}
		});
	}

	@Override
	public void onResume() {
		super.onResume();
		checkStatus();
	}

	/**
	 * Merges the new values into the bundle already held, so later reads such as BUNDLE_LINK in
	 * link() see them. appTag and titleId, which are read once, keep their old values. A null
	 * bundle is ignored.
	 */
	@Override
	public void setNewArguments(Bundle bundle) {
		if (arguments != null && bundle != null)
			arguments.putAll(bundle);
		else if (bundle != null)
			arguments = bundle;
	}

	/**
	 * Picks the status endpoint for the app tag. An unknown tag is logged and the dialog is
	 * dismissed without sending a request.
	 */
	private void checkStatus() {
		progressDialog.setMessage(R.string.checking_connectivity);
		progressDialog.show();

		final String url;
		if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
			url = RootUrl.getInstance().getUrlFromMap("get_WG_status");
		else if (appTag.equals(AppLinkUtil.LinkedApp.MY_FITNESS_PAL.getTag()))
			url = RootUrl.getInstance().getUrlFromMap("get_MFP_status");
		else if (appTag.equals(AppLinkUtil.LinkedApp.RUN_KEEPER.getTag()))
			url = RootUrl.getInstance().getUrlFromMap("get_RK_status");
		else if (appTag.equals(AppLinkUtil.LinkedApp.EVERY_MOVE.getTag()))
			url = RootUrl.getInstance().getUrlFromMap("get_EM_status");
		else {
			IllegalStateException exception = new IllegalStateException("invalid appTag:" + appTag);
			Crashlytics.getInstance().core.logException(exception);
			Log.e(FRAGMENT_TAG, "problem in checkStatus()", exception);
			progressDialog.dismiss();
			return;
		}
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, getActivity()) {

			@Override
			public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
				progressDialog.dismiss();
				try {
					// Only HTTP 200 changes the screen. Any other code just closes the progress
					// dialog and leaves the buttons as they were.
					switch (resultCode) {
						case 200:
							final String responseBody = ServerConstants.getResponseStringFromBundle(responseBundle);

							JSONObject responseJSON = new JSONObject(responseBody);
							// The token is stored before the linked flag is read, so a reply that
							// has a token but no "linked" field still makes link() usable.
							if (responseJSON.has(ServerConstants.getAccessTokenKey(appTag)))
								accessToken = responseJSON.getString(ServerConstants.getAccessTokenKey(appTag));
							// Without a "linked" field, the button visibility and the descriptions
							// stay as the layout left them.
							if (responseJSON.has("linked")) {
								boolean linked = responseJSON.getBoolean("linked");
								if (linked)
									setUnlinkButtonVisible();
								else
									setLinkButtonVisible();
								setText(linked);
								// For the first LinkedApp tag tested, the linked state is also
								// stored in AppLinkUtil for use outside this screen.
								if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
									AppLinkUtil.setLinkedToWalgreens(linked);
							}
							break;
					}
				} catch (JSONException e) {
					Crashlytics.getInstance().core.logException(e);
					Log.e(FRAGMENT_TAG, "problem getting status", e);
				}
			}
		};
		Intent intent = BriratecRESTService.buildGetIntent(getActivity(), BriratecRESTService.class,
				((BriratecMainActivity) getActivity()).getCurrentUser(), url, resultReceiver);
		getActivity().startService(intent);
	}

	private void link() {
		if (accessToken != null) {
			HashMap<String, String> params = new HashMap<>();
			params.put("type", "linking " + appTag);
			LoggingManager.logEvent(LoggingManager.LOGEVENT.APP_GALLERY, params);

			String linkUrl = arguments.getString(BUNDLE_LINK);
			// For the first LinkedApp tag the token is appended to the link. The other links are
			// format patterns: for example, "a/%s/b" with token "t1" becomes "a/t1/b".
			if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
				linkUrl += accessToken;
			else
				linkUrl = String.format(linkUrl, accessToken);
			Bundle bundle = new Bundle();
			bundle.putString("bundle_uri", linkUrl);
			bundle.putString("bundle_title_string", getString(arguments.getInt(BUNDLE_TITLE)));
			if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
				bundle.putBoolean("show_menu", false);
			// That first tag opens the URL in an external activity through ACTION_VIEW, while the
			// others open it inside the app's WEB_VIEW fragment with the bundle built above.
			if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag())) {
				Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(linkUrl));
				startActivity(browserIntent);
			} else
				((BriratecMainActivity) getActivity()).switchToFragment(BriratecMainActivity.FragmentType.WEB_VIEW,
						bundle);
		}
	}

	/**
	 * Logs the event, then posts an empty body to the unlink endpoint for the tag. An unknown tag
	 * is logged and aborted in the same way as in checkStatus.
	 */
	private void unlink() {
		HashMap<String, String> params = new HashMap<>();
		params.put("type", "unlinking " + appTag);
		LoggingManager.logEvent(LoggingManager.LOGEVENT.APP_GALLERY, params);
		progressDialog.setMessage(R.string.unlinking);
		progressDialog.show();

		final String url;
		if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
			url = RootUrl.getInstance().getUrlFromMap("post_WG_unlink");
		else if (appTag.equals(AppLinkUtil.LinkedApp.MY_FITNESS_PAL.getTag()))
			url = RootUrl.getInstance().getUrlFromMap("post_MFP_unlink");
		else if (appTag.equals(AppLinkUtil.LinkedApp.RUN_KEEPER.getTag()))
			url = RootUrl.getInstance().getUrlFromMap("post_RK_unlink");
		else if (appTag.equals(AppLinkUtil.LinkedApp.EVERY_MOVE.getTag()))
			url = RootUrl.getInstance().getUrlFromMap("post_EM_unlink");
		else {
			IllegalStateException exception = new IllegalStateException("invalid appTag:" + appTag);
			Crashlytics.getInstance().core.logException(exception);
			Log.e(FRAGMENT_TAG, "problem in unlink()", exception);
			progressDialog.dismiss();
			return;
		}
		ExtendedResultReceiver resultReceiver = new ExtendedResultReceiver(handler, getActivity()) {

			@Override
			public void onReceiveValidResult(int resultCode, Bundle responseBundle) {
				progressDialog.dismiss();
				switch (resultCode) {
					case 200:
						// The reply can arrive after the view or activity is gone, so each use of
						// them below is null-checked.
						if (getView() != null)
							getView().findViewById(R.id.unlink_button).setVisibility(View.GONE);
						if (appTag.equals(AppLinkUtil.LinkedApp.WALGREENS.getTag()))
							AppLinkUtil.setLinkedToWalgreens(false);
						if (getActivity() != null)
							((BriratecMainActivity) getActivity()).pressBackButton();
						break;
					// Any code other than 200 counts as failure and shows an error dialog; the
					// buttons are left unchanged.
					default:
						if (getActivity() != null)
							BriratecInfoDialog.showErrorDialog(getActivity(), R.string.error,
									getString(R.string.unlink_failed), false);
						Log.e(FRAGMENT_TAG, "failure to unlink, http code:" + resultCode);
				}
			}
		};
		Intent intent = BriratecRESTService.buildPostIntent(getActivity(), BriratecRESTService.class,
				((BriratecMainActivity) getActivity()).getCurrentUser(), url, "", resultReceiver);
		getActivity().startService(intent);
	}

	/**
	 * When not linked, the argument descriptions are shown, and the second one is cleared if the
	 * arguments lack it so no old text stays behind. When linked, both lines are format strings
	 * that take the app title.
	 */
	private void setText(boolean linked) {
		if (getView() != null) {
			if (!linked) {
				((TextView) getView().findViewById(R.id.description_one)).setText(arguments.getInt(BUNDLE_DESC_ONE));
				if (arguments.containsKey(BUNDLE_DESC_TWO))
					((TextView) getView().findViewById(R.id.description_two)).setText(arguments.getInt(BUNDLE_DESC_TWO));
				else
					((TextView) getView().findViewById(R.id.description_two)).setText("");
			} else {
				((TextView) getView().findViewById(R.id.description_one)).setText(String.format(
						getString(R.string.already_linked_one), getString(titleId)));
				((TextView) getView().findViewById(R.id.description_two)).setText(String.format(
						getString(R.string.already_linked_two), getString(titleId)));
			}
		}
	}

	/**
	 * Together with setUnlinkButtonVisible, this keeps exactly one of the two buttons visible once
	 * a status reply has set the state.
	 */
	private void setLinkButtonVisible() {
		if (getView() != null) {
			getView().findViewById(R.id.link_button).setVisibility(View.VISIBLE);
			getView().findViewById(R.id.unlink_button).setVisibility(View.GONE);
		}
	}

	private void setUnlinkButtonVisible() {
		if (getView() != null) {
			getView().findViewById(R.id.link_button).setVisibility(View.GONE);
			getView().findViewById(R.id.unlink_button).setVisibility(View.VISIBLE);
		}
	}
}
