package com.jalbedex.mls;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.AlertDialog;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.view.View;
import android.widget.EditText;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowToast;

@RunWith(RobolectricTestRunner.class)
public class MainActivityTest {

    /**
     * Fine and coarse location, in the order the activity is expected to request them.
     */
    private static final String[] LOCATION = {
            Manifest.permission.ACCESS_FINE_LOCATION, Manifest.permission.ACCESS_COARSE_LOCATION};

    @Test
    public void launchWaitsForLocationPermissionThenOpensUniscapeWithAddressPrompt() {
        Intent launch = RuntimeEnvironment.getApplication().getPackageManager()
                .getLaunchIntentForPackage("com.jalbedex.mls");
        ActivityController<MainActivity> controller = Robolectric.buildActivity(MainActivity.class, launch).setup();
        MainActivity main = controller.get();

        assertEquals(View.VISIBLE, main.findViewById(R.id.waitingForPermissions).getVisibility());
        ShadowActivity.PermissionsRequest request = shadowOf(main).getLastRequestedPermission();
        assertArrayEquals(LOCATION, request.requestedPermissions);
        // Robolectric records the permission request as a started activity with this action, and
        // nothing else may start before the grant.
        assertEquals("android.content.pm.action.REQUEST_PERMISSIONS",
                shadowOf(main).getNextStartedActivity().getAction());
        assertNull(shadowOf(main).getNextStartedActivity());

        main.onRequestPermissionsResult(1, LOCATION,
                new int[]{PackageManager.PERMISSION_DENIED, PackageManager.PERMISSION_DENIED});
        assertEquals(main.getString(R.string.toast_location_permissions_required), ShadowToast.getTextOfLatestToast());
        controller.pause().resume();
        // assertSame shows that pausing and resuming after a denial sent no new request.
        assertSame(request, shadowOf(main).getLastRequestedPermission());
        main.findViewById(R.id.fab).performClick();
        ShadowLooper.idleMainLooper();
        // After the click and the looper idle, the activity is read again from the controller
        // instead of reusing the earlier reference.
        main = controller.get();
        assertArrayEquals(LOCATION, shadowOf(main).getLastRequestedPermission().requestedPermissions);

        // The grant is also recorded on the application shadow, so permission checks agree with
        // the result callback that follows.
        shadowOf(main.getApplication()).grantPermissions(LOCATION);
        main.onRequestPermissionsResult(1, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});
        ShadowLooper.idleMainLooper();
        Intent started = shadowOf(main.getApplication()).getNextStartedActivity();
        assertEquals(Uniscape.class.getName(), started.getComponent().getClassName());

        // setup takes Uniscape through create, start and resume, after which the latest dialog
        // should be the address prompt.
        Robolectric.buildActivity(Uniscape.class, started).setup();
        AlertDialog prompt = (AlertDialog) ShadowAlertDialog.getLatestDialog();
        assertTrue(prompt.isShowing());
        assertEquals("https://", ((EditText) prompt.findViewById(R.id.urledit)).getText().toString());
    }
}
