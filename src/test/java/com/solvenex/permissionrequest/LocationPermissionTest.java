/*
 * Checks the plug-in's location permission prompt. Cancelling its dialog requests nothing.
 * Accepting it sends one request through ActivityCompat, seen by a recording delegate, and leaves
 * the activity's last request at code 1 for fine and coarse location.
 */
package com.solvenex.permissionrequest;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;
import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.support.v4.app.ActivityCompat;

import com.solvenex.UnityGame;
import com.unity3d.player.UnityPlayer;

import org.junit.Test;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowAlertDialog;

import java.util.ArrayList;
import java.util.List;

public class LocationPermissionTest extends UnityGame {

    @Test
    public void asksOnlyWhenTheUserAgrees() {
        // The shadow records each permission request the activity makes.
        ShadowActivity game = shadowOf(UnityPlayer.currentActivity);
        ComBleWrapper.checkForFineLocationPermission();
        ShadowAlertDialog.getLatestAlertDialog().cancel();
        idle();
        assertNull(game.getLastRequestedPermission());

        List<String> throughCompat = new ArrayList<>();
        // Set only after the cancel case. It records the code and permissions of each
        // ActivityCompat request and returns false, so it does not take the request over.
        ActivityCompat.setPermissionCompatDelegate(new ActivityCompat.PermissionCompatDelegate() {
            public boolean requestPermissions(Activity activity, String[] permissions, int requestCode) {
                throughCompat.add(requestCode + " " + String.join(",", permissions));
                return false;
            }

            public boolean onActivityResult(Activity activity, int requestCode, int resultCode, Intent data) {
                return false;
            }
        });
        ComBleWrapper.checkForFineLocationPermission();
        AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        idle();
        // The request through ActivityCompat has code 0 and asks for fine location only.
        assertEquals(List.of("0 " + Manifest.permission.ACCESS_FINE_LOCATION), throughCompat);
        // The activity's own last request is a different one: code 1, for fine and coarse
        // location.
        assertEquals(1, game.getLastRequestedPermission().requestCode);
        assertArrayEquals(new String[] {Manifest.permission.ACCESS_FINE_LOCATION,
                Manifest.permission.ACCESS_COARSE_LOCATION}, game.getLastRequestedPermission().requestedPermissions);
    }
}
