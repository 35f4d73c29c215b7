/*
 * Connects an app to BLE sensor devices through a bound BluetoothLeService and a native library,
 * and reports everything to one BleWrapperEvent listener. The constructor registers a broadcast
 * receiver and then binds the service. The receiver turns the service's scan, connection and data
 * broadcasts into updates of a shared device list and into listener calls, and passes each data
 * packet with its list index to the native decoder. The protected On* methods turn a list index
 * back into an address, and the command methods build packets natively and write them through the
 * service. freeBleWrapper is the matching release call.
 */
package com.pelsanix.ble;

import android.app.AlertDialog;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothManager;
import android.content.BroadcastReceiver;
import android.content.ComponentName;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.ServiceConnection;
import android.content.pm.PackageManager;
import android.os.Build;
import android.os.IBinder;
import android.util.Log;

import com.pelsanix.ble.service.BluetoothLeService;

import java.util.ArrayList;

public class BleWrapper {

    private static final String TAG = BleWrapper.class.getName();

    static {
        // Loading runs once, when the class is initialised. A failure is only logged, so the class
        // still loads, but any later call to one of the native methods below raises
        // UnsatisfiedLinkError.
        try {
            Log.e(TAG, "Trying to load AS.BleGSensorVR V1.14 ...");
            System.loadLibrary("BleGSensorVR");
            Log.e(TAG, "Load AS.BleGSensorVR V1.14 ... OK !");
        } catch (UnsatisfiedLinkError unsatisfiedlinkerror) {
            Log.e(TAG, "Cannot load AS.BleGSensorVR V1.14 ..." + unsatisfiedlinkerror.getMessage());
            unsatisfiedlinkerror.printStackTrace();
        }
    }

    private AlertDialog.Builder dialog;

    /**
     * Devices found by scanning, in discovery order. The position of an entry is the index that
     * connectBleDevice passes to the service and the index the protected On* methods resolve back
     * to an address. Removing an entry therefore shifts every later index down by one.
     */
    private ArrayList<BLEInfo> listBTDevice = new ArrayList<BLEInfo>();

    private Context mContext = null;

    private BluetoothAdapter mBluetoothAdapter = null;

    private BleWrapperEvent mBleWrapperEvent = null;

    private BluetoothLeService mBluetoothLeService = null;

    /**
     * Passed unchanged as the last argument of DecodeGSensorBuffer for every data packet, and
     * changed only through setGSensorData.
     */
    private int mGSensorData = 0; // 0-12bits  1-8bits  2-rawdatabytes

    private int mConnected = 0;

    /**
     * Delivers the service object some time after bindService in initBluetoothInform. Until then
     * mBluetoothLeService is null, and start_Scan, stop_Scan, closeCurDevices and freeBleService
     * return false or do nothing.
     */
    private final ServiceConnection mServiceConnection = new ServiceConnection() {
        public void onServiceConnected(ComponentName componentname, IBinder ibinder) {
            mBluetoothLeService = ((BluetoothLeService.LocalBinder) ibinder)
                    .getService();
            // A failed initialize is reported through onInitBleWrapperFail, but the service
            // reference is kept.
            if (!mBluetoothLeService.initialize()) {
                Log.e(TAG, "Unable to initialize Bluetooth");
                if (mBleWrapperEvent != null) {
                    mBleWrapperEvent.onInitBleWrapperFail();
                }
            }
        }

        // Clearing the reference makes the null-checking methods fall back to their do-nothing
        // paths.
        public void onServiceDisconnected(ComponentName componentname) {
            mBluetoothLeService = null;
        }
    };

