package com.briratec.app.android.handler;

import android.os.Message;

/**
 * Receives the messages of a SafeHandler.
 */
public interface SafeHandlerListener {
    void handleMessage(Message msg);
}
