/*
 * Checks that connecting through the plug-in tells Unity Connecting, then Connected. It also
 * checks that notifications are left on so the controller's packets get through, and that the
 * controller's own drop arrives as a third state message, Disconnect.
 */
package com.solvenex.belshooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import com.pelsanix.ble.device.Controller;
import com.solvenex.UnityGame;

import org.junit.Test;

import java.util.List;

public class ConnectDeviceTest extends UnityGame {

    @Test
    public void connectsTheChosenControllerAndReportsItsDrop() {
        connect();
        assertEquals(List.of("OnCONNECTNotificationEvent eBleState_Connecting",
                "OnCONNECTNotificationEvent eBleState_Connected"), unity("OnCONNECTNotificationEvent eBleState"));
        assertTrue("notifications on", controller.send(Controller.sensorPacket(0, 0, 0, 0, 0, 0)));
        controller.drop();
        assertEquals("OnCONNECTNotificationEvent eBleState_Disconnect",
                unity("OnCONNECTNotificationEvent eBleState").get(2));
    }
}
