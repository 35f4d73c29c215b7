package com.pelsanix.ble.service;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;

/**
 * One scanned device in BluetoothLeService's list, with its link.
 */
public class BLEObj {

    public BluetoothDevice m_BluetoothDevice = null;

    public BluetoothGatt m_BluetoothGatt = null;

    public BluetoothGattCharacteristic m_NotifyCharacteristic = null;

    // true: FFF2 writes wait for the device's response
    public boolean m_bAck = true;

    // 1 connected, 2 services found, 3 connect timeout, -1 disconnected
    public int m_state = 0;
}
