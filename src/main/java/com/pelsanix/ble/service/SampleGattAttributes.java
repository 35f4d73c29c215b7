package com.pelsanix.ble.service;

/**
 * GATT attributes the service uses, in the Bluetooth base UUID.
 */
public class SampleGattAttributes {

    public static final String HEART_RATE_MEASUREMENT = "00002a37-0000-1000-8000-00805f9b34fb";
    public static final String CLIENT_CHARACTERISTIC_CONFIG = "00002902-0000-1000-8000-00805f9b34fb";
    public static final String DEVICE_INFORMATION_SERVICE = "0000180a-0000-1000-8000-00805f9b34fb";
    public static final String FIRMWARE_REVISION = "00002a26-0000-1000-8000-00805f9b34fb";
    // the controller's service, its data (read, notify) and its command (write) characteristics
    public static final String FFF0_CHARACTERISTIC = "0000fff0-0000-1000-8000-00805f9b34fb";
    public static final String FFF1_CHARACTERISTIC = "0000fff1-0000-1000-8000-00805f9b34fb";
    public static final String FFF2_CHARACTERISTIC = "0000fff2-0000-1000-8000-00805f9b34fb";
}
