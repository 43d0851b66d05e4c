/*
 * Shows a tips web page in a WebView, choosing the page URL from the current user's device type.
 * onCreateView resolves the URL, installs a WebViewClient and starts loading; onActivityCreated
 * then creates the progress dialog and wires the refresh button. Because of this order, callbacks
 * that fire before the dialog exists find it null and skip it. The client loads every link itself,
 * wraps PDF links in an embedded viewer URL, and uses two flags so that a navigation starting
 * mid-load keeps the dialog up until the later page finishes. onDestroy stops and destroys the
 * WebView and dismisses the dialog.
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
import android.widget.ImageButton;
import android.widget.Toast;

import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.android.dialogs.BriratecProgressDialog;
import com.briratec.app.model.User;
import com.briratec.app.util.PeripheralUtil;

public class TipsFragment extends Fragment {
    /**
     * Fragment Tag.
     */
    public static final String FRAGMENT_TAG = "fragment_TIPS";

    private WebView tipsWebView;
    private BriratecProgressDialog dialog;
    /**
     * Set in onCreateView and reloaded by the refresh button, which always returns to the starting
     * page, not the page currently shown.
     */
    private String tipsURL;
    
    /**
     * True while no page load is in progress; a navigation that arrives while this is false counts
     * as a redirect.
     */
    private boolean loadingFinished = true;
    private boolean redirect = false;
    /**
     * Set the first time a PDF link is wrapped and never cleared here, so only the first PDF link
     * in this fragment's life goes through the viewer.
     */
    private boolean pdfWrapped = false;

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {

        super.onActivityCreated(savedInstanceState);
        dialog = new BriratecProgressDialog(getActivity());

        // Set button listener for refreshing the web page
        ImageButton refreshButton = (ImageButton) getActivity()
                .findViewById(R.id.refreshButton);
        refreshButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {

                tipsWebView.loadUrl(tipsURL);

            }
        });
    }

    @Override
    @SuppressLint("SetJavaScriptEnabled")
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.tips_view, container, false);

        // Set the URL for the device type
        final User user = ((BriratecMainActivity) getActivity()).getCurrentUser();
        String deviceId = user.getPebbleId();
        tipsURL = getTipsURLFromDeviceId(deviceId);

        // Set up web view
        tipsWebView = (WebView) view.findViewById(R.id.tipsWebview);
        tipsWebView.setWebViewClient(new WebViewClient() {
            
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view, String urlNewString) {
                
                // A new navigation before the previous load finished is marked as a redirect, so
                // the next onPageFinished keeps the dialog showing.
                if (!loadingFinished) {
                    redirect = true;
                }

                loadingFinished = false; 
                
                // contains(".pdf") matches anywhere in the URL, including a query string.
                if (urlNewString.contains(".pdf") && !pdfWrapped) {
                    
                    urlNewString = "https://docs.google.com/gview?embedded=true&url=" + urlNewString;
                    pdfWrapped = true;
                }
                // Loading the URL here and returning true keeps every link inside this WebView,
                // using the rewritten URL when it was wrapped.
                tipsWebView.loadUrl(urlNewString);
                return true;
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {

                loadingFinished = false;
                if (dialog != null) {

                    dialog.setTitle(R.string.status);
                    dialog.setMessage(R.string.getting_tips);
                    dialog.show();
                }
            }

            // When redirect is set, the dialog stays up and the flag is cleared, so the following
            // onPageFinished dismisses it. For example: a load starts, a redirect arrives
            // mid-load, the first finish only clears redirect, and the second finish dismisses the
            // dialog.
            @Override
            public void onPageFinished(WebView view, String url) {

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

                // getActivity() is null once the fragment is detached; the toast is skipped then,
                // because it needs a Context.
                if (TipsFragment.this.getActivity() != null) {
                    Toast.makeText(TipsFragment.this.getActivity(), description, Toast.LENGTH_SHORT).show();
                }
            }
        });

        tipsWebView.getSettings().setJavaScriptEnabled(true);
        tipsWebView.loadUrl(tipsURL);

        return view;
    }

    @Override
    public void onDestroy() {

        // Loading is stopped before destroy. This assumes onCreateView ran, because tipsWebView is
        // only assigned there.
        tipsWebView.stopLoading();
        tipsWebView.destroy();
        if (dialog != null) {
            dialog.dismiss();
        }
        // Cleared so that any late WebView callback sees null and skips the dialog.
        dialog = null;
        super.onDestroy();
    }
    
    /**
     * For the input peripheral name, this method should figure out what the corresponding
     * online tips are for that device and return the URL accordingly.
     * 
     * @param deviceId
     * @return the URL to the online tips page.
     */
    public String getTipsURLFromDeviceId(String deviceId) {
        
        // A null device, or one not listed in the switch, keeps the general tips_app URL.
        // getResources() requires the fragment to be attached.
        PeripheralUtil.Device device = PeripheralUtil.getDeviceFromPeripheralName(deviceId);
        int id = R.string.tips_app;
        if (device != null) {
            switch (device) {
                case TOUCH:
                    id = R.string.PAIRING_TOUCH_URL_FINISHED;
                    break;
                case PLAY:
                    id = R.string.tips_play;
                    break;
                case BAND:
                    id = R.string.PAIRING_BAND_URL_FINISHED;
                    break;
                default:
                    break;
            }
        }
        

        return this.getResources().getString(id);
    }
}
