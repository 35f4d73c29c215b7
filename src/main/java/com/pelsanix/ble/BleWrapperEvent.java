/*
 * Callbacks through which BleWrapper reports scans, link states, sensor angles, keys, MAC results
 * and test-packet counts to its caller.
 */
package com.pelsanix.ble;

/**
 * What BleWrapper reports to its caller. Addresses name the controller each event comes from.
 */
public interface BleWrapperEvent {

    void onTestInfo(int timeGap, int lateCount, int packetIndex, int lostCount);

    void onInitBleWrapperFail();

    void onReadMacState(String mac, boolean bMacState, byte[] macAddress);

    void onWriteMacState(String mac, boolean bWriteMacSuccess);

    void onScaning(int times);

    void onBleDeviceState(BleWrapper.eBleState eBleConntState, String mac);

    /**
     * From one packet with x=1000, the tests expect 62 here and 1000 in OnGSensorInfoTwelve, that
     * is 1000/16 rounded down.
     */
    void OnGSensorInfo(String mac, int xDegree, int yDegree, int zDegree, int temperature, int ad);

    void OnGSensorInfoTwelve(String mac, int xDegree, int yDegree, int zDegree, int temperature, int ad);

    /**
     * After the first report, the tests expect -1 for each key unchanged since the last report.
     */
    void onKeyEevent(String macAddress, int iButton1, int iButton2, int iButton3, int iButton4, int iButton5);

    void onScanBleDev(String name, String address);

    void onGSensorRawData(String mac, byte[] rawdata);
}
