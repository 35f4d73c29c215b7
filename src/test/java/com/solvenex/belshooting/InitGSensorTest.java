/*
 * Checks that InitGSensor, called twice with Bluetooth off, binds the service only once, starts
 * the system request to enable Bluetooth, and sends Unity no message.
 */
package com.solvenex.belshooting;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.solvenex.UnityGame;

import org.junit.Test;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.List;

public class InitGSensorTest extends UnityGame {

    @Test
    public void bindsTheServiceAndAsksToTurnBluetoothOn() {
        // Bluetooth being off is what makes the enable request expected.
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        ComBleWrapper.InitGSensor();
        ComBleWrapper.InitGSensor();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertEquals(1, app.getBoundServiceConnections().size());
        assertEquals(BluetoothAdapter.ACTION_REQUEST_ENABLE, app.getNextStartedActivity().getAction());
        assertEquals(List.of(), unity());
    }
}
