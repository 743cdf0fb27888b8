/*
 * Clears the manager's stored callback before delegating, so each request reports once and the
 * manager stops holding the caller.
 */
package com.github.telranix.permission;

class CallbackForwarder implements PermissionCallback {
    private PermissionCallback delegate;

    CallbackForwarder(PermissionCallback delegate) {
        this.delegate = delegate;
    }

    @Override
    public void onGranted() {
        PermissionManager.clearCallback();
        delegate.onGranted();
    }

    @Override
    public void onDenied() {
        PermissionManager.clearCallback();
        delegate.onDenied();
    }
}
