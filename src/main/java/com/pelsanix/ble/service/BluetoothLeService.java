/*
 * Runs a bound Android service that scans for named BLE devices, connects to them over GATT and
 * exchanges bytes with one vendor service, reporting each step to the app through broadcast
 * intents. Scan results become BLEObj entries in listBTDevice, which is the shared state for the
 * rest: connectDevice stores each entry's BluetoothGatt there, and the GATT callbacks find their
 * entry again through that gatt object. A connection goes connect, discover services, request the
 * FFF1 read, then enable FFF1 notifications, and only after discovery does the entry reach state
 * 2. Incoming values and write echoes are broadcast as ACTION_DATA_AVAILABLE with the device
 * address.
 */
package com.pelsanix.ble.service;

import android.app.Service;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothManager;
import android.bluetooth.BluetoothProfile;
import android.content.Context;
import android.content.Intent;
import android.os.Binder;
import android.os.Handler;
import android.os.IBinder;
import android.util.Log;

import java.util.ArrayList;
import java.util.Timer;
import java.util.TimerTask;
import java.util.UUID;

/**
 * Service for managing connection and data communication with a GATT server
 * hosted on a given Bluetooth LE device.
 */
public class BluetoothLeService extends Service {

    private final static String TAG = BluetoothLeService.class.getName();
    private BluetoothManager mBluetoothManager = null;
    private BluetoothAdapter mBluetoothAdapter = null;

    private String m_strCurAddress = null; // current connected device's mac address
    private int m_iConnecting=0; // device is connecting? value: 1 is connecting, 0 is not
    private String m_strVersion=""; // device's version

    private BLEObj m_curObj=new BLEObj();


    /**
     * Broadcast action names used with sendBroadcast below; every broadcast carries ADDRESS_DATA
     * except ACTION_SCAN_DEV_TIMER, which carries SCAN_COUNT instead.
     */
    public final static String ACTION_GATT_CONNECTED = "com.pelsanix.bluetooth.le.ACTION_GATT_CONNECTED";
    public final static String ACTION_GATT_DISCONNECTED = "com.pelsanix.bluetooth.le.ACTION_GATT_DISCONNECTED";
    public final static String ACTION_GATT_SERVICES_DISCOVERED = "com.pelsanix.bluetooth.le.ACTION_GATT_SERVICES_DISCOVERED";
    public final static String ACTION_DATA_AVAILABLE = "com.pelsanix.bluetooth.le.ACTION_DATA_AVAILABLE";
    public final static String ACTION_GATT_CONNECTED_FAIL = "com.pelsanix.bluetooth.le.ACTION_GATT_CONNECTED_FAIL";
    public final static String ACTION_SCAN_DEV_INFO = "com.pelsanix.bluetooth.le.ACTION_SCAN_DEV_INFO";
    public final static String ACTION_SCAN_DEV_TIMER = "com.pelsanix.bluetooth.le.ACTION_SCAN_DEV_TIMER";

    /**
     * Extra keys: READ_DATA holds bytes from FFF1 (read answers and notifications), WRITE_DATA the
     * FFF2 value echoed after a write, and SCAN_COUNT the ticks left in a scan countdown.
     */
    public final static String READ_DATA = "com.pelsanix.bluetooth.le.READ_DATA";
    public final static String WRITE_DATA = "com.pelsanix.bluetooth.le.WRITE_DATA";
    public final static String ADDRESS_DATA = "ADDRESS_DATA";
    public final static String DEV_NAME_DATA = "DEV_NAME_DATA";
    public final static String SCAN_COUNT = "SCAN_COUNT";
    public final static String AUTO_CONNECT = "AUTO_CONNECT";
    public final static String NEXT_RECONNECT = "NEXT_RECONNECT";
    public final static String GET_VERSION = "GET_VERSION";
    public final static String GET_ACK = "GET_ACK";


    /**
     * Parsed once from SampleGattAttributes strings. UUID_FFF0_CHARACTERISTIC is passed to
     * getService, so it names the vendor service; FFF1 is the characteristic read and notified,
     * FFF2 the one written, and the device information UUID is also used as a service in
     * readVersion.
     */
    public final static UUID UUID_HEART_RATE_MEASUREMENT =
            UUID.fromString(SampleGattAttributes.HEART_RATE_MEASUREMENT);

    public final static UUID UUID_FFF0_CHARACTERISTIC =
            UUID.fromString(SampleGattAttributes.FFF0_CHARACTERISTIC);

    public final static UUID UUID_FFF1_CHARACTERISTIC =
            UUID.fromString(SampleGattAttributes.FFF1_CHARACTERISTIC);

    public final static UUID UUID_FFF2_CHARACTERISTIC =
            UUID.fromString(SampleGattAttributes.FFF2_CHARACTERISTIC);

    public final static UUID UUID_DEVICE_INFORMATION_SERVICE_CHARACTERISTIC =
            UUID.fromString(SampleGattAttributes.DEVICE_INFORMATION_SERVICE);

    public final static UUID UUID_FIRMWARE_REVISION_CHARACTERISTIC =
            UUID.fromString(SampleGattAttributes.FIRMWARE_REVISION);


    public Handler mHandler = new Handler();

    /**
     * Holds one BLEObj per scanned address and is the only place a BluetoothGatt is kept; lookups
     * go by index, device, address or gatt. GetBTDeviceList returns this list itself, not a copy.
     */
    public ArrayList<BLEObj> listBTDevice = new ArrayList<BLEObj>(); // used to store found devices.

