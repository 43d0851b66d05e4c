package com.briratec.app.android.fragments;

import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.briratec.app.android.BuildConfig;
import com.briratec.app.android.R;

/**
 * The terms line under the sign-up form; its link opens in the browser. Flavors may hide it.
 */
public class DisclaimerFragment extends Fragment {

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        TextView disclaimer = (TextView) inflater.inflate(R.layout.disclaimer, container, false);
        disclaimer.setMovementMethod(LinkMovementMethod.getInstance());
        disclaimer.setVisibility(BuildConfig.HIDE_DISCLAIMER ? View.GONE : View.VISIBLE);
        return disclaimer;
    }
}
