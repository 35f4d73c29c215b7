/*
 * Bridges a Unity scene to a BLE G-sensor device that is driven through BleWrapper. Unity calls
 * the static entry points, and most of them post their work to the Unity activity's UI thread. The
 * BleWrapper callbacks send scan ticks, found devices, connection states, sensor readings and
 * button states back to the Unity object "GSensorPlugin#" through UnitySendMessage. InitGSensor
 * must come first, because the other entry points use the shared wrapper without a null check.
 * Static fields shared by both sides hold the connection flag, the device address, the scan list
 * and the chosen sensor format.
 */
package com.solvenex.belshooting;

import android.app.Activity;
import android.util.Log;

import com.pelsanix.ble.BleWrapper;
import com.pelsanix.ble.BleWrapperEvent;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import java.util.ArrayList;
import java.util.List;

public class ComBleWrapper extends UnityPlayerActivity{
    
    /**
     * Captured once, when the class is initialized, from whatever activity Unity reports as
     * current at that moment.
     */
    public static final Activity sUnityActivity = UnityPlayer.currentActivity;
    private static BleWrapper mBLeWrapper = null;
    /**
     * Set only by the Connecting and Connected states, and read by the vibration call as its
     * target device.
     */
    private static String mac_address="";

    private static boolean bConnected = false;
    private static boolean bSendOnOff = false;
    /**
     * Holds one "address | name" entry per device found since the last scan start;
     * onUnityStartScan clears it.
     */
    private static List<String> mBleLists= new ArrayList<String>();
	/**
	 * Selects which sensor callback forwards data to Unity: 1 for the twelve-bit callback, 2 for
	 * OnGSensorInfo, 3 for raw hex. It starts at 0, so no readings are forwarded until
	 * onsetGSensorData is called, even though initBleService already picks the twelve-bit format.
	 */
	static int NumBits = 0;
    
	
	private static void initBleService() {
		Log.d("BleMessageOuput","OnAndroid initBleService() ");
        // The null check makes repeated InitGSensor calls reuse the first wrapper and its
        // callbacks.
        if (mBLeWrapper == null)
        {
            mBLeWrapper = new BleWrapper(sUnityActivity, new BleWrapperEvent() {

                @Override
                public void onTestInfo(int timeGap, int lateCount,
                        int packetIndex, int lostCount) {

                }

                @Override
                public void onInitBleWrapperFail() {
                	Log.d("BleMessageOuput","OnAndroid onBleInitFail ");
        		    String strInfo = "onBleInitFail";
                    UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", strInfo);
                }

                @Override
                public void onReadMacState(String mac, boolean bMacState,
                        byte[] macAddress) {

                }


                @Override
                public void onWriteMacState(String mac, boolean bWriteMacSuccess) {

                }

                @Override
                public void onScaning(int times) {
                	// Scan ticks go to Unity only while no device is connected, so a connected
                	// session is not sent counter strings.
                	if (!bConnected){
                		String strInfo = Integer.toString(times);
                		Log.d("BleMessageOuput","OnAndroid onScaning " + strInfo+" "+NumBits);
                		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", strInfo);
                	}

                }

                @Override
                public void onBleDeviceState(BleWrapper.eBleState eBleConntState, String mac) {

                	// If the state matches none of the four cases, strInfo stays empty and the
                	// check below sends nothing.
                	String strInfo = "";
                    switch (eBleConntState) {
                        case eBleState_Connecting:
                            mac_address=mac;
                        	bConnected = false;
                        	strInfo = "eBleState_Connecting";
                            break; 
                            
                        case eBleState_Connected:
                            mac_address=mac;
                        	bConnected = true;
                        	strInfo = "eBleState_Connected";
                            break; 
                       
                        // Disconnect and ConnectFail leave mac_address unchanged, so it still
                        // names the last device that was connecting or connected.
                        case eBleState_Disconnect:
                            
                        	bConnected = false;
                        	strInfo = "eBleState_Disconnect";
                        	
                            break; 
                            

                        case eBleState_ConnectFail:
                        	bConnected = false;
                        	strInfo = "eBleState_ConnectFail";
                        	
                            break;
                    }
                    if (!strInfo.isEmpty()) {
                          Log.d("BleMessageOuput","OnAndroid onBleDeviceState " + strInfo+" "+ NumBits);
                    	  UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", strInfo);
                      }

                }
                
                @Override
                public void OnGSensorInfo(String mac, int xDegree, int yDegree,
                        int zDegree, int temperature, int ad) {                          
                    // The three angles are sent as one comma string, for example 12,-5,90, and the
                    // temperature and ad values are dropped.
                    String strInfo = String.format("%d,%d,%d", xDegree,yDegree,zDegree);
                   
                    Log.d("BleMessageOuput","OnAndroid OnGSensorInfo " + strInfo+" "+ NumBits);
                    if (NumBits == 2){
                    	UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnXDegreeEvent", strInfo);
                    }
                }
                
			   @Override
               public void OnGSensorInfoTwelve(String mac, int xDegree, int yDegree,
                		   int zDegree, int temperature, int ad) {                          
                   
            	   if (NumBits == 1) {
            		   String strInfo = String.format("%d,%d,%d", xDegree,yDegree,zDegree);
                       Log.d("BleMessageOuput","OnAndroid OnGSensorInfoTwelve " + strInfo+" "+NumBits);
                       UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnXDegreeEvent", strInfo);
                   }
                }

                @Override
                public void onKeyEevent(String macAddress, int iButton1,
                        int iButton2, int iButton3, int iButton4, int iButton5) {
                    // Each button is handled the same way. A value of -1 or lower skips that
                    // button, 0 sends "0" and any other value sends "1". For example, the inputs
                    // (2, 0, -1, -1, -1) send "1" for key 1 and "0" for key 2, and nothing for the
                    // rest.
                    boolean bPress = false;


                    if (iButton1>-1)
                    {
                        if (iButton1==0){
                        	bPress = false;
                        }else{
                        	bPress = true;
                        }
                    	if(bPress){
                    		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey1ButtonEvent", "1");
                    	}else{
                    		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey1ButtonEvent", "0");
                    	}
                    }

                    if (iButton2>-1)
                    {
                        if (iButton2==0){
                        	bPress = false;
                        }else{
                        	bPress = true;
                        }
                    	if(bPress){
                    		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey2ButtonEvent", "1");
                    	}else{
                    		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey2ButtonEvent", "0");
                    	}
                    }

                    if (iButton3>-1)
                    {
                        if (iButton3==0){
                        	bPress = false;
                        }else{
                        	bPress = true;
                        }
                    	if(bPress){
                    		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey3ButtonEvent", "1");
                    	}else{
                    		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey3ButtonEvent", "0");
                    	}
                    }

                    if (iButton4>-1)
                    {
                        if (iButton4==0){
                        	bPress = false;
                        }else{
                        	bPress = true;
                        }
                    	if(bPress){
                    		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey4ButtonEvent", "1");
                    	}else{
                    		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey4ButtonEvent", "0");
                    	}

                    }

                    if (iButton5>-1)
                    {
                        if (iButton5==0){
                        	bPress = false;
                        }else{
                        	bPress = true;
                        }
                    	if(bPress){
                    		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey5ButtonEvent", "1");
                    	}else{
                    		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnKey5ButtonEvent", "0");
                    	}
                    }


                }

                @Override
                public void onScanBleDev(String name,
                        String address) {
                	mBleLists.add(address+" | "+name);
                	
                	// Only the entry just appended is sent, so Unity receives one device per
                	// callback and must build its own list.
                	UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnRceiveDeviceNameEvent", mBleLists.get( mBleLists.size()-1));

                }

                @Override
                public void onGSensorRawData(String mac, byte[] rawdata) {
                	// Hex-encode the raw sensor bytes
                	final char[] hexArray = "0123456789ABCDEF".toCharArray();
                	char[] hexChars = new char[rawdata.length * 2];
                	for (int j = 0; j < rawdata.length; j++) {
                		// The mask turns the signed byte into 0 to 255, so that both nibble
                		// indexes stay inside the 16-entry table. For example, the byte -93
                		// becomes 163, 163 >>> 4 = 10 gives 'A' and 163 & 0x0F = 3 gives '3', so
                		// it is encoded as "A3".
                		int v = rawdata[j] & 0xFF;
                		hexChars[j * 2] = hexArray[v >>> 4];
                		hexChars[j * 2 + 1] = hexArray[v & 0x0F];
                	}
                	String result = new String(hexChars);
                	Log.d("BleMessageOuput","OnAndroid OnGSensorInfo onGSensorRawDat  " + result);
                	if (NumBits == 3){
                   		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnXDegreeEvent",  result);
                   	}

                }

            });
            // The wrapper starts in twelve-bit mode, while NumBits keeps its initial 0.
            mBLeWrapper.setGSensorData(BleWrapper.eDataType.eDataType_12bit);
            mBLeWrapper.checkBluetoothEnable();
        }
          
    }
	
