package com.briratec.app.android.fragments;

import com.briratec.app.android.BriratecMainActivity;

/**
 * A screen that handles the back press itself before the activity goes back.
 */
public interface BackableFragment {
    /**
     * @return true when the back press was handled, false to let the activity go back
     */
    boolean onBackPressed(BriratecMainActivity activity);
}
