/*
 * Checks under Robolectric that answers to the system permission dialog reach the
 * PermissionCallback given to PermissionHelper.requestPermission, by way of the screen's
 * onRequestPermissionsResult. The test plays the dialog itself: answer takes the next activity
 * started for result as the dialog, grants the named permissions on the application shadow when
 * asked to, and hands a result back to the screen. It also checks that a request started from
 * inside a callback gets a dialog of its own, and that asking for a permission already held is
 * answered without one.
 */
package com.galrinix.musicplayer.permission;

import android.Manifest;
import android.app.Activity;
import android.content.Intent;
import android.content.pm.PackageManager;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class PermissionHelperTest {

    private static final String READ = Manifest.permission.READ_EXTERNAL_STORAGE;
    private static final String WRITE = Manifest.permission.WRITE_EXTERNAL_STORAGE;

    /** Forwards the answer the way every screen of the app does. */
    public static class AskingActivity extends Activity {
        @Override
        public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
            // The test's only path from the dialog's answer to the callback; the screen does
            // nothing else with it.
            PermissionHelper.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }

    /**
     * Records each callback call in order, so that one assertion checks the whole sequence.
     */
    private final List<String> answers = new ArrayList<>();

    /** The user answers the system's permission dialog; Android hands the answer to the screen. */
    private void answer(Activity activity, boolean grant) {
        // Robolectric shows the permission dialog as an activity started for result, and reading
        // the next one takes it off the queue, so each call to answer uses up one request.
        Intent dialog = shadowOf(activity).getNextStartedActivityForResult().intent;
        String[] names = dialog.getStringArrayExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES");
        // Only a grant changes the permission state Robolectric reports; a denial leaves it
        // unheld, so the same permission can be asked for again.
        if (grant)
            shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(names);
        // The results array has one entry, which matches the one permission that each request in
        // this test names.
        Intent result = new Intent()
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_NAMES", names)
                .putExtra("android.content.pm.extra.REQUEST_PERMISSIONS_RESULTS", new int[]{
                        grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED});
        shadowOf(activity).receiveResult(dialog, Activity.RESULT_OK, result);
    }

    @Test
    public void answersReachTheCallbackIncludingARequestMadeFromInsideOne() {
        final Activity activity = Robolectric.buildActivity(AskingActivity.class).setup().get();
        final PermissionCallback callback = new PermissionCallback() {
            @Override
            public void onPermissionGranted() {
                answers.add("granted");
                // As MainActivity does: write access is asked for once read access is held.
                if (!PermissionHelper.hasPermission(WRITE))
                    PermissionHelper.requestPermission(activity, WRITE, this);
            }

            @Override
            public void onPermissionDenied() {
                answers.add("denied");
            }
        };

        PermissionHelper.requestPermission(activity, READ, callback);
        // READ is denied, so the first entry is "denied" and READ is still not held.
        answer(activity, false);
        PermissionHelper.requestPermission(activity, READ, callback);
        // READ is granted, which adds "granted"; the callback then finds WRITE not held and asks
        // for it from inside the callback.
        answer(activity, true);
        // The request made inside the callback has started a second dialog, for WRITE, and this is
        // checked before answer uses it up.
        assertEquals(WRITE, shadowOf(activity).getLastRequestedPermission().requestedPermissions[0]);
        // Granting WRITE calls the same callback again and adds a second "granted"; WRITE is now
        // held, so no further request follows.
        answer(activity, true);
        // Both held now: the callback is answered at once, without a dialog.
        PermissionHelper.requestPermission(activity, READ, callback);

        assertEquals("[denied, granted, granted, granted]", answers.toString());
        // No dialog is left over, so the last READ request started none.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
    }
}
