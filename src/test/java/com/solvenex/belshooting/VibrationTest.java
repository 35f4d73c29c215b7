/*
 * Checks that onUnityColiderEngine(true) leaves the controller's last written vibration at 0xFF,
 * and false leaves it at 0.
 */
package com.solvenex.belshooting;

import static org.junit.Assert.assertEquals;

import com.solvenex.UnityGame;

import org.junit.Test;

public class VibrationTest extends UnityGame {

    @Test
    public void switchesTheControllersVibration() {
        connect();
        ComBleWrapper.onUnityColiderEngine(true);
        assertEquals(0xFF, controller.vibration());
        ComBleWrapper.onUnityColiderEngine(false);
        assertEquals(0, controller.vibration());
    }
}
