/*
 * Runs one permission request in its own activity and reports the outcome to the callback that
 * PermissionManager holds. launch starts it with the permission names in the PERMISSION extra.
 * onCreate reports granted at once if all are already held; otherwise it asks the system and waits
 * for onRequestPermissionsResult. Each path notifies at most once and then finishes, and a missing
 * or empty list in the intent counts as denied.
 */
package com.github.telranix.permission;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.view.WindowManager;

public class PermissionActivity extends Activity {

    private static final int PERMISSION_REQUEST_CODE = 1001;
    public static final String PERMISSION_NAMES = "PERMISSION";

    /**
     * For a null or empty list nothing is launched, so no callback fires and the registered
     * callback stays stored.
     */
    static void launch(Context context, String[] names) {
        if (names == null || names.length == 0) {
            return;
        }

        Intent intent = new Intent(context, PermissionActivity.class);
        intent.putExtra(PERMISSION_NAMES, names);
        context.startActivity(intent);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The window takes no touch events, so touches pass to what lies behind it while the
        // prompt is pending.
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_NOT_TOUCHABLE);
        String[] permissions = getRequestedPermissions();
        if (hasPermissionNames(permissions)) {
            int statusCode = checkPermissionStatus(permissions);
            askPermissions(statusCode, permissions);
        } else {
            notifyDenied();
        }
    }

    /**
     * Returns DENIED at the first permission not held; one missing permission is enough to request
     * the whole array.
     */
    private int checkPermissionStatus(String[] permissions) {
        for (String permission : permissions) {
            if (ActivityCompat.checkSelfPermission(this, permission) == PackageManager.PERMISSION_DENIED) {
                return PackageManager.PERMISSION_DENIED;
            }
        }

        return PackageManager.PERMISSION_GRANTED;
    }

    private String[] getRequestedPermissions() {
        return getIntent().getExtras() != null ? getIntent().getExtras().getStringArray(PERMISSION_NAMES) : null;
    }

    private boolean hasPermissionNames(String[] names) {
        return names != null && names.length != 0;
    }

    private void askPermissions(int statusCode, String[] permissions) {
        if (statusCode == PackageManager.PERMISSION_DENIED) {
            // Asks for every name, including any already held; the answer comes back in
            // onRequestPermissionsResult with this request code.
            ActivityCompat.requestPermissions(this, permissions, PERMISSION_REQUEST_CODE);
        } else {
            notifyGranted();
        }
    }

    private void notifyGranted() {
        // The callback is null if none was registered or it has already fired, since
        // CallbackForwarder clears it before delegating.
        if (PermissionManager.getCallback() != null) {
            PermissionManager.getCallback().onGranted();
        }
        finish();
    }

    private void notifyDenied() {
        if (PermissionManager.getCallback() != null) {
            PermissionManager.getCallback().onDenied();
        }
        finish();
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        super.onRequestPermissionsResult(requestCode, permissions, grantResults);

        // An empty grantResults array means the prompt was interrupted, and counts as denied.
        int batchCheckResult = checkGrantResults(grantResults);
        handleResult(batchCheckResult);
    }

    private void handleResult(int batchCheckResult) {
        if (batchCheckResult == PackageManager.PERMISSION_GRANTED) {
            notifyGranted();
        } else {
            notifyDenied();
        }
    }

    /**
     * One DENIED entry, or none at all, makes the whole batch denied.
     */
    private int checkGrantResults(int[] grantResults) {
        if (grantResults.length == 0) {
            return PackageManager.PERMISSION_DENIED;
        }
        for (int grantResult : grantResults) {
            if (grantResult == PackageManager.PERMISSION_DENIED) {
                return PackageManager.PERMISSION_DENIED;
            }
        }
        return PackageManager.PERMISSION_GRANTED;
    }


}
