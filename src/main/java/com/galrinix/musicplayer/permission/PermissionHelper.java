package com.galrinix.musicplayer.permission;

import android.app.Activity;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;

import com.galrinix.musicplayer.BoboApp;

/**
 * Asks for one runtime permission at a time. The screen that asked forwards its
 * onRequestPermissionsResult here, and the answer goes to the callback given with the request.
 */
public class PermissionHelper {

    private static final int REQUEST_CODE = 71;

    private static PermissionCallback pendingCallback;

    public static boolean hasPermission(String permission) {
        return ContextCompat.checkSelfPermission(BoboApp.getInstance(), permission)
                == PackageManager.PERMISSION_GRANTED;
    }

    public static void requestPermission(Activity activity, String permission, PermissionCallback callback) {
        if (hasPermission(permission)) {
            callback.onPermissionGranted();
            return;
        }
        pendingCallback = callback;
        ActivityCompat.requestPermissions(activity, new String[]{permission}, REQUEST_CODE);
    }

    public static void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        if (requestCode != REQUEST_CODE || pendingCallback == null)
            return;
        // Cleared first: a callback may ask for the next permission from inside its answer.
        PermissionCallback callback = pendingCallback;
        pendingCallback = null;
        boolean granted = grantResults.length > 0;
        for (int result : grantResults)
            if (result != PackageManager.PERMISSION_GRANTED)
                granted = false;
        if (granted)
            callback.onPermissionGranted();
        else
            callback.onPermissionDenied();
    }
}
