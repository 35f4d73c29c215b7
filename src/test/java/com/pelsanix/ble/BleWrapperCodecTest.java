/*
 * Tests BleWrapper's decoding by sending, through the activity, the broadcasts the service would
 * send, and idling the main looper after each one so the Recorder holds the results before an
 * assert. The @Before lists controller A, marks its services discovered and then clears the
 * recorder, so each test sees only what its own packets cause.
 */
package com.pelsanix.ble;

import static com.pelsanix.ble.service.BluetoothLeService.ACTION_DATA_AVAILABLE;
import static com.pelsanix.ble.service.BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED;
import static com.pelsanix.ble.service.BluetoothLeService.ACTION_SCAN_DEV_INFO;
import static com.pelsanix.ble.service.BluetoothLeService.ADDRESS_DATA;
import static com.pelsanix.ble.service.BluetoothLeService.DEV_NAME_DATA;
import static com.pelsanix.ble.service.BluetoothLeService.READ_DATA;
import static com.solvenex.UnityGame.idle;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;
import android.content.Intent;

import com.pelsanix.ble.device.Controller;
import com.pelsanix.ble.device.Phone;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowLog;

import java.util.List;

/** The codec under BleWrapper, fed as BluetoothLeService's broadcasts feed it. */
@RunWith(RobolectricTestRunner.class)
public class BleWrapperCodecTest {

    private static final String A = "00:1A:7D:DA:71:01";

    private final Recorder recorder = new Recorder();
    private Activity game;
    private BleWrapper wrapper;

    @Before
    public void listAndConnectController() {
        Phone.setUp(true);
        game = Robolectric.buildActivity(Activity.class).setup().get();
        wrapper = new BleWrapper(game, recorder);
        // The scan broadcast must come first: packets from an address not in the list are dropped,
        // as dropsDataFromAnUnlistedAddress shows.
        feed(A, new Intent(ACTION_SCAN_DEV_INFO).putExtra(DEV_NAME_DATA, "G-Sensor VR"));
        feed(A, new Intent(ACTION_GATT_SERVICES_DISCOVERED));
        recorder.events.clear();
    }

    private void feed(String address, Intent intent) {
        game.sendBroadcast(intent.putExtra(ADDRESS_DATA, address));
        idle();
    }

    private void packet(String address, byte[] data) {
        feed(address, new Intent(ACTION_DATA_AVAILABLE).putExtra(READ_DATA, data));
    }

    @Test
    public void decodesSensorPacketsInEachDataType() {
        // Bytes 47 03e8 fe0c 07ff 00 fb c8 are 'G', x=1000, y=-500, z=2047, no keys, temperature
        // -5 and ad 200, which is the hex the raw event expects.
        byte[] sensor = Controller.sensorPacket(1000, -500, 2047, 0, -5, 200);
        // In the starting data type, one packet gives the 8-bit event, the 12-bit event and the
        // first key report; after the switch to raw, only the raw event follows.
        packet(A, sensor);
        wrapper.setGSensorData(BleWrapper.eDataType.eDataType_rawdata);
        packet(A, sensor);
        assertEquals(List.of("8 bit " + A + " 62,-32,127 -5 200", "12 bit " + A + " 1000,-500,2047 -5 200",
                "keys 0,0,0,0,0", "raw " + A + " 4703e8fe0c07ff00fbc8"), recorder.events);
    }

    @Test
    public void reportsKeysOnChangeOnly() {
        // 0b00100 is key 3. Its press reports 0,0,1,0,0, the repeat reports nothing, and the
        // release reports 0 for key 3 and -1 for the unchanged keys.
        for (int keys : new int[] {0b00100, 0b00100, 0})
            packet(A, Controller.sensorPacket(0, 0, 0, keys, 0, 0));
        recorder.events.removeIf(event -> !event.startsWith("keys"));
        assertEquals(List.of("keys 0,0,1,0,0", "keys -1,-1,0,-1,-1"), recorder.events);
    }

    @Test
    public void dropsDataFromAnUnlistedAddress() {
        packet("00:1A:7D:DA:71:09", Controller.sensorPacket(1, 2, 3, 1, 0, 0));
        assertEquals(List.of(), recorder.events);
    }

    @Test
    public void countsLateAndLostTestPackets() throws InterruptedException {
        wrapper.setTestTimes(100);
        // The test expects indexes 1, 2 and 4 from these last bytes. After the 200 ms pause,
        // packet 4 counts as late, and the missing index 3 counts as one lost.
        packet(A, new byte[] {'U', 'R', 0, 0, 1});
        packet(A, new byte[] {'U', 'R', 0, 0, 2});
        Thread.sleep(200);
        packet(A, new byte[] {'U', 'R', 0, 0, 4});
        assertEquals(List.of("test late 0 index 1 lost 0", "test late 0 index 2 lost 0",
                "test late 1 index 4 lost 1"), recorder.events);
    }

    @Test
    public void writesBuffersAsHexText() {
        byte[] buffer = {1, (byte) 0xA0, (byte) 0xFF};
        assertEquals("01 A0 FF", wrapper.getBufferString(buffer));
        assertNull(wrapper.getBufferString(null));
        // Empty and null buffers both give null, while printfBuffer logs an empty buffer as an
        // empty line.
        assertNull(wrapper.getBufferString(new byte[0]));
        wrapper.printfBuffer("Buffer", buffer);
        wrapper.printfBuffer("Buffer", new byte[0]);
        assertEquals("01 A0 FF", ShadowLog.getLogsForTag("Buffer").get(0).msg);
        assertEquals("", ShadowLog.getLogsForTag("Buffer").get(1).msg);
    }
}
