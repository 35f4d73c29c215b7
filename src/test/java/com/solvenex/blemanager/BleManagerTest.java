/*
 * Checks that initBLEManager tells Unity Yes while Bluetooth is on and No after it is switched
 * off, one message per call, without any connect first.
 */
package com.solvenex.blemanager;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;

import com.solvenex.UnityGame;

import org.junit.Test;

import java.util.List;

public class BleManagerTest extends UnityGame {

    @Test
    public void reportsWhetherBluetoothIsOn() {
        BleManager.initBLEManager();
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(false);
        BleManager.initBLEManager();
        assertEquals(List.of("OnCONNECTNotificationEvent Yes", "OnCONNECTNotificationEvent No"), unity());
    }
}
