/*
 * Shows a scrolling list of four third-party app entries, each inflated from the same entry
 * layout. A tap opens the APP_LINK screen with a Bundle describing that app. Every bundle uses the
 * same keys: an icon, a title and description string ids, an authorization link, and the app's
 * LinkedApp tag. Visibility is set in onLinkedAppsLoaded, which runs once during view creation and
 * again whenever AppLinkUtil calls back. The first three entries follow LinkedApp.isAvailable, and
 * the fourth follows the configured vendor.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.model.User;
import com.briratec.app.rootUrl.RootUrl;
import com.briratec.app.util.AppLinkUtil;
import com.briratec.app.util.EnabledFeaturesUtil;

public class AppGalleryFragment extends Fragment implements AppLinkUtil.AppLinkUtilListener {

  public static final String FRAGMENT_TAG = "fragment_APP_GALLERY";
  /**
   * Entry views are kept so onLinkedAppsLoaded can toggle them after creation; they are null
   * before onCreateView.
   */
  private View mfpView;
  private View rkView;
  private View emView;
  private View wgView;

  @Override
  public View onCreateView(LayoutInflater inflater, ViewGroup container,
      Bundle savedInstanceState) {
    ViewGroup view = (ViewGroup)inflater.inflate(R.layout.app_gallery_layout, container, false);

    LinearLayout linearLayout = (LinearLayout)view.findViewById(R.id.container);

    // Each bundle is built once per view creation and captured by its entry's click listener.
    mfpView = makeEntry(view, R.drawable.app_icon_mfp, R.string.MYFITNESSPAL_TITLE,
        R.string.my_fitness_pal_description, getBundleForMyFitnessProfile());
    rkView = makeEntry(view, R.drawable.app_icon_rk, R.string.RUNKEEPER_TITLE,
        R.string.run_keeper_description, getBundleForRunKeeper());
    emView = makeEntry(view, R.drawable.app_icon_em, R.string.EVERYMOVE_TITLE,
        R.string.every_move_description, getBundleForEveryMove());
    // Requires a host of type BriratecMainActivity whose current user is non-null, because the
    // builder reads the user id.
    wgView = makeEntry(view, R.drawable.app_icon_walgreens, R.string.WALGREENS_TITLE,
        R.string.walgreens_description, getBundleForWalgreens(
        ((BriratecMainActivity)getActivity()).getCurrentUser()));

    linearLayout.addView(mfpView);
    linearLayout.addView(rkView);
    linearLayout.addView(emView);
    linearLayout.addView(wgView);

    // The listener is set before the direct call, so later load notifications also update
    // visibility; the direct call applies whatever state is known now.
    AppLinkUtil.setListener(this);
    onLinkedAppsLoaded();


    return view;
  }

  private LinearLayout makeEntry(ViewGroup container, int iconID, int titleID,
      int descriptionID, final Bundle bundle) {
    // Passing the container with attachToRoot false gives the entry its layout params without
    // adding it; the caller adds it to linearLayout.
    LinearLayout entry = (LinearLayout)
        getActivity().getLayoutInflater().inflate(R.layout.app_gallery_entry, container, false);

    ((ImageView)entry.findViewById(R.id.icon)).setImageResource(iconID);
    ((TextView)entry.findViewById(R.id.header)).setText(titleID);
    ((TextView)entry.findViewById(R.id.description)).setText(descriptionID);
    // The bundle is final so the listener can capture it; every tap reuses the same instance.
    entry.setOnClickListener(new View.OnClickListener() {
      @Override
      public void onClick(View v) {
        ((BriratecMainActivity)getActivity()).switchToFragment(
            BriratecMainActivity.FragmentType.APP_LINK, bundle);
      }
    });
    return entry;
  }

  private Bundle getBundleForMyFitnessProfile() {
    Bundle bundle = new Bundle();
    bundle.putInt("bundle_icon", R.drawable.app_icon_mfp);
    bundle.putInt("bundle_title", R.string.MYFITNESSPAL_TITLE);
    bundle.putInt("bundle_desc_one", R.string.mfp_desc_one);
    bundle.putInt("bundle_desc_two", R.string.mfp_desc_two);
    // The redirect is a RootUrl map entry followed by a fixed path, appended as is after
    // redirect_uri=; the state=%s slot is stored unformatted.
    String redirect_uri = RootUrl.getInstance().getUrlFromMap("third_party_redirect") +  "/social/myFitnessPal";
    String link =
        "https://www.myfitnesspal.com/oauth2/authorize?client_id=YOUR_MFP_CLIENT_ID&scope=diary&state=%s&display=mobile&redirect_uri=" + redirect_uri + "&access_type=offline&response_type=code";
    bundle.putString("bundle_link", link);
    bundle.putString("bundle_app_tag", AppLinkUtil.LinkedApp.MY_FITNESS_PAL.getTag());
    return bundle;
  }

  private Bundle getBundleForRunKeeper() {
    Bundle bundle = new Bundle();
    bundle.putInt("bundle_icon", R.drawable.app_icon_rk);
    bundle.putInt("bundle_title", R.string.RUNKEEPER_TITLE);
    bundle.putInt("bundle_desc_one", R.string.rk_desc_one);
    bundle.putInt("bundle_desc_two", R.string.rk_desc_two);
    String redirect_uri = RootUrl.getInstance().getUrlFromMap("third_party_redirect") +  "/social/rk";
    String link =
        "https://runkeeper.com/apps/authorize?client_id=YOUR_RUNKEEPER_CLIENT_ID&state=%s&response_type=code&redirect_uri=" + redirect_uri;
    bundle.putString("bundle_link", link);
    bundle.putString("bundle_app_tag", AppLinkUtil.LinkedApp.RUN_KEEPER.getTag());
    return bundle;
  }

  private Bundle getBundleForEveryMove() {
    Bundle bundle = new Bundle();
    bundle.putInt("bundle_icon", R.drawable.app_icon_em);
    bundle.putInt("bundle_title", R.string.EVERYMOVE_TITLE);
    bundle.putInt("bundle_desc_one", R.string.em_desc_one);
    bundle.putInt("bundle_desc_two", R.string.em_desc_two);
    String link;
    if ("release".equals("debug")) {
      link = "https://everymove.org/appauth/briratec-dev/externalauth?";
    } else {
      link = "https://everymove.org/appauth/briratec/externalauth?";
    }
    // The base links end in "?", so this gives "...externalauth?token=%s" with the slot still
    // unformatted.
    link += "token=%s";
    bundle.putString("bundle_link", link);
    bundle.putString("bundle_app_tag", AppLinkUtil.LinkedApp.EVERY_MOVE.getTag());
    return bundle;
  }

  /**
   * Unlike the other builders this one is public static, sets no bundle_desc_two, and uses the
   * user's Briratec id as state. currentUser must be non-null.
   */
  public static Bundle getBundleForWalgreens(User currentUser) {
    Bundle bundle = new Bundle();
    bundle.putInt("bundle_icon", R.drawable.app_icon_walgreens);
    bundle.putInt("bundle_title", R.string.WALGREENS_TITLE);
    bundle.putInt("bundle_desc_one", R.string.WALGREENS_LINK);
    String clientId = "YOUR_WALGREENS_CLIENT_ID";
    String responseType = "code";
    String redirectUri = RootUrl.getInstance().getUrlFromMap("WG_redirect");
    String scope = "steps";
    // The numeric user id becomes decimal text, so id 42 gives state=42 in the link.
    String state = String.valueOf(currentUser.getBriratecUserId());
    String channel = "5";
    String transactionId = "";

    // Query parameters are joined in a fixed order, and clientId and channel are constants, so
    // only redirectUri and state vary between users.
    String link = "https://www.walgreens.com/oauth/authorize.jsp?response_type="
        + responseType
        + "&client_id=" + clientId
        + "&redirect_uri="
        + redirectUri
        + "&scope=" + scope
        + "&state=" + state
        + "&channel=" + channel
        + "&transaction_id=" + transactionId;
    bundle.putString("bundle_link", link);
    bundle.putString("bundle_app_tag", AppLinkUtil.LinkedApp.WALGREENS.getTag());
    return bundle;
  }

  @Override
  public void onLinkedAppsLoaded() {
    // Each of the three entries is hidden with GONE rather than INVISIBLE, so a hidden entry takes
    // no space in the list.
    mfpView.setVisibility(
        AppLinkUtil.LinkedApp.MY_FITNESS_PAL.isAvailable() ? View.VISIBLE : View.GONE);
    rkView.setVisibility(
        AppLinkUtil.LinkedApp.RUN_KEEPER.isAvailable() ? View.VISIBLE : View.GONE);
    emView.setVisibility(
        AppLinkUtil.LinkedApp.EVERY_MOVE.isAvailable() ? View.VISIBLE : View.GONE);
    // This entry ignores its LinkedApp availability and is shown only when the vendor is
    // WALGREENS.
    wgView.setVisibility(
        EnabledFeaturesUtil.getVendor() == EnabledFeaturesUtil.Vendor.WALGREENS ? View.VISIBLE : View.GONE);
  }
}
