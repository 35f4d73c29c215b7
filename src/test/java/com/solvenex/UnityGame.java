package com.solvenex;

import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.pelsanix.ble.device.Controller;
import com.pelsanix.ble.device.Phone;
import com.solvenex.belshooting.ComBleWrapper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.ArrayList;
import java.util.List;

/**
 * A game on a phone with BLE and Bluetooth on, a controller in reach. Each test class runs in a JVM
 * of its own, since the plug-in keeps Unity's activity in a static final.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityGame {

    protected Controller controller;

    @Before
    public void openGame() {
        Phone.setUp(hasBle());
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();
        controller = new Controller("G-Sensor VR", "00:1A:7D:DA:71:01");
    }

    protected boolean hasBle() {
        return true;
    }

    public static void idle() {
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** InitGSensor, a scan that finds the controller, and the game's choice of it. */
    protected void connect() {
        ComBleWrapper.InitGSensor();
        idle();
        ComBleWrapper.onUnityStartScan();
        idle();
        controller.advertise();
        idle();
        ComBleWrapper.onChoseToConnectDevice(0);
        idle();
    }

    /** What Unity has received so far, each as "method message"; with prefixes, the messages that start with one. */
    public static List<String> unity(String... prefixes) {
        idle();
        List<String> received = new ArrayList<>();
        for (ShadowLog.LogItem item : ShadowLog.getLogsForTag(UnityPlayer.TAG)) {
            String message = item.msg.substring(item.msg.indexOf(' ') + 1);
            for (String prefix : prefixes)
                if (message.startsWith(prefix))
                    received.add(message);
            if (prefixes.length == 0)
                received.add(message);
        }
        return received;
    }
}
