/*
 * Checks that onUnityStopScan, after a connection, ends the LE scan, closes the link so the
 * controller cannot send, and sends Unity a Disconnect as the third state message. A new scan then
 * lists the controller again, bringing the name messages to two.
 */
package com.solvenex.belshooting;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.pelsanix.ble.device.Controller;
import com.solvenex.UnityGame;

import org.junit.Test;

public class StopScanTest extends UnityGame {

    @Test
    public void closesTheLinkAndStopsTheScan() {
        connect();
        assertFalse(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        ComBleWrapper.onUnityStopScan();
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertFalse(controller.send(Controller.sensorPacket(0, 0, 0, 0, 0, 0)));
        assertEquals("OnCONNECTNotificationEvent eBleState_Disconnect",
                unity("OnCONNECTNotificationEvent eBleState").get(2));
        ComBleWrapper.onUnityStartScan();
        idle();
        controller.advertise();
        assertEquals(2, unity("OnRceiveDeviceNameEvent").size());
    }
}