    /* The most important thing BlueTooth le communication is GattCallback */
    private final BluetoothGattCallback mGattCallback = new BluetoothGattCallback() {
        // All three connectDevice overloads pass this one callback to connectGatt, so each method
        // finds its BLEObj from the gatt argument. On connection the entry gets state 1 and
        // discovery starts; on a disconnect or failure the gatt is closed, the entry gets state -1
        // and ACTION_GATT_DISCONNECTED is broadcast.
        @Override
        public void onConnectionStateChange(BluetoothGatt gatt, int status, int newState) {
            String intentAction;
            Log.e(TAG, "onConnectionStateChange received: " + status+ " newState = " +newState);

            // Only a success status with CONNECTED or DISCONNECTED returns early. Every other
            // case, including any non-success status and an unexpected newState, is logged and
            // then, with the gatt closed, reported below as a disconnect with state -1.
            switch (status) {
                case BluetoothGatt.GATT_SUCCESS:
                    if (newState == BluetoothProfile.STATE_CONNECTED) {
                        intentAction = ACTION_GATT_CONNECTED;
                        // State 1 is stored before the broadcast so a receiver reading the list
                        // already sees it; the entry is found by address, ignoring case.
                        setListItemState(gatt.getDevice().getAddress(), 1); // device connected!
                        broadcastUpdate(intentAction, gatt.getDevice().getAddress());
                        Log.e(TAG, "Connected to GATT server.");
                        // Discovery runs asynchronously and its answer arrives in
                        // onServicesDiscovered; the logged boolean only says whether the request
                        // was accepted.
                        Log.e(TAG, "Attempting to start service discovery:" + gatt.discoverServices());
                        return;
                    } else if (newState == BluetoothProfile.STATE_DISCONNECTED) {
                        // close must run first: it finds the entry by this gatt, then disconnects,
                        // closes and nulls m_BluetoothGatt. setListItemState and the broadcast go
                        // by address, so they still work afterwards.
                        close(gatt);
                        intentAction = ACTION_GATT_DISCONNECTED;
                        Log.e(TAG, "Disconnected from GATT server.");
                        setListItemState(gatt.getDevice().getAddress(), -1); // device disconnected!
                        broadcastUpdate(intentAction, gatt.getDevice().getAddress());
                        return;
                    } else {
                        Log.e(TAG, "newState=" + newState);
                    }
                    break;
                case 0x85: // GATT_ERROR, which the SDK no longer declares
                    Log.e(TAG, "GATT ERROR");
                    break;
                case 0x01:
                    Log.e(TAG, "GATT CONN L2C FAILURE");
                    break;
                case 0x08:
                    Log.e(TAG, "GATT CONN TIMEOUT");
                    break;
                case 0x13:
                    Log.e(TAG, "GATT CONN TERMINATE PEER USER");
                    break;
                case 0x16:
                    Log.e(TAG, "GATT CONN TERMINATE LOCAL HOST");
                    break;
                case 0x22:
                    Log.e(TAG, "GATT CONN LMP TIMEOUT");
                    break;
                case 0x3E:
                    Log.e(TAG, "GATT CONN FAIL ESTABLISH");
                    break;
                case 0x100:
                    Log.e(TAG, "GATT CONN CANCEL ");
                    break;
                default:
                    Log.e(TAG, "UNKNOWN (" + status + ")");
                    break;
            }
            // Reached by every case that broke out of the switch. When this gatt is no longer the
            // entry's m_BluetoothGatt, for example after connectDevice replaced it, close finds no
            // entry and only logs.
            close(gatt);
            intentAction = ACTION_GATT_DISCONNECTED;
            Log.e(TAG, "Disconnected from GATT server.");
            setListItemState(gatt.getDevice().getAddress(), -1); // device disconnected!
            broadcastUpdate(intentAction, gatt.getDevice().getAddress());
        }

        // Picks the write type for FFF2, starts the FFF1 read and notify sequence through
        // ReadData, and only then marks the entry as ready. A failed status, a missing service or
        // a missing FFF2 returns with no broadcast, leaving the entry at state 1.
        @Override
        public void onServicesDiscovered(BluetoothGatt gatt, int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                Log.e(TAG, "Service discovered " + status);
                BluetoothGattService Service=gatt.getService(UUID_FFF0_CHARACTERISTIC);
                if (Service==null){
                    Log.e(TAG, "service not found!");
                    return;
                }

                BluetoothGattCharacteristic characteristic=Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
                if (characteristic==null){
                    Log.e(TAG, "char not found!");
                    return;
                }

                int iType=characteristic.getProperties();
                // cur is null when this gatt isn't stored in any entry, so each branch checks it;
                // m_bAck later picks the write type in writeCharacteristic.
                BLEObj cur=getBleObjItem(gatt);
                // Only a characteristic whose write properties are WRITE_NO_RESPONSE (0x04) alone
                // gets unacknowledged writes, whatever else, such as READ or NOTIFY, it offers. A
                // mixed value such as WRITE|WRITE_NO_RESPONSE (0x08|0x04 = 0x0C) falls to the else
                // branch, so it gets acknowledged writes, the same as WRITE (0x08) alone.
                if (BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE==(iType & (BluetoothGattCharacteristic.PROPERTY_WRITE|BluetoothGattCharacteristic.PROPERTY_WRITE_NO_RESPONSE))){
                    if (cur!=null) cur.m_bAck=false;
                } else if (BluetoothGattCharacteristic.PROPERTY_WRITE==iType){
                    if (cur!=null) cur.m_bAck=true;
                } else {
                    if (cur!=null) cur.m_bAck=true;
                }


                // Blocks the callback thread for 500 ms before ReadData issues the FFF1 requests.
                try {
                    Thread.sleep(500);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }

                // Only once the FFF1 read is requested (the notification follows its answer)
                // does the entry get this gatt. Then the connect counter is reset, the device
                // becomes the current address and gets state 2, and
                // ACTION_GATT_SERVICES_DISCOVERED is broadcast.
                if (ReadData(gatt)) {
                    // cur is taken again from the list; the entry must hold the very
                    // BluetoothDevice object this gatt reports, since the first test compares
                    // references.
                    for (int i=0;i<listBTDevice.size();i++) {
                        if (gatt.getDevice()==listBTDevice.get(i).m_BluetoothDevice) {
                            cur=listBTDevice.get(i);

                            if (cur.m_BluetoothDevice.equals(gatt.getDevice())) {
                                cur.m_BluetoothGatt = gatt;
                                // m_connectCounts and m_curAddress are what checkEvent reads when
                                // its timer fires.
                                m_connectCounts=0;
                                m_curAddress=gatt.getDevice().getAddress();
                                setListItemState(gatt.getDevice().getAddress(), 2); // device has been found!
                                broadcastUpdate(ACTION_GATT_SERVICES_DISCOVERED, gatt.getDevice().getAddress());
                                // mScanTimes is above 0 only while a countdown runs, so an endless
                                // scan (-1) is not touched here. Only the countdown is cancelled
                                // and receivers get SCAN_COUNT 0; stopLeScan is not called here.
                                if (mScanTimes>0) {
                                    stopScanTimer();
                                    broadcastUpdateScanTimer(0);
                                }
                                return;
                            }
                        }
                    }
                } else
                    Log.e(TAG, "ReadData failed.");
            } else {
                Log.e(TAG, "onServicesDiscovered received: " + status);
            }
        }

