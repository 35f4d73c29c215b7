/*
 * Reports to the Unity object "GSensorPlugin#" whether Bluetooth can be used. It checks the
 * default adapter on the Unity activity's UI thread and sends "Yes" only when an adapter exists
 * and is enabled.
 */
package com.solvenex.blemanager;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.util.Log;

import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

public class BleManager extends UnityPlayerActivity {

	public static final Activity sUnityActivity = UnityPlayer.currentActivity;


	public static void initBLEManager() {
		sUnityActivity.runOnUiThread(new Runnable() {
			@Override
			public void run() {
				BluetoothAdapter mBluetoothAdapter = BluetoothAdapter.getDefaultAdapter();
				// A missing adapter and a disabled adapter both send the same "No", so Unity
				// cannot tell them apart.
				if(mBluetoothAdapter == null){
					// 디바이스가 블루투스를 지원하지 않음.
					Log.d("BleManager","null");
					UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", "No");
				}else{
					// 블루투스가 이미 활성화되어 있는지 검사함.
					if (!mBluetoothAdapter.isEnabled()){
						// 블루투스 기능이 꺼져 있음.
						Log.d("BleManager","No Enabled");
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", "No");
					}else{
						Log.d("BleManager","Yes Enabled");
						UnityPlayer.UnitySendMessage("GSensorPlugin#", "OnCONNECTNotificationEvent", "Yes");
					}
				}

			}
		});
	}

}
