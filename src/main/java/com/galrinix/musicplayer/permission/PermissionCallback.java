/*
 * Declares the two answers a permission request can end with.
 */
package com.galrinix.musicplayer.permission;

public interface PermissionCallback {

    void onPermissionGranted();

    void onPermissionDenied();
}
