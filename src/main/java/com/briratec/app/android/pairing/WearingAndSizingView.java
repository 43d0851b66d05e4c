/*
 * Shows a screen of three video links, for wearing, sizing and a tutorial, each of which opens its
 * URL in a viewing app when tapped. Subclasses can override the URL getters, and a link whose URL
 * is empty is hidden.
 */
package com.briratec.app.android.pairing;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.view.View;

import com.briratec.app.android.R;

public abstract class WearingAndSizingView extends PairingView {
    public WearingAndSizingView(final Context context, final OnPairingAction listener, final int deviceRes) {
        super(context, listener, deviceRes);
    }

    @Override
    public void onViewCreation(final Integer... deviceRes) {
        super.onViewCreation();
        addView(R.layout.wearing_and_sizing_layout);
    }

    @Override
    public void setClickables() {
        super.setClickables();
        // Wearing and sizing URLs come from string resources by default, while the tutorial URL is
        // empty, so the tutorial link is hidden unless a subclass supplies one.
        setUpView(R.id.wearing_video, getWearingUrl());
        setUpView(R.id.sizing_video, getSizingUrl());
        setUpView(R.id.tutorial_video, getTutorialUrl());
    }

    private void setUpView(final int videoViewResId, final String url) {
        final View videoView = findViewById(videoViewResId);
        // url must not be null; an empty one hides the view instead of giving it a click action.
        if (url.length() != 0) {
            videoView.setOnClickListener(new OnClickListener() {
                @Override
                public void onClick(View v) {
                    // ACTION_VIEW with the parsed URL lets the system pick an app to open it,
                    // started from the view's context.
                    Intent browserIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    getContext().startActivity(browserIntent);
                }
            });
        } else {
            videoView.setVisibility(View.GONE);
        }
    }

    protected String getWearingUrl() {
        return getResources().getString(R.string.wear_band_url);
    }

    protected String getSizingUrl() {
        return getResources().getString(R.string.size_band_url);
    }

    protected String getTutorialUrl() {
        return "";
    }

    protected int getTutorialBackground() {
        return R.drawable.touch_video;
    }
}
