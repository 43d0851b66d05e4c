/*
 * Dialog that shows a web page in an embedded WebView, with a progress indicator tied to page
 * loading. setWebView makes the frame visible, starts loading the URL and installs a WebViewClient
 * whose callbacks call showProgress and hideProgress. The static show helpers create the dialog,
 * load the URL and show it in one call.
 */
package com.briratec.app.android.dialogs;

import android.content.Context;
import android.graphics.Bitmap;
import android.view.View;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.briratec.app.android.R;

public class BriratecWebDialog extends BriratecAbstractDialog {

    public BriratecWebDialog (
            Context context
    ) {

        super(context, R.layout.briratec_web_dialog_layout);
        this.setPositiveButton( getDefaultButtonListener(this) );

    }

    public void setWebView (
            String url
    ) {

        WebView mWebView = (WebView) this.findViewById(R.id.web_view);
        (this.findViewById(R.id.web_view_frame)).setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
        // The client is installed right after loadUrl, so the first page's callbacks depend on it
        // being in place before the load begins.
        mWebView.setWebViewClient( new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading (
                    WebView view,
                    String url
            ) {
                // Each link loads in this same WebView, and returning true stops the system from
                // handing the URL to another app.
                view.loadUrl(url);
                return true;
            }

            // Every page start, including redirects and followed links, shows the progress
            // indicator again until the next page finishes.
            @Override public void onPageStarted (
                    WebView view,
                    String url,
                    Bitmap favicon
            ) {
                showProgress();
            }

            @Override public void onPageFinished (
                    WebView view,
                    String url
            ) {
                hideProgress();
            }
        } );

    }

    public void setWebView (
            String url,
            String description
    ) {

        WebView mWebView = (WebView) this.findViewById(R.id.web_view);
        (this.findViewById(R.id.web_view_frame)).setVisibility(View.VISIBLE);
        mWebView.loadUrl(url);
        // The description is set as the WebView's content description, for accessibility services;
        // otherwise this overload matches the single-argument one.
        mWebView.setContentDescription(description);
        mWebView.setWebViewClient( new WebViewClient() {
            @Override public boolean shouldOverrideUrlLoading (
                    WebView view,
                    String url
            ) {
                view.loadUrl(url);
                return true;
            }

            @Override public void onPageStarted (
                    WebView view,
                    String url,
                    Bitmap favicon
            ) {
                showProgress();
            }

            @Override public void onPageFinished (
                    WebView view,
                    String url
            ) {
                hideProgress();
            }
        } );

    }

    public void showProgress(
    ) {

        (this.findViewById(R.id.progress)).setVisibility(View.VISIBLE);

    }

    public void hideProgress(
    ) {

        (this.findViewById(R.id.progress)).setVisibility(View.GONE);

    }

    public static void show (
            Context context,
            String url
    ) {

        // The dialog is built, its URL loaded and then shown; the positive button has the default
        // listener from the constructor.
        BriratecWebDialog mInfoDialog = new BriratecWebDialog(context);
        mInfoDialog.setWebView(url);
        mInfoDialog.show();

    }

    public static void show (
            Context context,
            String url,
            String description
    ) {

        BriratecWebDialog mInfoDialog = new BriratecWebDialog(context);
        mInfoDialog.setWebView(url, description);
        mInfoDialog.show();

    }

}
