/*
 * Shows whether the user's rewards account is linked and offers a button that switches the main
 * activity to the APP_LINK screen with a bundle built for the current user. On each resume it
 * registers with AppLinkUtil, draws the status AppLinkUtil already holds, then asks for the
 * current status. When the reply arrives, onLinkedAppsLoaded redraws the description and the
 * button label.
 */
package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.util.AppLinkUtil;

/**
 * Rewards screen of Vendor.WALGREENS. It shows whether the rewards account is linked, as the
 * server last said, and asks the server again each time it resumes. The button opens the link
 * screen, where the account is linked or unlinked.
 */
public class WalgreensFragment extends Fragment implements AppLinkUtil.AppLinkUtilListener {
    public static final String FRAGMENT_TAG = "fragment_WALGREENS";

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.walgreens_layout, container, false);
        view.findViewById(R.id.link_button).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                BriratecMainActivity activity = (BriratecMainActivity) getActivity();
                activity.switchToFragment(BriratecMainActivity.FragmentType.APP_LINK,
                        AppGalleryFragment.getBundleForWalgreens(activity.getCurrentUser()));
            }
        });
        return view;
    }

    @Override
    public void onResume() {
        super.onResume();
        // Registered before the status request, so the reply's callback reaches this fragment.
        AppLinkUtil.setListener(this);
        // Draws the last known status at once instead of leaving the text empty while the request
        // runs.
        onLinkedAppsLoaded();
        AppLinkUtil.findWalgreensStatus(getActivity());
    }

    @Override
    public void onLinkedAppsLoaded() {
        // The callback can come after the view is gone, and then it does nothing.
        if (getView() != null) {
            // When linked, the description is the already-linked text formatted with the rewards
            // title, and the button reads unlink; otherwise the link prompt and link are shown.
            boolean linked = AppLinkUtil.isLinkedToWalgreens();
            ((TextView) getView().findViewById(R.id.description)).setText(linked
                    ? String.format(getString(R.string.already_linked_one), getString(R.string.WALGREENS_TITLE))
                    : getString(R.string.WALGREENS_LINK));
            ((TextView) getView().findViewById(R.id.link_button)).setText(linked ? R.string.unlink : R.string.link);
        }
    }
}