        // FFF1 answers are broadcast with READ_DATA; any other read, such as the firmware revision
        // from readVersion, is broadcast with the address only. A failed read is not broadcast but
        // still lets the deferred notification start.
        @Override
        public void onCharacteristicRead(BluetoothGatt gatt,
                                         BluetoothGattCharacteristic characteristic,
                                         int status) {
            if (status == BluetoothGatt.GATT_SUCCESS) {
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt);
            }
            // ReadData left the notification to here: the stack refuses the descriptor write
            // while the read is outstanding.
            BLEObj btDevice=getBleObjItem(gatt);
            // Compared by reference: ReadData stored the same object it took from the discovered
            // service, so only the FFF1 read triggers this.
            if (btDevice!=null && btDevice.m_NotifyCharacteristic==characteristic)
                setCharacteristicNotification(gatt, characteristic, true);
        }

        // Fires after a queued FFF2 write; the broadcast echoes the characteristic's value under
        // WRITE_DATA. A failed write is only logged, so receivers hear nothing of it.
        @Override
        public void onCharacteristicWrite(BluetoothGatt gatt,
                                          BluetoothGattCharacteristic characteristic, int status) {
            if (status==BluetoothGatt.GATT_SUCCESS)
                broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt);
            else
                Log.e(TAG,"InWrite fail");
        }

        // Results of the descriptor writes made by setCharacteristicNotification land here and are
        // ignored; whether notifications really started shows only in later
        // onCharacteristicChanged calls.
        @Override
        public void onDescriptorWrite(BluetoothGatt gatt, BluetoothGattDescriptor descriptor, int status) {
        }

        // FFF1 notifications arrive here once enabled and reach receivers as READ_DATA, in the
        // same intent form as read answers.
        @Override
        public void onCharacteristicChanged(BluetoothGatt gatt, BluetoothGattCharacteristic characteristic) {
            broadcastUpdate(ACTION_DATA_AVAILABLE, characteristic, gatt);
        }
    };

    /**
     * Sends an action with only the device address, then sleeps 10 ms, so each call blocks its
     * caller, GATT callbacks included, for that long.
     */
    private void broadcastUpdate(final String action, String strAddress) {
        final Intent intent = new Intent(action);
        intent.putExtra(ADDRESS_DATA, strAddress);
        sendBroadcast(intent);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports one newly scanned device; onLeScan calls it only for a non-null name and an address
     * not yet in the list.
     */
    private void broadcastUpdateScanDevInfo(String strDevName, String strAddress) {
        final Intent intent = new Intent(ACTION_SCAN_DEV_INFO);
        intent.putExtra(DEV_NAME_DATA, strDevName);
        intent.putExtra(ADDRESS_DATA, strAddress);
        sendBroadcast(intent);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Reports the countdown value; 0 means the countdown ended, either at its last tick or because
     * a device finished discovery.
     */
    private void broadcastUpdateScanTimer(int nCount) {
        final Intent intent = new Intent(ACTION_SCAN_DEV_TIMER);
        intent.putExtra(SCAN_COUNT, nCount);
        sendBroadcast(intent);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
    }

    /**
     * Builds ACTION_DATA_AVAILABLE for a characteristic. With no entry for the gatt, for example
     * after close nulled m_BluetoothGatt, nothing is sent; characteristics other than FFF1 and
     * FFF2 are sent with the address alone.
     */
    private void broadcastUpdate(final String action,final BluetoothGattCharacteristic characteristic,BluetoothGatt gatt) {
        final Intent intent = new Intent(action);
        BLEObj btdevice=getBleObjItem(gatt);
        if (btdevice==null)
            return;

        intent.putExtra(ADDRESS_DATA, btdevice.m_BluetoothDevice.getAddress());

        final byte[] data = characteristic.getValue();
        if (UUID_FFF1_CHARACTERISTIC.equals(characteristic.getUuid())){ // read method for special device
            intent.putExtra(READ_DATA, data);
        }

        if (UUID_FFF2_CHARACTERISTIC.equals(characteristic.getUuid())){ // write method for special device
            intent.putExtra(WRITE_DATA, data);
        }
        sendBroadcast(intent);
    }


    /**
     * Returned from onBind so a client in the same process can reach this service's methods
     * directly through getService.
     */
    public class LocalBinder extends Binder {
        public BluetoothLeService getService() {
            return BluetoothLeService.this;
        }
    }

    @Override
    public IBinder onBind(Intent intent) {
        return mBinder;
    }

    /**
     * closeAll also empties listBTDevice, so after unbinding, devices must be scanned again before
     * connectDevice can find them.
     */
    @Override
    public boolean onUnbind(Intent intent) {
        // After using a given device, you should make sure that
        // BluetoothGatt.close() is called
        // such that resources are cleaned up properly.  In this particular example,
        // close() is
        // invoked when the UI is disconnected from the Service.
        closeAll();
        return super.onUnbind(intent);
    }

    /**
     * Created once per service instance; every onBind call returns this same binder.
     */
    private final IBinder mBinder = new LocalBinder();

    /**
     * Initializes a reference to the local Bluetooth adapter.
     *
     * @return Return true if the initialization is successful.
     */
    public boolean initialize() {
        // For API level 18 and above, get a reference to BluetoothAdapter through
        // BluetoothManager.
        if (mBluetoothManager == null) {
            // The manager is fetched only on the first call; the adapter is fetched again on every
            // call. Most methods return early while mBluetoothAdapter is null, and
            // startScanBleDevice and stopScanBleDevice use it directly, so initialize must succeed
            // first.
            Log.e(TAG, "BluetoothLeService V 1.0.16");
            mBluetoothManager = (BluetoothManager) getSystemService(Context.BLUETOOTH_SERVICE);
            if (mBluetoothManager == null) {
                Log.e(TAG, "Unable to initialize BluetoothManager.");
                return false;
            }
        }

        mBluetoothAdapter = mBluetoothManager.getAdapter();
        if (mBluetoothAdapter == null) {
            Log.e(TAG, "Unable to obtain a BluetoothAdapter.");
            return false;
        }

        return true;
    }

    /**
     * Reset to 0 once discovery completes; checkEvent treats 0 as a first connection attempt.
     */
    private int m_connectCounts=0; // connection attempts
    /**
     * Address of the device that last finished discovery; checkEvent looks it up and then clears
     * it.
     */
    private String m_curAddress="";

    /**
     * Stops FFF1 notifications, then asks the stack to drop the link; the gatt stays stored in the
     * entry, and the outcome arrives in onConnectionStateChange, which closes it. close and
     * closeAll call this while already holding the service's monitor, which Java lets the same
     * thread enter again.
     */
    private synchronized void disconnect(BluetoothGatt btGatt) {
        if (mBluetoothAdapter == null || btGatt == null) {
            Log.e(TAG, "disconnect fail bluetoothGatt not initialized");
            return;
        }

        BLEObj btdevice=getBleObjItem(btGatt);
        if (btdevice==null) {
            Log.e(TAG, "BLEObj is not found!");
            return;
        }

        Log.e(TAG, "Try Disconnecting");
        StopReadData(btGatt);
        btGatt.disconnect();
        btdevice.m_NotifyCharacteristic=null;
    }

    /**
     * Looks up the entry by btGatt, then acts on the entry's m_BluetoothGatt, the same object by
     * that lookup. The 100 ms sleep separates the disconnect request from BluetoothGatt.close.
     * Afterwards m_BluetoothGatt is null, so later callbacks for that gatt find no entry. A null
     * btGatt only logs, which connectDevice relies on for an entry that has no gatt yet.
     */
    public synchronized void close(BluetoothGatt btGatt) {
        if (mBluetoothAdapter == null || btGatt == null) {
            Log.e(TAG, "disconnect fail bluetoothGatt not initialized");
            return;
        }

        BLEObj btdevice=getBleObjItem(btGatt);
        if (btdevice==null) {
            Log.e(TAG, "BLEObj is not found!");
            return;
        }

        if (btdevice.m_BluetoothGatt!=null) {
            disconnect(btdevice.m_BluetoothGatt);
            try {
                Thread.sleep(100);
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            btdevice.m_BluetoothGatt.close();
            btdevice.m_BluetoothGatt=null;
        }
    }

    /**
     * Walks the list backwards so each remove leaves the indexes still to visit in place; with
     * three entries, removing index 2 leaves 0 and 1 where they were. Null entries are skipped by
     * the loop and dropped by the final clear, so the list ends empty whenever the adapter is set.
     */
    public synchronized void closeAll(){
        if (mBluetoothAdapter==null)  return;

        BLEObj btdevice;
        for (int i=listBTDevice.size()-1;i>=0;i--){
            btdevice=listBTDevice.get(i);
            if (btdevice!=null){
                if (btdevice.m_BluetoothGatt!=null) {
                    disconnect(btdevice.m_BluetoothGatt);
                    try {
                        Thread.sleep(100);
                    } catch (InterruptedException e) {
                        e.printStackTrace();
                    }
                    btdevice.m_BluetoothGatt.close();
                    btdevice.m_BluetoothGatt=null;
                }
                listBTDevice.remove(btdevice);
            }
        }
        listBTDevice.clear();
    }
    /**
     * Request a read on a given {@code BluetoothGattCharacteristic}. The read result is reported
     * asynchronously through the {@code BluetoothGattCallback#onCharacteristicRead(android.bluetooth.BluetoothGatt, android.bluetooth.BluetoothGattCharacteristic, int)}
     * callback.
     *
     * @param characteristic The characteristic to read from.
     */
    public void readCharacteristic(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic) {
        // Only requests the read; the boolean from BluetoothGatt.readCharacteristic is discarded,
        // so a refused request shows up only as a missing onCharacteristicRead.
        if (mBluetoothAdapter == null || btGatt == null) {
            Log.w(TAG, "readCharacteristic BluetoothAdapter not initialized");
            return;
        }

        btGatt.readCharacteristic(characteristic);
    }

    public BluetoothGattCharacteristic writeCharacteristic(BluetoothGatt btGatt,BluetoothGattCharacteristic characteristic,byte[] byData) {
        // Only the UUID of the characteristic parameter is checked; the characteristic written is looked up from the service.
        if (btGatt == null) {
            // Returns null when the gatt has no entry, the vendor service or FFF2 is missing, or
            // the argument isn't FFF2; otherwise returns the service's FFF2 object after queueing
            // the write.
            Log.w(TAG, "BluetoothGatt not initialized");
            return null;
        }

        BLEObj btDevice=getBleObjItem(btGatt);
        if (btDevice==null) {
            Log.w(TAG, "BLEObj not found!");
            return null;
        }

        BluetoothGattService Service=btGatt.getService(UUID_FFF0_CHARACTERISTIC);
        if (Service==null){
            Log.e(TAG, "service not found!");
            return null;
        }

        BluetoothGattCharacteristic Char=Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
        if (Char==null){
            Log.e(TAG, "char not found!");
            return null;
        }

        if (!UUID_FFF2_CHARACTERISTIC.equals(characteristic.getUuid())) // write method for special device
            return null;

        // m_bAck, set in onServicesDiscovered from FFF2's properties, chooses between acknowledged
        // and unacknowledged writes.
        Char.setValue(byData);
        if (btDevice.m_bAck)
            Char.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);// PROPERTY_WRITE (Mandatory)
        else
            Char.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE); // PROPERTY_WRITE_NO_RESPONSE

        // The boolean result of the request is ignored and the method then blocks 30 ms, so Char
        // is returned whether or not the stack accepted the write.
        btGatt.writeCharacteristic(Char);
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        return Char;
    }

    /**
     * Performs the same write as writeCharacteristic, then checks that FFF1 exists; if that check
     * fails, null is returned although the write was already issued. Nothing is read here: any
     * answer reaches receivers through onCharacteristicChanged or onCharacteristicRead.
     */
    public BluetoothGattCharacteristic writeReadCharacteristic(BluetoothGatt btGatt,BluetoothGattCharacteristic characteristic,byte[] byData) {
        // Only the UUID of the characteristic parameter is checked; the characteristic written is looked up from the service.
        if (btGatt == null) {
            Log.w(TAG, "BluetoothGatt not initialized");
            return null;
        }

        BLEObj btDevice=getBleObjItem(btGatt);
        if (btDevice==null) {
            Log.w(TAG, "BLEObj not found!");
            return null;
        }

        BluetoothGattService Service=btGatt.getService(UUID_FFF0_CHARACTERISTIC);
        if (Service==null){
            Log.e(TAG, "service not found!");
            return null;
        }

        BluetoothGattCharacteristic Char=Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
        if (Char==null){
            Log.e(TAG, "char not found!");
            return null;
        }

        if (!UUID_FFF2_CHARACTERISTIC.equals(characteristic.getUuid())) // write method for special device
            return null;

        Char.setValue(byData);
        if (btDevice.m_bAck)
            Char.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_DEFAULT);// PROPERTY_WRITE (Mandatory)
        else
            Char.setWriteType(BluetoothGattCharacteristic.WRITE_TYPE_NO_RESPONSE); // PROPERTY_WRITE_NO_RESPONSE

        btGatt.writeCharacteristic(Char);
        try {
            Thread.sleep(30);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        BluetoothGattCharacteristic responseChar=Service.getCharacteristic(UUID_FFF1_CHARACTERISTIC);
        if (responseChar==null){
            Log.e(TAG, "char not found!");
            return null;
        }

        return Char;
    }


    /**
     * Enables or disables notification on a give characteristic.
     *
     * @param characteristic Characteristic to act on.
     * @param enabled        If true, enable notification.  False otherwise.
     */
    public void setCharacteristicNotification(BluetoothGatt btGatt, BluetoothGattCharacteristic characteristic,
                                              boolean enabled) {
        if (mBluetoothAdapter == null || btGatt == null) {
            Log.w(TAG, "setCharacteristicNotification BluetoothAdapter not initialized");
            return;
        }

        // Turns local delivery to onCharacteristicChanged on or off for any characteristic; the
        // remote device is told only through the descriptor writes below, made for FFF1 and the
        // heart-rate characteristic alone.
        btGatt.setCharacteristicNotification(characteristic, enabled);

        if (UUID_FFF1_CHARACTERISTIC.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            // Replaced by the next setValue before the write, so only the notification enable or
            // disable value reaches the device.
            descriptor.setValue(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE);
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            btGatt.writeDescriptor(descriptor);
        }

        if (UUID_HEART_RATE_MEASUREMENT.equals(characteristic.getUuid())) {
            BluetoothGattDescriptor descriptor = characteristic.getDescriptor(
                    UUID.fromString(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG));
            descriptor.setValue(enabled ? BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE : BluetoothGattDescriptor.DISABLE_NOTIFICATION_VALUE);
            btGatt.writeDescriptor(descriptor);
        }
    }

    /**
     * Checks the same conditions writeCharacteristic checks, so true means the FFF2 write was
     * requested, not delivered; the caller is blocked about 40 ms, 30 inside writeCharacteristic
     * and 10 here. Before discovery getService finds nothing and false is returned.
     */
    public boolean WriteData(BluetoothGatt gatt,byte[] byVRCommand){
        if (gatt==null) return false;
        BLEObj btDevice=getBleObjItem(gatt);
        if (btDevice==null)
            return false;
        BluetoothGattService Service=gatt.getService(UUID_FFF0_CHARACTERISTIC);
        if (Service==null)
            return false;
        BluetoothGattCharacteristic Char=Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
        if (Char==null)
            return false;

        writeCharacteristic(gatt, Char, byVRCommand);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {e.printStackTrace();}
        return true;
    }

    /**
     * Finds the entry by exact, case-sensitive address, unlike setListItemState and
     * checkBluetoothDevice, which ignore case; an address in other case returns false. Also false
     * while the entry has no gatt, that is before connectDevice or after close.
     */
    public boolean WriteData(String address,byte[] byVRCommand){
        if (address==null) return false;
        BLEObj btdevice=getBleObjItem(address);
        if (btdevice==null || btdevice.m_BluetoothGatt==null){
            return false;
        }

        BluetoothGattService Service=btdevice.m_BluetoothGatt.getService(UUID_FFF0_CHARACTERISTIC);
        if (Service==null)
            return false;
        BluetoothGattCharacteristic Char=Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
        if (Char==null)
            return false;
        writeCharacteristic(btdevice.m_BluetoothGatt, Char, byVRCommand);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {e.printStackTrace();}
        return true;
    }

    /**
     * Returns true even when writeReadCharacteristic returns null because FFF1 is missing; the
     * write was still sent in that case.
     */
    public boolean WriteReadData(BluetoothGatt gatt,byte[] byVRCommand){
        if (gatt==null) return false;
        BLEObj btDevice=getBleObjItem(gatt);
        if (btDevice==null)
            return false;
        BluetoothGattService Service=gatt.getService(UUID_FFF0_CHARACTERISTIC);
        if (Service==null)
            return false;
        BluetoothGattCharacteristic Char=Service.getCharacteristic(UUID_FFF2_CHARACTERISTIC);
        if (Char==null)
            return false;

        writeReadCharacteristic(gatt, Char, byVRCommand);
        try {
            Thread.sleep(10);
        } catch (InterruptedException e) {e.printStackTrace();}
        return true;
    }

    /**
     * Drops any earlier notification, requests a read of FFF1, then records FFF1 in
     * m_NotifyCharacteristic and enables its notification, at once when FFF1 can't be read, else
     * once the read is answered. Returns true once the requests are issued; results come back
     * through the callbacks.
     */
    public boolean ReadData(BluetoothGatt btGatt) {
        if (btGatt == null)
            return false;
        BLEObj btDevice=getBleObjItem(btGatt);
        if (btDevice==null)
            return false;

        BluetoothGattService Service=btGatt.getService(UUID_FFF0_CHARACTERISTIC);
        if (Service==null)
            return false;

        BluetoothGattCharacteristic Char=Service.getCharacteristic(UUID_FFF1_CHARACTERISTIC);
        if (Char==null)
            return false;

        // Example with properties READ|NOTIFY (0x02|0x10 = 0x12): the earlier notification is
        // dropped, the read is requested, FFF1 is recorded and enabling waits for
        // onCharacteristicRead. With NOTIFY only (0x10) it is enabled here at once; with READ only
        // nothing is recorded; with neither nothing is requested, yet true is returned.
        if ((Char.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) > 0) {
            // If there is an active notification on a characteristic, clear
            // it first so it doesn't update the data field on the user interface.
            if (btDevice.m_NotifyCharacteristic != null) {
                setCharacteristicNotification(btGatt,btDevice.m_NotifyCharacteristic, false);
                btDevice.m_NotifyCharacteristic = null;
            }
            readCharacteristic(btGatt, Char);
        }
        if ((Char.getProperties() & BluetoothGattCharacteristic.PROPERTY_NOTIFY) > 0) {
            btDevice.m_NotifyCharacteristic = Char;
            if ((Char.getProperties() & BluetoothGattCharacteristic.PROPERTY_READ) == 0)
                setCharacteristicNotification(btGatt, Char, true);
        }

        return true;
    }

    /**
     * Called by disconnect before the link is dropped. Returns false without acting when FFF1
     * can't be found, for example before discovery; otherwise the disable value is written to
     * FFF1's descriptor even if it wasn't being notified.
     */
    public boolean StopReadData(BluetoothGatt btGatt) {
        if (btGatt == null)
            return false;

        BLEObj btDevice=getBleObjItem(btGatt);
        if (btDevice==null)
            return false;

        BluetoothGattService Service=btGatt.getService(UUID_FFF0_CHARACTERISTIC);
        if (Service==null)
            return false;

        BluetoothGattCharacteristic Char=Service.getCharacteristic(UUID_FFF1_CHARACTERISTIC);
        if (Char==null)
            return false;

        // No read is issued and nothing is enabled again: only the active notification is cleared
        // so it doesn't update the data field on the user interface.
        btDevice.m_NotifyCharacteristic = null;
        setCharacteristicNotification(btGatt,Char, false);
        return true;
    }

    // Runs while connecting device
    private Handler checkHandler = new Handler();
    /**
     * Milliseconds between startCheckTimer and checkEvent running.
     */
    private static final int CHECK_TIMER = 6000;

    /**
     * Fires CHECK_TIMER (6000 ms) after startCheckTimer. With m_connectCounts at 0, the current
     * device is disconnected; otherwise that device gets state 3. Either way the current address
     * is cleared.
     */
    private Runnable checkEvent = new Runnable() {
        public void run() {
            if (m_connectCounts==0){ // first try to connect
                BLEObj btdevice = getBleObjItem(m_curAddress);
                if (btdevice!= null && btdevice.m_BluetoothGatt != null)
                    disconnect(btdevice.m_BluetoothGatt);
            } else {
                setListItemState(m_curAddress, 3); // device connect timeout!
            }

            m_curAddress="";
        }
    };

    /**
     * Removing first keeps at most one pending checkEvent, so calling again restarts the 6000 ms
     * wait instead of adding a second run.
     */
    private void startCheckTimer(){
        checkHandler.removeCallbacks(checkEvent);
        checkHandler.postDelayed(checkEvent, CHECK_TIMER);
    }

    private void stopCheckTimer(){
        checkHandler.removeCallbacks(checkEvent);
    }

    /**
     * Ticks left in the scan countdown: above 0 while counting, 0 once stopped, -1 for a scan with
     * no countdown.
     */
    private int mScanTimes = 0;
    /**
     * Null when no countdown runs; stopScanTimer cancels and clears it so the next start builds a
     * new Timer, since a cancelled Timer takes no new tasks.
     */
    private Timer scan_timer;
    /**
     * Runs on the Timer's thread once a second. Example with startScanBleDevice(3): ticks at 1 s
     * and 2 s broadcast 2 and 1; at 3 s the count hits 0, stopScanBleDevice stops the scan and
     * cancels the timer, and 0 is broadcast. The second stopScanTimer then finds no timer and does
     * nothing.
     */
    class ScanCountdownTask extends TimerTask
    {
        public void run(){
            mScanTimes--;
            if (mScanTimes<=0){
                stopScanBleDevice();
                stopScanTimer();
                mScanTimes=0;
                broadcastUpdateScanTimer(mScanTimes);
            } else
                broadcastUpdateScanTimer(mScanTimes);
        }
    }

    /**
     * First tick comes 1000 ms after scheduling, then every 1000 ms; an existing timer gets the
     * task added to it.
     */
    private void startScanTimer(){
        if (scan_timer == null)
        scan_timer = new Timer();
        scan_timer.schedule(new ScanCountdownTask(), 1000, 1000);
    }

    /**
     * Sets mScanTimes to 0 only when a timer existed, so with an endless scan the value stays -1.
     */
    private void stopScanTimer(){
        if (scan_timer != null) {
            scan_timer.cancel();
            scan_timer = null;
            mScanTimes = 0;
        }
    }
    // Device scan callback.
    private BluetoothAdapter.LeScanCallback mLeScanCallback = new BluetoothAdapter.LeScanCallback() {
        // Devices without a name are skipped, and an address already listed, compared ignoring
        // case, is not added again, so each device yields one entry and one ACTION_SCAN_DEV_INFO.
        @Override
        public void onLeScan(final BluetoothDevice device, int rssi, byte[] scanRecord) {
            if (device.getName()!=null){
                if (!checkBluetoothDevice(device.getAddress())) { // skip devices already in the list
                    BLEObj btdevice = new BLEObj();
                    btdevice.m_BluetoothDevice= device;
                    listBTDevice.add(btdevice);
                    broadcastUpdateScanDevInfo(device.getName(), device.getAddress());
                }
            }
        }
    };

    /**
     * nTimers is the countdown length in one-second ticks; zero or below starts a scan with no
     * countdown that runs until stopScanBleDevice.
     */
    public void startScanBleDevice(int nTimers){
        mBluetoothAdapter.startLeScan(mLeScanCallback);
        if (nTimers>0){
            // Cancels any earlier countdown so that only one ScanCountdownTask ticks against mScanTimes.
            stopScanTimer();
            mScanTimes=nTimers;
            startScanTimer();
        } else
            mScanTimes=-1; // never stop scan.
    }

    /**
     * Stops the LE scan and any countdown; no SCAN_COUNT broadcast is sent from here.
     */
    public void stopScanBleDevice(){
        mBluetoothAdapter.stopLeScan(mLeScanCallback);
        stopScanTimer();
    }

    /**
     * Drops entries without closing their gatt connections, unlike closeAll; callbacks from a
     * still-connected device then find no entry.
     */
    public void ClearBTDeviceList(){
        listBTDevice.clear();
    }

    public ArrayList<BLEObj> GetBTDeviceList(){
        return listBTDevice;
    }

    /**
     * The address must match a scanned entry exactly, including case. Any earlier gatt of the
     * entry is disconnected and closed first, then after 100 ms a new one is opened with
     * autoConnect false. true only means the attempt started; the outcome comes to
     * onConnectionStateChange.
     */
    public boolean connectDevice(String strAddress){
        if (strAddress.isEmpty()) return false;

        BLEObj btdevice=getBleObjItem(strAddress);
        if (btdevice==null){
            return false;
        }

        Log.e(TAG, "Before connecting device:"+btdevice.m_BluetoothDevice.getAddress());
        close(btdevice.m_BluetoothGatt);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }

        btdevice.m_BluetoothGatt = btdevice.m_BluetoothDevice.connectGatt(this, false, mGattCallback);
        if (btdevice.m_BluetoothGatt==null) {
            Log.e(TAG, "obj.m_BluetoothGatt not found!");
            setListItemState(btdevice.m_BluetoothDevice.getAddress(), -1); // disconnected!
            broadcastUpdate(ACTION_GATT_CONNECTED_FAIL, btdevice.m_BluetoothDevice.getAddress());
            return false;
        }

        return true;
    }

    /**
     * Same steps as the address form, but the entry is chosen by its position in listBTDevice,
     * which shifts when entries are removed or the list is cleared.
     */
    public boolean connectDevice(int nindex){
        BLEObj btdevice=getBleObjItem(nindex);
        if (btdevice==null){
            return false;
        }

        Log.e(TAG, "Before connecting device:"+btdevice.m_BluetoothDevice.getAddress());
        close(btdevice.m_BluetoothGatt);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        btdevice.m_BluetoothGatt = btdevice.m_BluetoothDevice.connectGatt(this, false, mGattCallback);
        if (btdevice.m_BluetoothGatt==null) {
            Log.e(TAG, "obj.m_BluetoothGatt not found!");
            setListItemState(btdevice.m_BluetoothDevice.getAddress(), -1); // disconnected!
            broadcastUpdate(ACTION_GATT_CONNECTED_FAIL, btdevice.m_BluetoothDevice.getAddress());
            return false;
        }

        return true;
    }

    /**
     * Same steps for an entry matched by BluetoothDevice.equals; a device not in the list returns
     * false.
     */
    private boolean connectDevice(BluetoothDevice btDevice){
        if (btDevice==null)
            return false;

        BLEObj btdevice=getBleObjItem(btDevice);
        if (btdevice==null){
            return false;
        }

        Log.e(TAG, "Before connecting device:"+btDevice.getAddress());
        close(btdevice.m_BluetoothGatt);
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        btdevice.m_BluetoothGatt = btDevice.connectGatt(this, false, mGattCallback);
        if (btdevice.m_BluetoothGatt==null) {
            Log.e(TAG, "obj.m_BluetoothGatt not found!");
            setListItemState(btDevice.getAddress(), -1); // disconnected!
            broadcastUpdate(ACTION_GATT_CONNECTED_FAIL, btDevice.getAddress());
            return false;
        }

        return true;
    }

    public String getVersion(){
        return m_strVersion;
    }

    /**
     * Requests the firmware revision from the device information service; the answer arrives in
     * onCharacteristicRead and is broadcast with the address only, since bytes are attached just
     * for FFF1 and FFF2.
     */
    private void readVersion(BluetoothGatt gatt){
        if (gatt==null)  return;

        BluetoothGattService Service=gatt.getService(UUID_DEVICE_INFORMATION_SERVICE_CHARACTERISTIC);
        if (Service==null)
            return;
        BluetoothGattCharacteristic Char=Service.getCharacteristic(UUID_FIRMWARE_REVISION_CHARACTERISTIC);
        if (Char==null)
            return;
        readCharacteristic(gatt, Char);
    }

    /**
     * Returns null for an index at or past the end of the list.
     */
    private BLEObj getBleObjItem(int nIndex){
        if (listBTDevice!=null && nIndex<listBTDevice.size())
            return listBTDevice.get(nIndex);
        return null;
    }

    private BLEObj getBleObjItem(BluetoothDevice btDevice){
        if (btDevice==null)
            return null;
        if (listBTDevice!=null) {
            BLEObj obj;
            for (int i = 0; i < listBTDevice.size(); i++) {
                obj = listBTDevice.get(i);
                if (obj != null && obj.m_BluetoothDevice != null && obj.m_BluetoothDevice.equals(btDevice))
                    return obj;
            }
        }
        return null;
    }

    /**
     * Exact, case-sensitive address match; returns the first entry found, or null.
     */
    public BLEObj getBleObjItem(String strAddress){
        if (listBTDevice!=null) {
            BLEObj obj;
            for (int i = 0; i < listBTDevice.size(); i++) {
                obj = listBTDevice.get(i);
                if (obj != null && obj.m_BluetoothDevice != null && obj.m_BluetoothDevice.getAddress().equals(strAddress))
                    return obj;
            }
        }
        return null;
    }

    /**
     * Matches only entries whose m_BluetoothGatt is set, that is from connectDevice until close;
     * every GATT callback finds its entry through this.
     */
    public BLEObj getBleObjItem(BluetoothGatt bluetoothGatt){
        if (listBTDevice==null)
            return null;
        if (bluetoothGatt!=null) {
            BLEObj obj;
            for (int i = 0; i < listBTDevice.size(); i++) {
                obj = listBTDevice.get(i);
                if (obj != null && obj.m_BluetoothGatt != null && obj.m_BluetoothGatt.equals(bluetoothGatt))
                    return obj;
            }
        }
        return null;
    }

    /**
     * Removes the first entry with this address, ignoring case; its gatt is not closed.
     */
    private void removeListItem(String strAddress){
        if (listBTDevice!=null) {
            BLEObj obj;
            for (int i = 0; i < listBTDevice.size(); i++) {
                obj = listBTDevice.get(i);
                if (obj != null && obj.m_BluetoothDevice != null && obj.m_BluetoothDevice.getAddress().equalsIgnoreCase(strAddress)) {
                    listBTDevice.remove(obj);
                    return;
                }
            }
        }
    }

    /**
     * States set in this class: 1 connected, 2 services discovered and FFF1 requested, 3 connect
     * timeout from checkEvent, -1 disconnected or failed. Returns false when no entry has the
     * address.
     */
    private boolean setListItemState(String strAddress, int nState){
        if (listBTDevice!=null) {
            BLEObj obj;
            for (int i = 0; i < listBTDevice.size(); i++) {
                obj = listBTDevice.get(i);
                if (obj != null && obj.m_BluetoothDevice != null && obj.m_BluetoothDevice.getAddress().equalsIgnoreCase(strAddress)) {
                    obj.m_state = nState;
                    return true;
                }
            }
        }
        return false;
    }

    /**
     * Used by onLeScan to keep one entry per address; the comparison ignores case.
     */
    private boolean checkBluetoothDevice(String strAddress){
        if (listBTDevice!=null) {
            BLEObj obj;
            for (int i = 0; i < listBTDevice.size(); i++) {
                obj = listBTDevice.get(i);
                if (obj.m_BluetoothDevice != null && obj.m_BluetoothDevice.getAddress().equalsIgnoreCase(strAddress))
                    return true;
            }
        }
        return false;
    }
}
