/*
 * Keeps one process-wide instance, created on first use, that holds the callback for the pending
 * request. request wraps the caller's callback in a CallbackForwarder, stores it and then launches
 * PermissionActivity, which reads it back through getCallback. A new request replaces any callback
 * still stored.
 */
package com.github.telranix.permission;

import android.content.Context;

public class PermissionManager {
    private static PermissionManager instance;

    private PermissionCallback callback;

    static PermissionCallback getCallback() {
        return getInstance().callback;
    }


    public static void request(Context context, PermissionCallback callback, String[] names) {

        getInstance().registerCallback(callback);

        PermissionActivity.launch(context, names);
    }

    private void registerCallback(PermissionCallback callback) {
        this.setCallback(wrapCallback(callback));
    }

    private  PermissionCallback wrapCallback(PermissionCallback callback) {
        return new CallbackForwarder(callback);
    }

    static void clearCallback() {
        getInstance().setCallback(null);
    }

    private static PermissionManager getInstance() {
        if (instance == null) {
            instance = new PermissionManager();
        }
        return instance;
    }

    private void setCallback(PermissionCallback callback) {
        this.callback = callback;
    }

}
