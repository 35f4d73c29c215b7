/*
 * Turns each BleWrapperEvent callback into one line appended to events, so a test can compare the
 * whole ordered history with one assertEquals. Byte arrays appear as lower-case hex; for example,
 * the MAC of 00:1A:7D:DA:71:01 appears as 001a7dda7101.
 */
package com.pelsanix.ble;

import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;

/** Writes down each event BleWrapper reports, as text. */
class Recorder implements BleWrapperEvent {

    /**
     * Tests clear this after their setup, so only their own events are compared.
     */
    final List<String> events = new ArrayList<>();

    /**
     * The time gap is left out, so the expected lines do not depend on timing.
     */
    public void onTestInfo(int time, int lateCount, int index, int lostCount) {
        events.add("test late " + lateCount + " index " + index + " lost " + lostCount);
    }

    public void onInitBleWrapperFail() {
        events.add("init failed");
    }

    public void onReadMacState(String mac, boolean ok, byte[] macAddress) {
        events.add("read mac " + mac + " " + ok + " " + HexFormat.of().formatHex(macAddress));
    }

    public void onWriteMacState(String mac, boolean ok) {
        events.add("write mac " + mac + " " + ok);
    }

    public void onScaning(int times) {
        events.add("scanning " + times);
    }

    /**
     * The enum constant's name, for example eBleState_Connected, followed by the address.
     */
    public void onBleDeviceState(BleWrapper.eBleState state, String mac) {
        events.add(state + " " + mac);
    }

    public void OnGSensorInfo(String mac, int x, int y, int z, int temperature, int ad) {
        events.add("8 bit " + mac + " " + x + "," + y + "," + z + " " + temperature + " " + ad);
    }

    public void OnGSensorInfoTwelve(String mac, int x, int y, int z, int temperature, int ad) {
        events.add("12 bit " + mac + " " + x + "," + y + "," + z + " " + temperature + " " + ad);
    }

    /**
     * The address is left out; the key tests use a single controller.
     */
    public void onKeyEevent(String mac, int key1, int key2, int key3, int key4, int key5) {
        events.add("keys " + key1 + "," + key2 + "," + key3 + "," + key4 + "," + key5);
    }

    public void onScanBleDev(String name, String address) {
        events.add("found " + address + " " + name);
    }

    public void onGSensorRawData(String mac, byte[] rawdata) {
        events.add("raw " + mac + " " + HexFormat.of().formatHex(rawdata));
    }
}
