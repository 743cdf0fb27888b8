/*
 * Empty defaults, so a caller overrides only the outcome it needs.
 */
package com.github.telranix.permission;

public abstract class CallbackAdapter implements PermissionCallback {

    @Override
    public void onGranted() {
    }

    @Override
    public void onDenied() {
    }
}
