/*
 * Checks the start of a scan. Unity first gets the search notice, then one name message per
 * controller in the order found, with the first controller's repeat advertisement not listed
 * again.
 */
package com.solvenex.belshooting;

import static org.junit.Assert.assertEquals;

import com.pelsanix.ble.device.Controller;
import com.solvenex.UnityGame;

import org.junit.Test;

import java.util.List;

public class StartScanTest extends UnityGame {

    @Test
    public void listsEachControllerOnceAndCountsDown() throws InterruptedException {
        Controller other = new Controller("G-Sensor VR2", "00:1A:7D:DA:71:02");
        ComBleWrapper.InitGSensor();
        idle();
        ComBleWrapper.onUnityStartScan();
        idle();
        controller.advertise();
        other.advertise();
        controller.advertise();
        // The message with 299 is expected only after this real-time wait, not from idling alone.
        Thread.sleep(1500);
        assertEquals(List.of("OnCONNECTNotificationEvent unity Plugin  Search your Bluetooth !!!!",
                "OnRceiveDeviceNameEvent 00:1A:7D:DA:71:01 | G-Sensor VR",
                "OnRceiveDeviceNameEvent 00:1A:7D:DA:71:02 | G-Sensor VR2",
                "OnCONNECTNotificationEvent 299"), unity().subList(0, 4));
    }
}
