/*
 * Shows a web page inside the app, taking the address and screen title from the fragment
 * arguments. onCreateView builds the WebView and its client, and onActivityCreated creates the
 * progress dialog, sets the activity title and starts the load. The client shows the dialog while
 * a page loads and shows load errors as a toast. onDestroy stops and frees the WebView and drops
 * the dialog, so the client's callbacks after that do nothing visible.
 */
package com.briratec.app.android.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecProgressDialog;

/**
 * In-app web page: loads "bundle_uri" and shows "bundle_title_string" as the screen title. Links
 * followed on the page stay in this view.
 */
public class BriratecWebViewFragment extends Fragment {
    public static final String FRAGMENT_TAG = "fragment_WEB_VIEW";

    /**
     * Created in onCreateView and freed in onDestroy; no other method may use it after onDestroy.
     */
    private WebView webView;
    /**
     * Null until onActivityCreated and again after onDestroy, which is why every client callback
     * checks it first.
     */
    private BriratecProgressDialog dialog;

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.tips_view, container, false);
        webView = (WebView) view.findViewById(R.id.tipsWebview);
        webView.setWebViewClient(new WebViewClient() {
            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                // A page can start loading before onActivityCreated has made the dialog, and
                // redirects can call this again after onDestroy.
                if (dialog != null) {
                    dialog.setMessage(R.string.loading);
                    dialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {
                if (dialog != null) {
                    dialog.dismiss();
                }
            }

            @Override
            public void onReceivedError(WebView view, int errorCode, String description, String failingUrl) {
                // The error can come after the fragment has left its activity, and a toast needs a
                // context.
                if (getActivity() != null) {
                    Toast.makeText(getActivity(), description, Toast.LENGTH_SHORT).show();
                }
            }
        });
        // Set before onActivityCreated calls loadUrl, so the first page already runs with
        // JavaScript on.
        webView.getSettings().setJavaScriptEnabled(true);
        return view;
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);
        // Made here and not in onCreateView because it needs the activity. It also has to exist
        // before loadUrl on the next lines, so the first onPageStarted can show it.
        dialog = new BriratecProgressDialog(getActivity());
        ((BriratecMainActivity) getActivity()).setFragmentTitle(getArguments().getString("bundle_title_string"));
        webView.loadUrl(getArguments().getString("bundle_uri"));
    }

    @Override
    public void onDestroy() {
        // Loading is stopped before destroy so no more client callbacks arrive for a half-loaded
        // page.
        webView.stopLoading();
        webView.destroy();
        if (dialog != null) {
            dialog.dismiss();
        }
        // Cleared so that any late onPageStarted or onPageFinished skips the dialog.
        dialog = null;
        super.onDestroy();
    }
}
