/*
 * Switches the data form before each packet and checks Unity's OnXDegreeEvent. Form 1 gives the
 * 12-bit angles, 2 the 8-bit ones, 3 the packet as upper-case hex, and 7 the same as 1.
 */
package com.solvenex.belshooting;

import static org.junit.Assert.assertEquals;

import com.pelsanix.ble.device.Controller;
import com.solvenex.UnityGame;

import org.junit.Test;

import java.util.List;

public class SensorDataTest extends UnityGame {

    @Test
    public void sendsTheAnglesInTheChosenForm() {
        connect();
        byte[] packet = Controller.sensorPacket(1000, -500, 2047, 0, 25, 200);
        for (int form : new int[] {1, 2, 3, 7}) {
            ComBleWrapper.onsetGSensorData(form);
            controller.send(packet);
            idle();
        }
        assertEquals(List.of("OnXDegreeEvent 1000,-500,2047", "OnXDegreeEvent 62,-32,127",
                "OnXDegreeEvent 4703E8FE0C07FF0019C8", "OnXDegreeEvent 1000,-500,2047"), unity("OnXDegreeEvent"));
    }
}
