package com.briratec.app.android.fragments;

import android.os.Bundle;

/**
 * A screen that can take new arguments while it is shown.
 */
public interface UpdatableFragment {
    void setNewArguments(Bundle bundle);
}
