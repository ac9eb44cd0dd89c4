/*
 * Robolectric tests that run PermissionsRequester against a real Activity and the system's
 * permission flow. Before each test, setUp builds a fresh activity and a requester whose listener
 * appends to results, so a test reads how many answers arrived by checking its size. The helpers
 * work as a chain: rationaleDue flags one permission, requestWithRationale then returns the dialog
 * the request shows, click presses a button and runs queued main-looper work, and answer takes the
 * started system request, checks it, and feeds back a grant array.
 */
package com.belratix.permissionsrequester;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Looper;
import java.util.ArrayList;
import java.util.List;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.util.ReflectionHelpers;

@RunWith(RobolectricTestRunner.class)
public class PermissionsRequesterTest {
    /**
     * Two permissions, so a test can grant one and not the other; index 1 is the one whose
     * rationale gets flagged.
     */
    private static final String[] PERMS = {Manifest.permission.CAMERA, Manifest.permission.RECORD_AUDIO};
    /**
     * Each answer delivered to the listener adds one entry.
     */
    private final List<PermissionsRequester.DataContainer> results = new ArrayList<>();
    private Activity activity;
    private PermissionsRequester requester;

    @Before
    public void setUp() {
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        requester = new PermissionsRequester(activity, results::add);
    }

    @Test
    public void hasPermissionsOnlyWhenEveryOneIsGranted() {
        // An empty array counts as held, since no permission in it is missing.
        assertTrue(requester.hasPermissions(new String[0]));
        shadowOf(activity.getApplication()).grantPermissions(PERMS[0]);
        // Only CAMERA is granted at this point, so the pair is not yet held.
        assertFalse(requester.hasPermissions(PERMS));
        shadowOf(activity.getApplication()).grantPermissions(PERMS[1]);
        assertTrue(requester.hasPermissions(PERMS));
    }

    @Test
    public void rationaleIsDueWhenAndroidSaysSoForAnyOne() {
        assertFalse(requester.shouldShowPermissionRationale(activity, PERMS));
        rationaleDue();
        assertTrue(requester.shouldShowPermissionRationale(activity, PERMS));
        // With no permissions given there is nothing to flag, so the answer is false even though
        // RECORD_AUDIO is flagged.
        assertFalse(requester.shouldShowPermissionRationale(activity, new String[0]));
    }

    @Test
    public void requestBringsAndroidsAnswerToListener() {
        requester.requestPermissions(PERMS, "Why");
        // The request is hosted by a fragment added under this tag; the later test on request
        // codes finds it the same way.
        assertNotNull(activity.getFragmentManager().findFragmentByTag("perm_fragment"));
        // Grants line up by position with PERMS: CAMERA granted, RECORD_AUDIO denied.
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED);
        assertEquals(1, results.size());
        assertArrayEquals(PERMS, results.get(0).requested);
        assertArrayEquals(new int[] {PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_DENIED},
                results.get(0).statuses);
    }

    @Test
    public void dueRationaleShowsReasonAndOkRequests() {
        AlertDialog dialog = requestWithRationale();
        assertEquals("Why", shadowOf(dialog).getMessage());
        // While the dialog is open, no system request has been started.
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        // Only OK starts the request; answer then fails unless that request was started with code
        // 101.
        click(dialog, DialogInterface.BUTTON_POSITIVE);
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        assertEquals(1, results.size());
    }

    @Test
    public void cancelRequestsNothing() {
        click(requestWithRationale(), DialogInterface.BUTTON_NEGATIVE);
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(results.isEmpty());
    }

    @Test
    public void nullListenerAndOtherRequestCodeReachNoListener() {
        // A requester with a null listener must take its answer without throwing.
        new PermissionsRequester(activity, null).requestPermissions(PERMS, "Why");
        answer(PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED);
        // The new fragment is then handed code 102 directly, which is not the 101 used for real
        // requests, so it must be ignored.
        requester.requestPermissions(PERMS, "Why");
        ((PermissionsRequester.PermissionFragment) activity.getFragmentManager().findFragmentByTag("perm_fragment"))
                .onRequestPermissionsResult(102, PERMS, new int[] {0, 0});
        // Empty results covers both the null listener and the wrong request code.
        assertTrue(results.isEmpty());
    }

    @Test
    public void answerAfterRecreationDoesNotCrash() {
        ActivityController<Activity> controller = Robolectric.buildActivity(Activity.class).setup();
        new PermissionsRequester(controller.get(), results::add).requestPermissions(PERMS, "Why");
        // Recreation swaps in a new activity; the fragment is looked up in the new one's manager,
        // and the test passes if a 101 answer there throws nothing.
        controller.recreate();
        ((PermissionsRequester.PermissionFragment) controller.get().getFragmentManager().findFragmentByTag("perm_fragment"))
                .onRequestPermissionsResult(101, PERMS, new int[] {0, 0});
    }

    @Test
    public void belowAndroid6AllIsHeldAndNothingIsAsked() {
        // The real level is put back in finally, so a failed assertion cannot leave later tests on
        // level 22.
        int sdk = Build.VERSION.SDK_INT;
        // Level 22 is below 23, where runtime permission requests begin.
        ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", 22);
        try {
            assertTrue(requester.hasPermissions(PERMS));
            requester.requestPermissions(PERMS, "Why");
        } finally {
            ReflectionHelpers.setStaticField(Build.VERSION.class, "SDK_INT", sdk);
        }
        assertNull(shadowOf(activity).getNextStartedActivityForResult());
        assertTrue(results.isEmpty());
    }

    private void rationaleDue() {
        shadowOf(activity.getPackageManager()).setShouldShowRequestPermissionRationale(PERMS[1], true);
    }

    private AlertDialog requestWithRationale() {
        rationaleDue();
        requester.requestPermissions(PERMS, "Why");
        // This is the dialog the request just showed.
        return ShadowAlertDialog.getLatestAlertDialog();
    }

    private void click(AlertDialog dialog, int button) {
        dialog.getButton(button).performClick();
        // Idling the main looper runs work posted by the click before the test goes on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    private void answer(int... grants) {
        // Taking the started request consumes it, so a later call sees only requests started after
        // this one.
        ShadowActivity.IntentForResult request = shadowOf(activity).getNextStartedActivityForResult();
        assertEquals(101, request.requestCode);
        assertArrayEquals(PERMS, request.intent.getStringArrayExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES));
        // The answer goes back through the activity so it reaches the hosting fragment, as a
        // system reply would.
        shadowOf(activity).receiveResult(request.intent, Activity.RESULT_OK, new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, PERMS)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, grants));
    }
}