    /**
     * Handles only the broadcasts matching makeGattUpdateIntentFilter. Each branch maps one
     * service action to a change in listBTDevice and a listener call.
     */
    private final BroadcastReceiver mGattUpdateReceiver = new BroadcastReceiver() {
        public void onReceive(Context context, Intent intent) {
            String action = intent.getAction();

            if (BluetoothLeService.ACTION_GATT_CONNECTED.equals(action)) {
                String address = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
                // State 2 marks the entry as GATT-connected. If the address is not in the list,
                // setBleState returns false, and the listener is still told Connecting.
                setBleState(address, 2);
                if (mBleWrapperEvent != null) {
                    mBleWrapperEvent.onBleDeviceState(eBleState.eBleState_Connecting, address);
                }
            } else if (BluetoothLeService.ACTION_GATT_DISCONNECTED.equals(action)) {
                String address = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
                // The entry is dropped rather than marked, so connectBleDevice(String) returns
                // false for this device until a new scan lists it again.
                removeBleInfo(address);
                if (mBleWrapperEvent != null) {
                    mBleWrapperEvent.onBleDeviceState(eBleState.eBleState_Disconnect, address);
                }
            } else if (BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED.equals(action)) {
                // InitParam and initTestParam both run before state 3 is set, so both have
                // finished by the time the listener hears Connected.
                InitParam();
                initTestParam();
                try {
                    Thread.sleep(10);
                } catch (InterruptedException e) {
                    e.printStackTrace();
                }
                String address = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
                setBleState(address, 3);
                if (mBleWrapperEvent != null) {
                    mBleWrapperEvent.onBleDeviceState(eBleState.eBleState_Connected, address);
                }
            } else if (BluetoothLeService.ACTION_DATA_AVAILABLE.equals(action)) {
                byte rxBuffer[] = intent.getByteArrayExtra(BluetoothLeService.READ_DATA);
                if (rxBuffer != null) {
                    String address = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
                    // Packets from an address that is not in the list are dropped. Otherwise the
                    // native decoder receives the list index, not the address.
                    int index = getBleInfoByAddress(address);
                    if (index != -1) {
                        DecodeGSensorBuffer(index, rxBuffer, rxBuffer.length, mGSensorData);
                    }
                }
            } else if (BluetoothLeService.ACTION_GATT_CONNECTED_FAIL.equals(action)) {
                String address = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
                // The address extra may be absent here, hence the null check before removal. The
                // listener still gets ConnectFail, possibly with a null address.
                if (address != null) {
                    removeBleInfo(address);
                }
                if (mBleWrapperEvent != null) {
                    mBleWrapperEvent.onBleDeviceState(eBleState.eBleState_ConnectFail, address);
                }
            } else if (BluetoothLeService.ACTION_SCAN_DEV_INFO.equals(action)) {
                String devname = intent.getStringExtra(BluetoothLeService.DEV_NAME_DATA);
                String address = intent.getStringExtra(BluetoothLeService.ADDRESS_DATA);
                // addBleInfo returns -1 for an address that is already listed. Repeated reports of
                // one device therefore reach onScanBleDev only once while its entry stays in the
                // list.
                if (addBleInfo(address, devname) != -1 && mBleWrapperEvent != null) {
                    mBleWrapperEvent.onScanBleDev(devname, address);
                }
            } else if (BluetoothLeService.ACTION_SCAN_DEV_TIMER.equals(action)) {
                // A count of 0 clears bScaning, so the next start_Scan really starts a scan. A
                // missing extra gives -1, which leaves the flag set.
                int count = intent.getIntExtra(BluetoothLeService.SCAN_COUNT, -1);
                if (count == 0) {
                    bScaning = false;
                }
                if (mBleWrapperEvent != null) {
                    mBleWrapperEvent.onScaning(count);
                }
            }
        }
    };

    private int mTimesValue = 350;
    private long mCurTimes = 0;
    private int mCurTimesCounts = 0;
    private int mCurIndex = 0;
    private int mCurIndexCounts = 0;

    /**
     * getState returns these values to callers. They are separate from the int states 1, 2 and 3
     * that this class stores in BLEInfo.m_BleState.
     */
    public enum eBleState {
        eBleState_Disconnect(-1), eBleState_Connecting(0), eBleState_ConnectFail(1), eBleState_Connected(2);
        private final int state;

        private eBleState(int Value) {
            state = Value;
        }

        public int getState() {
            return state;
        }
    }

    /**
     * getVal gives the code stored in mGSensorData and passed to the native decoder.
     */
    public enum eDataType {
        eDataType_12bit(0), eDataType_8bit(1), eDataType_rawdata(2);
        private final int val;

        private eDataType(int value) {
            val = value;
        }

        public int getVal() {
            return val;
        }
    }

    /**
     * True from start_Scan until stop_Scan runs or a scan-timer broadcast arrives with count 0.
     * While it is true, start_Scan returns true without starting anything.
     */
    boolean bScaning = false;

