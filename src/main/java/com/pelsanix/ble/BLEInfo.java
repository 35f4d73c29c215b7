package com.pelsanix.ble;

/**
 * One controller in BleWrapper's device list.
 */
public class BLEInfo {

    public String m_BleAddress = "";

    public String m_BleName = "";

    // 0 listed, 1 connect requested, 2 GATT connected, 3 services discovered
    public int m_BleState = 0;
}
