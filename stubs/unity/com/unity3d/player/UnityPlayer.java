// Stand-in for Unity's UnityPlayer: Unity is the host program and is not rebuilt here. It holds the
// activity Unity runs in and logs each message sent to the game under the tag "Unity".
package com.unity3d.player;

import android.app.Activity;
import android.util.Log;

public class UnityPlayer {

    public static final String TAG = "Unity";

    public static Activity currentActivity;

    public static void UnitySendMessage(String object, String method, String message) {
        Log.i(TAG, object + " " + method + " " + message);
    }
}
