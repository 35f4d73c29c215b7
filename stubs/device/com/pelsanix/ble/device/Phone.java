// Stand-in for the phone and for Android's part around the plug-in, on Robolectric: a device and
// its system are not rebuilt here. It gives the phone its BLE feature (or none), turns Bluetooth on,
// and answers bindService with the real BluetoothLeService, which Robolectric leaves to its caller.
package com.pelsanix.ble.device;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.bluetooth.BluetoothAdapter;
import android.content.ComponentName;
import android.content.pm.PackageManager;

import com.pelsanix.ble.service.BluetoothLeService;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;

public final class Phone {

    private Phone() {
    }

    public static void setUp(boolean ble) {
        Application app = RuntimeEnvironment.getApplication();
        shadowOf(app.getPackageManager()).setSystemFeature(PackageManager.FEATURE_BLUETOOTH_LE, ble);
        shadowOf(BluetoothAdapter.getDefaultAdapter()).setEnabled(true);
        BluetoothLeService service = Robolectric.setupService(BluetoothLeService.class);
        shadowOf(app).setComponentNameAndServiceForBindService(
                new ComponentName(app, BluetoothLeService.class), service.onBind(null));
    }
}
