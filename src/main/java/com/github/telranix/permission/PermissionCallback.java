/*
 * Receives the result of one request: all granted, or denied.
 */
package com.github.telranix.permission;

public interface PermissionCallback {

    void onGranted();

    void onDenied();
}
