/*
 * Plays a tutorial page in a WebView: onCreateView inflates the shared tips layout and keeps its
 * WebView. onActivityCreated then creates the progress dialog, installs a WebViewClient, and loads
 * one URL taken from resources, with JavaScript on and caching off. The client shows the dialog
 * when a page starts, dismisses it when the page finishes, and toasts any load error. Links are
 * not intercepted, so the WebView follows them through the default client behaviour. onDestroy
 * stops and destroys the WebView and dismisses the dialog.
 */
package com.briratec.app.android.fragments;

import android.annotation.SuppressLint;
import android.graphics.Bitmap;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.briratec.app.android.R;
import com.briratec.app.android.dialogs.BriratecProgressDialog;

public class TutorialVideoFragment extends Fragment {
    /**
     * Fragment Tag.
     */
    public static final String FRAGMENT_TAG = "fragment_TUTORIAL_VDIEO";

    private WebView tutorialWebView;
    private String videoUrl;
    private BriratecProgressDialog dialog;
    
    /**
     * Tracks whether a page load is in progress; together with redirect it decides whether
     * onPageFinished dismisses the dialog.
     */
    private boolean loadingFinished = true;
    private boolean redirect = false;
    
  

    @Override
    @SuppressLint("SetJavaScriptEnabled")
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		Log.d(FRAGMENT_TAG, "onCreateView");
		
		//inflate
		View view = inflater.inflate(R.layout.tips_view, container, false);
		
		//set webview
		tutorialWebView = (WebView) view.findViewById(R.id.tipsWebview);
		
		return view;
		
	}
    
    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
    	
        super.onActivityCreated(savedInstanceState);

        // Created before the client is installed and before loading starts, so the first
        // onPageStarted finds the dialog.
        dialog = new BriratecProgressDialog(getActivity());

        videoUrl = getResources().getString(R.string.tutorial_touch_url);

        tutorialWebView.setWebViewClient(new WebViewClient() {

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                loadingFinished = false;
                if (dialog != null) {

                    dialog.setTitle(R.string.status);
                    dialog.setMessage(R.string.loading_tutorial_webview);
                    dialog.show();
                }
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                // While redirect is false, every finished page marks loading done and dismisses
                // the dialog.
                if (!redirect) {

                    loadingFinished = true; 
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                }

                if (loadingFinished && !redirect) { 
                    if (dialog != null) {
                        dialog.dismiss();
                    }
                } else {
                    redirect = false;
                }
            }

            @Override
            public void onReceivedError(
                    WebView view,
                    int errorCode,
                    String description,
                    String failingUrl) {

                if (TutorialVideoFragment.this.getActivity() != null) {
                    Toast.makeText(TutorialVideoFragment.this.getActivity(), description, Toast.LENGTH_SHORT).show();
                }
            }
        });

        tutorialWebView.getSettings().setJavaScriptEnabled(true);
        // LOAD_NO_CACHE fetches the page from the network on each load and ignores any cached
        // copy.
        tutorialWebView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
        tutorialWebView.loadUrl(videoUrl);
    }
    
    @Override
    public void onDestroy() {
        tutorialWebView.stopLoading();
        tutorialWebView.destroy();
        if (dialog != null) {
            dialog.dismiss();
        }
        // Cleared so that late WebView callbacks see null and skip the dialog.
        dialog = null;
        super.onDestroy();
    }
}
