/*
 * Tests BleWrapper as a library caller drives it, with the service bound and Controller objects
 * answering through Robolectric's Bluetooth shadows. The @Before scans while A, B and A again
 * advertise, so the device list holds A then B, once each. connect() then links A by address and
 * clears the recorder. The tests check Recorder lines, the device list or what the Controller
 * received.
 */
package com.pelsanix.ble;

import static com.solvenex.UnityGame.idle;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.content.pm.PackageManager;

import com.pelsanix.ble.device.Controller;
import com.pelsanix.ble.device.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowApplication;

import java.util.ArrayList;
import java.util.List;

/** BleWrapper as a library caller uses it, with the real service bound and two controllers in reach. */
@RunWith(RobolectricTestRunner.class)
public class BleWrapperLibraryTest {

    private static final String A = "00:1A:7D:DA:71:01";
    private static final String B = "00:1A:7D:DA:71:0B";

    private final Recorder recorder = new Recorder();
    private BleWrapper wrapper;
    private Controller controller;

    @Before
    public void scan() {
        Phone.setUp(true);
        Activity game = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper = new BleWrapper(game, recorder);
        idle();
        controller = new Controller("G-Sensor VR", A);
        Controller other = new Controller("G-Sensor VR2", B);
        wrapper.startScan(0);
        controller.advertise();
        other.advertise();
        // A's second advertisement must not add a second entry, as the listing test expects.
        controller.advertise();
        idle();
    }

    private void connect() {
        assertTrue(wrapper.connectBleDevice(A));
        idle();
        recorder.events.clear();
    }

    @Test
    public void listsControllersAndConnectsByAddress() {
        List<String> listed = new ArrayList<>();
        for (BLEInfo info : wrapper.getDevArrayList())
            listed.add(info.m_BleAddress + " " + info.m_BleName + " " + info.m_BleState);
        // State 0 means listed only, in BLEInfo's numbering.
        assertEquals(List.of(A + " G-Sensor VR 0", B + " G-Sensor VR2 0"), listed);
        assertFalse(wrapper.connectBleDevice(""));
        assertFalse(wrapper.connectBleDevice("00:1A:7D:DA:71:09"));
        recorder.events.clear();
        // Lower case still matches the listed upper-case B, and connecting it is expected to end
        // at state 3, services discovered.
        assertTrue(wrapper.connectBleDevice(B.toLowerCase()));
        idle();
        assertEquals(List.of("eBleState_Connecting " + B, "eBleState_Connected " + B), recorder.events);
        assertEquals(3, wrapper.getDevArrayList().get(1).m_BleState);
    }

    @Test
    public void keepsTheControllerConnectingByIndexThroughANewScan() {
        // Connecting by index 0 takes A, the first one listed. The new scan then keeps only that
        // entry, still at state 3, while B, which does not advertise again, is gone.
        assertTrue(wrapper.connectBleDevice(0));
        wrapper.stopScan();
        wrapper.startScan(0);
        idle();
        assertEquals(1, wrapper.getDevArrayList().size());
        assertEquals(A, wrapper.getDevArrayList().get(0).m_BleAddress);
        assertEquals(3, wrapper.getDevArrayList().get(0).m_BleState);
    }

    @Test
    public void readsAndWritesTheControllersMac() {
        connect();
        byte[] mac = {1, 2, 3, 4, 5, 6};
        assertTrue(wrapper.readMacAddress(A));
        // A five-byte MAC is refused and leaves no event; the six-byte one is written.
        assertFalse(wrapper.setMacAddress(A, new byte[5]));
        assertTrue(wrapper.setMacAddress(A, mac));
        idle();
        // The read answers with the MAC the Controller took from its address A, before that MAC is
        // overwritten with 1 to 6.
        assertEquals(List.of("read mac " + A + " true 001a7dda7101", "write mac " + A + " true"), recorder.events);
        assertArrayEquals(mac, controller.mac());
    }

    @Test
    public void writesTheGivenVibration() {
        connect();
        assertTrue(wrapper.setVibrates(A, (byte) 0x40));
        assertEquals(0x40, controller.vibration());
    }

    @Test
    public void freeingStopsTheScanClosesLinksAndStopsListening() {
        connect();
        // After freeing, no service is bound, no LE scan runs, the controller can no longer send,
        // and a new controller's advertisement reaches nobody.
        wrapper.freeBleWrapper();
        ShadowApplication app = shadowOf(RuntimeEnvironment.getApplication());
        assertTrue(app.getBoundServiceConnections().isEmpty());
        assertTrue(shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
        assertFalse(controller.send(Controller.sensorPacket(0, 0, 0, 0, 0, 0)));
        new Controller("G-Sensor VR3", "00:1A:7D:DA:71:0C").advertise();
        idle();
        assertEquals(List.of(), recorder.events);

        // Without the BLE feature, a new wrapper reports init failed, and freeing that wrapper
        // adds no further event.
        shadowOf(RuntimeEnvironment.getApplication().getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, false);
        new BleWrapper(Robolectric.buildActivity(Activity.class).setup().get(), recorder).freeBleWrapper();
        assertEquals(List.of("init failed"), recorder.events);
    }
}
