/*
 * Shows a cancelable dialog explaining why location access is needed and, when the user taps the
 * positive button, asks the Unity activity for location permissions. The dialog and both
 * permission requests use the activity held in the static field, with request codes 0 and 1.
 */
package com.solvenex.permissionrequest;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.pm.PackageManager;
import android.support.v4.app.ActivityCompat;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;

public class ComBleWrapper extends UnityPlayerActivity
{
    /**
     * Read once when the class is initialized, so it keeps whichever activity Unity reported as
     * current at that moment.
     */
    public static final Activity sUnityActivity= UnityPlayer.currentActivity;

    public static void checkForFineLocationPermission() {
        AlertDialog.Builder alertBuilder = new AlertDialog.Builder(sUnityActivity);
        // A dismissed dialog makes no permission request at all.
        alertBuilder.setCancelable(true);
        alertBuilder.setTitle("Location permission necessary");
        alertBuilder.setMessage("The access of location datais required to connect with the game controller." +
                "    This data will not be collected and stored in the app when the app is in use or closed.");

        alertBuilder.setPositiveButton(android.R.string.yes, new DialogInterface.OnClickListener() {
            public void onClick(DialogInterface dialog, int which) {
                ActivityCompat.requestPermissions(sUnityActivity, new String[] {Manifest.permission.ACCESS_FINE_LOCATION}, 0);

                ArrayList<String> permissons = new ArrayList<>();

                // The request above returns without waiting for the user, so this status can still
                // read as not granted.
                if (sUnityActivity.checkSelfPermission(Manifest.permission.ACCESS_FINE_LOCATION) != PackageManager.PERMISSION_GRANTED) {
                    permissons.add(Manifest.permission.ACCESS_FINE_LOCATION);
                    permissons.add(Manifest.permission.ACCESS_COARSE_LOCATION);
                }

                // If fine location is already granted, the list stays empty and items has length
                // zero.
                String[] items = permissons.toArray(new String[permissons.size()]);

                // Request code 1 tells this fine-and-coarse request apart from the code 0 request
                // in the result callback.
                sUnityActivity.requestPermissions(items, 1);
            }
        });

        AlertDialog alert = alertBuilder.create();
        alert.show();
    }
}