	public static void InitGSensor() {

		Log.d("BleMessageOuput","OnAndroid InitGSensor ");
		// The wrapper is built on the UI thread, so it exists only after this runnable has run,
		// not when InitGSensor returns.
		sUnityActivity.runOnUiThread(new Runnable() {
    		@Override
            public void run() {
       			initBleService();
            }
   		});
		
	}
    
    public static void onUnityStartScan() {
		Log.d("BleMessageOuput","OnAndroid onUnityStartScan() ");
		// Unity is told that a search has started before the scan itself is queued on the UI
		// thread.
		UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", "unity Plugin  Search your Bluetooth !!!!");
        sUnityActivity.runOnUiThread(new Runnable() {
            @Override
            public void run() {
            	// Any running scan and open device are closed, and the old list is emptied before
            	// the new scan, so the entries match the current scan.
            	mBLeWrapper.stopScan();
            	mBLeWrapper.closeCurDevices();
            	mBleLists.clear();
            	mBLeWrapper.startScan(300);
            }
        });
	}
	
	public static void onUnityStopScan() {
		// Nothing is closed unless a device is connected; while disconnected, a running scan keeps
		// going.
		if (bConnected) {
     		sUnityActivity.runOnUiThread(new Runnable() {
        		@Override
            	public void run() {
        			mBLeWrapper.closeCurDevices();
        			mBLeWrapper.stopScan();
            	}
     		});
		}
	}
	
