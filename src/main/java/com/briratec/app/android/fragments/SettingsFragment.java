/*
 * Provides shared scaffolding for settings screens: subclasses build entries with the protected
 * helpers and append them to the container LinearLayout, each followed by a divider line. After
 * the activity is created, a posted task runs after the first layout pass and restacks any entry
 * whose header overlaps its right-hand view. Every stop sends a message to the host activity's
 * background service. The version entry lets sandbox accounts switch on a debug mode by tapping
 * repeatedly. The host activity must be a BriratecMainActivity.
 */
package com.briratec.app.android.fragments;

import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.Fragment;
import android.util.Log;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.briratec.app.android.AppRater;
import com.briratec.app.android.R;
import com.briratec.app.android.BriratecMainActivity;
import com.briratec.app.util.EmailValidator;

public abstract class SettingsFragment extends Fragment {
    /**
     * A counter of the clicks observed on the version entry; enough of them enable debug mode.
     */
    private int debugClickCount = 0;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        return inflater.inflate(R.layout.settings_layout, container, false);
    }

    @Override
    public void onActivityCreated(Bundle savedInstanceState) {
        super.onActivityCreated(savedInstanceState);

        // Posting defers adjustLayouts until after the pending layout pass, when child sizes and
        // positions are known; run directly here, it would see zero widths.
        new Handler().post(new Runnable() {
            public void run() {
                adjustLayouts();
            }
        });
    }

    @Override
    public LinearLayout getView() {
        // Returns the inner LinearLayout with id container rather than the inflated root, so every
        // helper calling getView works on that container; it is null before the view exists or
        // after it is destroyed.
        return super.getView() == null ? null : (LinearLayout) super.getView().findViewById(
                R.id.container);
    }

    protected void addView(View view) {
        // Does nothing when there is no view; otherwise appends the entry and then a divider, so
        // the last entry is followed by a line too.
        if (getView() != null) {
            getView().addView(view);
            getView().addView(makeLine());
        }
    }

    private View makeLine() {
        int color = 0;
        int marginLeft = 0;
        View line = new View(getActivity());
        // The line is 2 pixels high; LayoutParams sizes and the margins set below are raw pixels,
        // not dp.
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 2);

        switch ("actiiv") {

        case "acerRedesign":
            marginLeft = 0;
            color = R.color.device_divider;
            break;
        default:
            marginLeft = 20;
            color = R.color.gallery_gray;
        }

        layoutParams.setMargins(marginLeft, 0, 0, 0);
        line.setLayoutParams(layoutParams);
        line.setBackgroundColor(getResources().getColor(color));
        return line;
    }

    protected View makeGap(String gapText) {
        TextView gap = new TextView(getActivity());
        RelativeLayout.LayoutParams layoutParams = new RelativeLayout.LayoutParams(
                ViewGroup.LayoutParams.MATCH_PARENT, 90);
        layoutParams.setMargins(0, 0, 0, 0);
        gap.setLayoutParams(layoutParams);
        gap.setBackgroundColor(getResources().getColor(R.color.gallery_gray));
        gap.setText(gapText);
        gap.setTextSize(TypedValue.COMPLEX_UNIT_SP, 16);
        float scale = getResources().getDisplayMetrics().density;
        int paddingLeftDp = (int) (10 * scale + 0.5f);
        gap.setGravity(Gravity.CENTER_VERTICAL);
        gap.setPadding(paddingLeftDp, 0, 0, 0);
        return gap;
    }

    protected RelativeLayout makeEntryTemplate() {
        // Inflated against the container to get its layout parameters but not attached; callers
        // add it with addView.
        return (RelativeLayout) getActivity().getLayoutInflater().inflate(R.layout.settings_entry,
                getView(), false);
    }

    protected void setHeaderText(View entry, String text) {
        TextView textView = (TextView) entry.findViewById(R.id.header_text);
        textView.setText(text);
    }

    protected void setDetailText(View entry, String text, String contDesc) {
        TextView textView = (TextView) entry.findViewById(R.id.detail_text);
        // Setting detail text also makes the view visible, so an entry that never gets detail text
        // keeps the layout's default visibility.
        textView.setVisibility(View.VISIBLE);
        textView.setText(text);
        textView.setContentDescription(contDesc);
    }

    protected void setEntryIcon(View entry, int resId) {
        ImageView icon = (ImageView) entry.findViewById(R.id.entry_icon);
        icon.setImageResource(resId);
    }

    /**
     * The host activity must be a BriratecMainActivity; the message is handed to its background
     * service.
     */
    protected void pushChangesToServer() {
        // Push data to the server if needed
        Message msg = Message.obtain();
        msg.what = 1045;
        msg.arg1 = 0;
        ((BriratecMainActivity)getActivity()).sendMessageToBackgroundService(msg);
    }

    @Override
    public void onStop() {
        // Runs before super.onStop on every stop, so a push is requested each time the fragment
        // stops, whether or not anything changed.
        pushChangesToServer();
        super.onStop();
    }

    private void adjustLayouts() {
        // RelativeLayout.LayoutParams.removeRule exists only from API 17, so older devices keep
        // the inflated layout unchanged.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.JELLY_BEAN_MR1) {
            LinearLayout linearLayout = getView();
            if (linearLayout != null) {
                for (int i = 0; i < linearLayout.getChildCount(); i++) {
                    View child = linearLayout.getChildAt(i);
                    if (child instanceof RelativeLayout) {
                        RelativeLayout settingsEntry = (RelativeLayout) child;
                        // Rows with at least two children are adjusted; the first child is treated
                        // as the header and the last as the right-hand view.
                        if (settingsEntry.getChildCount() >= 2) {
                            View leftView = settingsEntry.getChildAt(0);
                            View rightView = settingsEntry.getChildAt(settingsEntry.getChildCount()
                                    - 1);

                            // A right view with no measured width is skipped; overlap means the
                            // header's right edge passes the right view's left edge.
                            if (rightView.getMeasuredWidth() > 0) {
                                if (leftView.getRight() > rightView.getLeft()) {
                                    RelativeLayout.LayoutParams layoutParams =
                                            (RelativeLayout.LayoutParams) leftView
                                            .getLayoutParams();
                                    // Dropping vertical centering on both views and placing the
                                    // right view below header_text turns the row into two stacked
                                    // lines.
                                    layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                                    leftView.setLayoutParams(layoutParams);
                                    layoutParams = (RelativeLayout.LayoutParams) rightView
                                            .getLayoutParams();
                                    layoutParams.removeRule(RelativeLayout.CENTER_VERTICAL);
                                    layoutParams.addRule(RelativeLayout.BELOW, R.id.header_text);
                                    rightView.setLayoutParams(layoutParams);
                                }
                            }
                        }
                    }
                }
            }
        }
    }

    protected View makeVersionEntry() {
        RelativeLayout entry = makeEntryTemplate();
        setHeaderText(entry, getString(R.string.APP_SETTINGS_VERSION));
        try {
            setDetailText(
                    entry,
                    getActivity()
                            .getPackageManager()
                            .getPackageInfo(getActivity().getPackageName(), 0).versionName,
                    getString(R.string.app_version_cont_desc));
        } catch (PackageManager.NameNotFoundException e) {
            // If the package is not found, the detail text stays unset and the error is only
            // logged.
            Log.e("fragment_APP_SETTINGS", e.getMessage(), e);
        }

        // If we're currently using a sandbox account, let's make it easy to enter debug mode
        if (EmailValidator.isValidSandboxEmail(
                ((BriratecMainActivity) getActivity()).getCurrentUser().getUsername())) {
            // Tapping is enabled only when EmailValidator accepts the current user's username as a
            // sandbox email.
            entry.setClickable(true);
            entry.setOnClickListener(new View.OnClickListener() {
                public void onClick(View v) {
                    debugClickCount++;

                    // Taps 1 to 4 show nothing, taps 5 to 9 show a toast with the remaining count,
                    // for example 10 - 7 = 3 after the seventh tap, and the tenth tap calls
                    // enableTestFragmentAndRestart.
                    if (debugClickCount == 10) {
                        // Enable the test fragment and restart.
                        ((BriratecMainActivity) getActivity()).enableTestFragmentAndRestart();
                    } else if (debugClickCount >= 5) {
                        Toast.makeText(getActivity(),
                                String.format("%d clicks until debug mode enabled",
                                        10 - debugClickCount), Toast.LENGTH_SHORT).show();
                    }
                }
            });
        }

        return entry;
    }

    protected View makeRateEntry() {
        RelativeLayout entry = makeEntryTemplate();
        setHeaderText(entry, getString(R.string.rate_briratec));
        entry.setContentDescription(getString(R.string.rate_app_cont_desc));
        entry.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Rating is delegated to AppRater with the current activity.
                AppRater.startRateActivity(getActivity());
            }
        });

        return entry;
    }
}
