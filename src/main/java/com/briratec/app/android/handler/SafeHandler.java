package com.briratec.app.android.handler;

import android.os.Handler;
import android.os.Message;

import java.lang.ref.WeakReference;

/**
 * Handler that holds its listener (usually an activity) only weakly, so a pending message
 * does not keep a finished activity alive. Messages arriving after it is gone are dropped.
 */
public class SafeHandler extends Handler {
    private final WeakReference<SafeHandlerListener> mListener;

    public SafeHandler(SafeHandlerListener listener) {
        mListener = new WeakReference<SafeHandlerListener>(listener);
    }

    @Override
    public void handleMessage(Message msg) {
        SafeHandlerListener listener = mListener.get();
        if (listener != null) {
            listener.handleMessage(msg);
        }
    }
}