	public static void onUnityColiderEngine(boolean vib) {
		// The runnable reads this static field when it runs, not when it is posted, so it uses the
		// value stored last.
		bSendOnOff = vib;
     		sUnityActivity.runOnUiThread(new Runnable() {
        		@Override
            	public void run() {
        			mBLeWrapper.setVibratesEx(mac_address, bSendOnOff);
            	}
     		});
		
	}
	
	public static void onChoseToConnectDevice(int iChose) {
		Log.d("BleMessageOuput","OnAndroid onChoseToConnectDevice "+iChose);
		// Unlike the other entry points, this call runs on the caller's thread rather than being
		// posted to the UI thread.
		mBLeWrapper.connectBleDevice(iChose);
	}
	
	public static void onsetGSensorData(int iChose) {
		Log.d("BleMessageOuput","OnAndroid OnGSensorInfo  onsetGSensorData " + iChose);
		// The mapping is 1 for twelve-bit, 2 for eight-bit and 3 for raw data. Any other value,
		// for example 0 or 7, falls back to twelve-bit and resets NumBits to 1, so the forwarding
		// gate always matches the format sent to the wrapper.
		NumBits = iChose;
		switch (iChose) {
    		case 1:
    			mBLeWrapper.setGSensorData(BleWrapper.eDataType.eDataType_12bit);
    	    	break;
    		case 2:
    			mBLeWrapper.setGSensorData(BleWrapper.eDataType.eDataType_8bit);
	    	    break;
    		case 3:
    			mBLeWrapper.setGSensorData(BleWrapper.eDataType.eDataType_rawdata);
    			 break;
    		default:
    			NumBits = 1;
    			mBLeWrapper.setGSensorData(BleWrapper.eDataType.eDataType_12bit);
    			break;
		}
		
	}
	

}