    public BleWrapper(Context context, BleWrapperEvent blewrapperevent) {
        Log.e(TAG, "Init BleWrapper-GSensorV1.8.6 ...");
        mContext = context;
        mBleWrapperEvent = blewrapperevent;
        // On Android 13 and later the receiver is registered as not exported, so other apps cannot
        // send to it.
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
            mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter(),
                    Context.RECEIVER_NOT_EXPORTED);
        } else {
            mContext.registerReceiver(mGattUpdateReceiver, makeGattUpdateIntentFilter());
        }
        // On every failure path this already unregisters the receiver, and binds no service; a
        // later freeBleWrapper then leaves both alone.
        initBluetoothInform();
    }

    /**
     * Forwards one decoded sample for the list entry at index. x, y and z go to OnGSensorInfo, and
     * x1, y1 and z1 go to OnGSensorInfoTwelve, both with the same temperature and ad. onKeyEevent
     * fires only when at least one of the five key values is 0 or more, so all-negative keys
     * produce no key call.
     */
    protected void OnGSensorInfo(int index, int x, int y, int z, int key1, int key2, int key3, int key4,
                                 int temperature, int key5, int x1, int y1, int z1, int ad) {
        if (mBleWrapperEvent != null) {
            BLEInfo info = getBLEInfoByIndex(index);
            String address = info.m_BleAddress;
            mBleWrapperEvent.OnGSensorInfo(address, x, y, z, temperature, ad);
            mBleWrapperEvent.OnGSensorInfoTwelve(address, x1, y1, z1, temperature, ad);
            if (key1 >= 0 || key2 >= 0 || key3 >= 0 || key4 >= 0 || key5 >= 0) {
                mBleWrapperEvent.onKeyEevent(address, key1, key2, key3, key4, key5);
            }
        }
    }

    /**
     * Passes the bytes through untouched with the address of the list entry at index.
     */
    protected void OnGSensorRawData(int index, byte rawdata[]) {
        if (mBleWrapperEvent != null) {
            BLEInfo info = getBLEInfoByIndex(index);
            String address = info.m_BleAddress;
            mBleWrapperEvent.onGSensorRawData(address, rawdata);
        }
    }

    /**
     * The byte array is not passed on; the listener gets only the device address and the flag.
     */
    protected void OnWriteMacAddress(int index, boolean flag, byte[] address_b) {
        if (mBleWrapperEvent != null) {
            BLEInfo info = getBLEInfoByIndex(index);
            String straddress = info.m_BleAddress;
            mBleWrapperEvent.onWriteMacState(straddress, flag);
        }
    }

    /**
     * Unlike OnWriteMacAddress, this passes the byte array through to onReadMacState.
     */
    protected void OnReadMacAddress(int index, boolean flag, byte[] address_b) {
        if (mBleWrapperEvent != null) {
            BLEInfo info = getBLEInfoByIndex(index);
            String straddress = info.m_BleAddress;
            mBleWrapperEvent.onReadMacState(straddress, flag, address_b);
        }
    }

    protected native void InitParam();

    /**
     * Called from the receiver once per data packet, with the list index and mGSensorData.
     */
    protected native void DecodeGSensorBuffer(int index, byte buffer[], int length, int dataType);

    /**
     * The command builders return the bytes to send or null. The public methods below send a
     * non-null result with WriteData and return false on null.
     */
    protected native byte[] setVibrate(int value);

    protected native byte[] writeDevMacAddress(byte address_b[]);

    protected native byte[] readDevMacAddress();

    protected native byte[] getMacAddress();

    /**
     * Refuses only indexes past the end, then asks the service to connect that same index. On
     * success the entry is marked 1, until a GATT-connected broadcast moves it to 2.
     */
    public boolean connectBleDevice(int nindex) {
        if (nindex >= listBTDevice.size())
            return false;
        boolean ret = mBluetoothLeService.connectDevice(nindex);
        if (ret)
            setBleState(listBTDevice.get(nindex).m_BleAddress, 1);
        return ret;
    }

    /**
     * Matches addresses case-insensitively and connects the first matching entry by its index. An
     * address not in the list returns false without calling the service.
     */
    public boolean connectBleDevice(String address) {
        if (address.isEmpty()) {
            return false;
        }
        boolean ret = false;
        for (int n = 0; n < listBTDevice.size(); n++) {
            BLEInfo info = listBTDevice.get(n);
            if (info.m_BleAddress.compareToIgnoreCase(address) == 0) {
                ret = mBluetoothLeService.connectDevice(n);
                if (ret)
                    setBleState(address, 1);
                break;
            }
        }
        return ret;
    }

    /**
     * Returns false when no entry matches, leaving the list unchanged.
     */
    private boolean setBleState(String address, int state) {
        for (int n = 0; n < listBTDevice.size(); n++) {
            BLEInfo info = listBTDevice.get(n);
            if (info.m_BleAddress.compareToIgnoreCase(address) == 0) {
                info.m_BleState = state;
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the live field, so callers see entries as the receiver adds and removes them.
     */
    public ArrayList<BLEInfo> getDevArrayList() {
        return listBTDevice;
    }

    /**
     * Walks backwards so that removals do not skip entries. Entries whose state is 0 or below are
     * dropped, while entries in states 1 to 3 survive into the new scan.
     */
    private void clearBleList() {
        for (int n = listBTDevice.size() - 1; n >= 0; n--) {
            BLEInfo info = listBTDevice.get(n);
            if (info == null)
                continue;
            if (info.m_BleState <= 0) {
                listBTDevice.remove(info);
            }
        }
    }

    /**
     * Removes the first case-insensitive match and reports whether one existed.
     */
    private boolean removeBleInfo(String address) {
        if (address.isEmpty())
            return false;
        for (int n = 0; n < listBTDevice.size(); n++) {
            BLEInfo info = listBTDevice.get(n);
            if (info.m_BleAddress.compareToIgnoreCase(address) == 0) {
                listBTDevice.remove(n);
                return true;
            }
        }
        return false;
    }

    /**
     * Returns the new entry's index, or -1 if the address is already present. Formatting with %s
     * turns a null name into the text "null".
     */
    private int addBleInfo(String address, String devname) {
        int index = getBleInfoByAddress(address);
        if (index >= 0)
            return -1;
        BLEInfo info = new BLEInfo();
        info.m_BleAddress = String.format("%s", address);
        info.m_BleName = String.format("%s", devname);
        listBTDevice.add(info);
        return listBTDevice.size() - 1;
    }

    /**
     * Returns null for an index past the end.
     */
    private BLEInfo getBLEInfoByIndex(int index) {
        if (listBTDevice.size() <= index)
            return null;
        return listBTDevice.get(index);
    }

    /**
     * Linear case-insensitive search that returns the first matching index or -1.
     */
    private int getBleInfoByAddress(String address) {
        for (int n = 0; n < listBTDevice.size(); n++) {
            BLEInfo info = listBTDevice.get(n);
            if (info.m_BleAddress.compareToIgnoreCase(address) == 0)
                return n;
        }
        return -1;
    }

    private void unregistBleWrapper() {
        mContext.unregisterReceiver(mGattUpdateReceiver);
    }

    /**
     * Service calls come first, while the binding still holds. The unbind and unregister steps
     * follow.
     */
    public void freeBleWrapper() {
        freeBleService();
        // Only an init that found the adapter bound the service and kept the receiver registered.
        if (mBluetoothAdapter != null) {
            mContext.getApplicationContext().unbindService(mServiceConnection);
            unregistBleWrapper();
        }
    }

    public void setGSensorData(eDataType datatype) {
        mGSensorData = datatype.getVal();
    }

    /**
     * Holds seven actions, exactly the ones the receiver's branches handle.
     */
    private IntentFilter makeGattUpdateIntentFilter() {
        IntentFilter intentfilter = new IntentFilter();
        intentfilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED);
        intentfilter.addAction(BluetoothLeService.ACTION_GATT_DISCONNECTED);
        intentfilter.addAction(BluetoothLeService.ACTION_GATT_SERVICES_DISCOVERED);
        intentfilter.addAction(BluetoothLeService.ACTION_DATA_AVAILABLE);
        intentfilter.addAction(BluetoothLeService.ACTION_SCAN_DEV_INFO);
        intentfilter.addAction(BluetoothLeService.ACTION_SCAN_DEV_TIMER);
        intentfilter.addAction(BluetoothLeService.ACTION_GATT_CONNECTED_FAIL);
        return intentfilter;
    }

    /**
     * Stops any scan and closes connections, and does nothing before the service is bound.
     */
    private void freeBleService() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.stopScanBleDevice();
            mBluetoothLeService.closeAll();
        }
    }

    /**
     * Checks, in order, that the OS is at least 4.3 (API 18), that the BLE system feature exists
     * and that an adapter exists. Each failure unregisters the receiver and calls
     * onInitBleWrapperFail. Only the last success leaves mBluetoothAdapter non-null and starts
     * binding. Returns true only in that case.
     */
    private boolean initBluetoothInform() {
        boolean ret = false;
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.JELLY_BEAN_MR2) {
            ShowFinishDialog("Only support Android version is 4.3 or above.");
            unregistBleWrapper();
            Log.e(TAG, "Only support Android version is 4.3 or above.");
            if (mBleWrapperEvent != null) {
                mBleWrapperEvent.onInitBleWrapperFail();
            }
        } else if (!mContext.getPackageManager().hasSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE)) {
            ShowFinishDialog("This cell phone is not support BLE features.");
            unregistBleWrapper();
            Log.e(TAG, "This cell phone is not support BLE features.");
            if (mBleWrapperEvent != null) {
                mBleWrapperEvent.onInitBleWrapperFail();
            }
        } else {
            BluetoothManager bluetoothmanager = (BluetoothManager) mContext
                    .getSystemService(Context.BLUETOOTH_SERVICE);
            mBluetoothAdapter = bluetoothmanager.getAdapter();
            if (mBluetoothAdapter == null) {
                unregistBleWrapper();
                Log.e(TAG, "mBluetoothAdapter == null .");
                if (mBleWrapperEvent != null) {
                    mBleWrapperEvent.onInitBleWrapperFail();
                }
            } else {
                Intent gattServiceIntent = new Intent(mContext, BluetoothLeService.class);
                gattServiceIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                // Binds through the application context, and freeBleWrapper unbinds through the
                // same context.
                mContext.getApplicationContext().bindService(gattServiceIntent, mServiceConnection,
                        Context.BIND_AUTO_CREATE);
                ret = true;
            }
        }
        return ret;
    }

    public BluetoothAdapter getBluetoothAdapter() {
        return mBluetoothAdapter;
    }

    /**
     * Shown from the constructor on the two unsupported-device paths. The OK listener is empty, so
     * pressing OK only closes the non-cancelable dialog.
     */
    private void ShowFinishDialog(String strErrorMsg) {
        dialog = new AlertDialog.Builder(mContext);
        dialog.setTitle("Warning");
        dialog.setMessage(strErrorMsg);
        dialog.setIcon(android.R.drawable.ic_dialog_alert);
        dialog.setCancelable(false);
        dialog.setPositiveButton("OK", new DialogInterface.OnClickListener() {

            public void onClick(DialogInterface dialoginterface, int which) {

            }

        });
        dialog.show();
    }

    /**
     * Called on each services-discovered broadcast, so the counters start from zero for each
     * connection.
     */
    private void initTestParam() {
        mCurTimes = 0;
        mCurTimesCounts = 0;
        mCurIndex = 0;
        mCurIndexCounts = 0;
    }

    private void analyseTestBufer(byte[] buffer) {
        if (buffer[0] == 'U' && buffer[1] == 'R') {
            long times = System.currentTimeMillis();
            int time_value = 0;
            if (mCurTimes > 0) {
                time_value = (int) (times - mCurTimes);
            }
            mCurTimes = times;
            if (time_value > mTimesValue) {
                mCurTimesCounts++;
            }
            // 24-bit packet counter, big-endian in bytes 2..4
            int index = (buffer[2] << 16) & 0x00FF0000;
            index |= (buffer[3] << 8) & 0x0000FF00;
            index |= (buffer[4]) & 0x000000FF;
            int index_value = 0;
            if (mCurIndex > 0) {
                if (mCurIndex == 0x00FFFFFF) {
                    mCurIndex = 0;
                }
                index_value = index - mCurIndex;
            }
            mCurIndex = index;
            if (index_value > 1) {
                mCurIndexCounts++;
            }

            if (mBleWrapperEvent != null) {
                mBleWrapperEvent.onTestInfo(time_value, mCurTimesCounts, mCurIndex, mCurIndexCounts);
            }
        }
    }

    // GetBuffer
    public String getBufferString(byte[] rBuf) {
        // Null or empty input gives null rather than an empty string. Each byte is masked with
        // 0xFF so negative bytes print as two hex digits; for example, {0x0A, -1} gives "0A FF".
        if (rBuf == null || rBuf.length == 0)
            return null;
        String btString = "";
        for (int i = 0; i < rBuf.length; i++) {
            if (i == 0) {
                btString = String.format("%02X", 0xFF & rBuf[i]);
            } else {
                btString = String.format("%s %02X", btString, 0xFF & rBuf[i]);
            }
        }
        return btString;
    }

    // PrintfBuffer
    public void printfBuffer(String item, byte[] rBuf) {
        // Uses the same formatting as getBufferString but logs at error level under the given tag.
        // An empty array logs an empty string.
        String btString = "";
        for (int i = 0; i < rBuf.length; i++) {
            if (i == 0) {
                btString = String.format("%02X", 0xFF & rBuf[i]);
            } else {
                btString = String.format("%s %02X", btString, 0xFF & rBuf[i]);
            }
        }
        Log.e(item, btString);
    }

    public boolean androidScanRecord(byte[] scanRecord) {
        return true;
    }

    /**
     * Asks the user only when the adapter is missing or switched off. FLAG_ACTIVITY_NEW_TASK lets
     * the request start from a non-Activity context.
     */
    public void checkBluetoothEnable() {
        if (!isBluetoothEnable()) {
            Intent enableBtIntent = new Intent(BluetoothAdapter.ACTION_REQUEST_ENABLE);
            enableBtIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            mContext.startActivity(enableBtIntent);
        }
    }

    private boolean isBluetoothEnable() {
        if (mBluetoothAdapter == null || mBluetoothAdapter.isEnabled() == false)
            return false;
        return true;
    }

    /**
     * Returns false before the service is bound, and reports an already running scan as success
     * without restarting it. Entries at state 0 or below are pruned first, so rediscovered devices
     * are added again. The 100 ms sleep blocks the calling thread.
     */
    private boolean start_Scan(int times) {
        if (mBluetoothLeService == null) {
            return false;
        }
        if (bScaning) {
            return true;
        }
        bScaning = true;
        clearBleList();
        try {
            Thread.sleep(100);
        } catch (InterruptedException e) {
            e.printStackTrace();
        }
        mBluetoothLeService.startScanBleDevice(times);
        mConnected = 0;
        return true;

    }

    /**
     * Clears the flag at once instead of waiting for the timer broadcast.
     */
    private boolean stop_Scan() {
        if (mBluetoothLeService == null) {
            return false;
        }
        mBluetoothLeService.stopScanBleDevice();
        bScaning = false;
        return true;
    }

    public boolean startScan(int times) {
        return start_Scan(times);
    }

    public boolean stopScan() {
        return stop_Scan();
    }

    /**
     * Closes connections through the service but keeps the binding and the device list.
     */
    public void closeCurDevices() {
        if (mBluetoothLeService != null) {
            mBluetoothLeService.closeAll();
        }
    }

    /**
     * true passes 255 and false passes 0 to the native builder.
     */
    public boolean setVibratesEx(String address, boolean a_flag) {
        byte[] write_temp = setVibrate(a_flag ? 0xFF : 0x00);
        if (write_temp != null) {
            return mBluetoothLeService.WriteData(address, write_temp);
        }
        return false;
    }

    /**
     * The byte widens to int with its sign, so (byte) 0xFF reaches setVibrate as -1, not the 255
     * that setVibratesEx passes.
     */
    public boolean setVibrates(String address, byte value) {
        byte[] write_temp = setVibrate(value);
        if (write_temp == null)
            return false;
        return mBluetoothLeService.WriteData(address, write_temp);
    }

    /**
     * Returns only whether the request bytes were written, not any address.
     */
    public boolean readMacAddress(String address) {
        byte[] read = readDevMacAddress();
        if (read == null)
            return false;
        return mBluetoothLeService.WriteData(address, read);
    }

    /**
     * Rejects arrays shorter than 6 bytes; longer arrays go to the native builder unchanged.
     */
    public boolean setMacAddress(String address, byte[] address_b) {
        if (address_b.length < 6)
            return false;
        byte[] write = writeDevMacAddress(address_b);
        if (write == null)
            return false;
        return mBluetoothLeService.WriteData(address, write);
    }

    /**
     * Replaces mTimesValue, whose starting value is 350.
     */
    public void setTestTimes(int times) {
        mTimesValue = times;
    }

}
