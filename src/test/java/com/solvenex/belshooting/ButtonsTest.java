/*
 * Checks Unity's key messages for key 1 pressed, key 5 added, the same packet again and everything
 * released. The first packet reports all five keys, the repeat sends nothing, and later packets
 * report only the keys that changed.
 */
package com.solvenex.belshooting;

import static org.junit.Assert.assertEquals;

import com.pelsanix.ble.device.Controller;
import com.solvenex.UnityGame;

import org.junit.Test;

import java.util.List;

public class ButtonsTest extends UnityGame {

    @Test
    public void sendsEachPressAndRelease() {
        connect();
        for (int keys : new int[] {0b00001, 0b10001, 0b10001, 0})
            controller.send(Controller.sensorPacket(0, 0, 0, keys, 0, 0));
        assertEquals(List.of("OnKey1ButtonEvent 1", "OnKey2ButtonEvent 0", "OnKey3ButtonEvent 0",
                "OnKey4ButtonEvent 0", "OnKey5ButtonEvent 0", "OnKey5ButtonEvent 1", "OnKey1ButtonEvent 0",
                "OnKey5ButtonEvent 0"), unity("OnKey"));
    }
}
