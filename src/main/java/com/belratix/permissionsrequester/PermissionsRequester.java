package com.belratix.permissionsrequester;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Fragment;
import android.app.FragmentTransaction;
import android.content.Context;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import androidx.core.app.ActivityCompat;

public class PermissionsRequester implements ActivityCompat.OnRequestPermissionsResultCallback {
    private static final int PERMISSIONS_REQUEST_CODE = 101;

    private Context context;
    private PermissionsResultsListener resultsListener;
    private boolean isAndroidMOrHigher() {
        return Build.VERSION.SDK_INT >= Build.VERSION_CODES.M;
    }

    public PermissionsRequester(Context context, PermissionsResultsListener resultsListener) {
        this.context = context;
        this.resultsListener = resultsListener;
    }

    public boolean hasPermissions(String[] permissions) {
        // Before Android 6.0, permissions are given at install time.
        if (!isAndroidMOrHigher()) {
            return true;
        }
        // An empty array grants nothing to check, so the result is true.
        for (String perm : permissions) {
            if (ActivityCompat.checkSelfPermission(context, perm) != PackageManager.PERMISSION_GRANTED) {
                return false;
            }
        }
        return true;
    }

    public boolean shouldShowPermissionRationale(Activity activity, String[] permissions) {
        // True if any one permission needs a rationale; an empty array gives false.
        for (String perm : permissions) {
            if (ActivityCompat.shouldShowRequestPermissionRationale(activity, perm)) {
                return true;
            }
        }
        return false;
    }

    public void requestPermissions(final String[] permissions, final String reason) {
        // Below Android 6.0 this returns without calling the listener, since hasPermissions
        // already reports true there.
        if (!isAndroidMOrHigher()) {
            return;
        }

        // Precondition: the context given to the constructor must be an Activity, or this cast
        // throws ClassCastException.
        final Activity activity = ((Activity)context);

        // The permission request is made through a fragment, which receives the
        // result callback and passes it back to this requester.
        final PermissionFragment fragment = new PermissionFragment();
        fragment.requester = this;

        // Install the fragment.
        activity.runOnUiThread(new Runnable() {
            public void run() {
                FragmentTransaction ft = activity.getFragmentManager().beginTransaction();
                ft.add(fragment, "perm_fragment");
                ft.commit();
                // Runs the add now rather than later, so the fragment is attached before the
                // request below, which is posted after this on the same UI thread, calls
                // requestPermissions on it.
                activity.getFragmentManager().executePendingTransactions();
            }
        });

        // Show the dialog or just show the request (depends on if they've denied it before).
        if (shouldShowPermissionRationale(activity, permissions)) {
            // If they've denied the permission previously, show our rationale for it
            // and if they accept, then we'll show the prompt to them again.
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    new AlertDialog.Builder(activity)
                            .setMessage(reason)
                            .setPositiveButton("OK", new DialogInterface.OnClickListener() {
                                @Override
                                public void onClick(DialogInterface dialogInterface, int i) {
                                    // Only OK asks again; Cancel closes the dialog and the
                                    // listener is never called.
                                    fragment.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                                }
                            })
                            .setNegativeButton("Cancel", null)
                            .create()
                            .show();
                }
            });
        } else {
            // Just show the request dialog, once the fragment is attached
            activity.runOnUiThread(new Runnable() {
                public void run() {
                    fragment.requestPermissions(permissions, PERMISSIONS_REQUEST_CODE);
                }
            });
        }
    }

    @Override
    public void onRequestPermissionsResult(
            int requestCode, String[] permissions, int[] grantResults) {
        // Results with any other request code are ignored, so only requests made here reach the
        // listener.
        if (requestCode == PERMISSIONS_REQUEST_CODE) {
            if (resultsListener != null) {
                resultsListener.onRequestPermissionsResult(new DataContainer(permissions, grantResults));
            }
        }
    }

    // A Fragment class which we use just to get the Permissions Request Result callback.
    public static class PermissionFragment extends Fragment {
        public PermissionsRequester requester;

        @Override
        public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
            return super.onCreateView(inflater, container, savedInstanceState);
        }

        @Override
        public void onRequestPermissionsResult(
                int requestCode, String[] permissions, int[] grantResults) {
            // requester is null in a fragment the system recreated (e.g. after rotation).
            if (requester != null) {
                requester.onRequestPermissionsResult(requestCode, permissions, grantResults);
            }
            // The request is over, so the fragment is no longer needed.
            getFragmentManager().beginTransaction().remove(this).commit();
        }
    }

    public interface PermissionsResultsListener {
        void onRequestPermissionsResult(DataContainer result);
    }

    public class DataContainer {
        // you can access these the same way you would the requestPermissionsResult parameters:
        public String[] requested;
        public int[] statuses;

        public DataContainer(String[] permissions, int[] grants) {
            // Keeps the arrays as passed, without copying, so requested[i] matches statuses[i].
            requested = permissions;
            statuses = grants;
        }
    }


}
