// Stand-in for the G-sensor controller, on Robolectric's Bluetooth shadows: the device itself is not
// rebuilt here. It answers the scan with its name, serves FFF0 with FFF1 (read, notify) and FFF2
// (write), reports each connection change (the connect, a disconnect() that the phone asks for, its
// own drop) after the call that caused it has returned, as a real stack does, answers a read of FFF1
// in the same way and refuses other requests while that read is outstanding, sends packets as FFF1
// notifications while the phone has them switched on in 2902, carries out the phone's FFF2 commands
// and can drop the link.
package com.pelsanix.ble.device;

import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCallback;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.os.Handler;
import android.os.Looper;

import com.pelsanix.ble.service.SampleGattAttributes;

import org.robolectric.shadows.ShadowBluetoothGatt;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.UUID;

public class Controller {

    private final BluetoothDevice device;

    private byte[] mac = new byte[6];
    private int vibration = 0;
    private BluetoothGatt gatt;
    private BluetoothGattCallback phone;
    private BluetoothGattCharacteristic data;
    private boolean notifying;
    private boolean reading;

    public Controller(String name, String address) {
        device = BluetoothAdapter.getDefaultAdapter().getRemoteDevice(address);
        String[] parts = address.split(":");
        for (int i = 0; i < mac.length; i++)
            mac[i] = (byte) Integer.parseInt(parts[i], 16);
        shadowOf(device).setName(name);
        shadowOf(device).setGattConnectionInterceptor(this::linked);
    }

    /** A sensor packet: 'G', x, y, z (16-bit big-endian), keys, temperature, ad. */
    public static byte[] sensorPacket(int x, int y, int z, int keys, int temperature, int ad) {
        return new byte[] {'G', (byte) (x >> 8), (byte) x, (byte) (y >> 8), (byte) y, (byte) (z >> 8),
                (byte) z, (byte) keys, (byte) temperature, (byte) ad};
    }

    /** Answers each scan in progress. */
    public void advertise() {
        BluetoothAdapter adapter = BluetoothAdapter.getDefaultAdapter();
        for (BluetoothAdapter.LeScanCallback scan : new ArrayList<>(shadowOf(adapter).getLeScanCallbacks()))
            scan.onLeScan(device, -60, new byte[0]);
    }

    /** Sends a packet as an FFF1 notification; false while there is no link or notifications are off. */
    public boolean send(byte... packet) {
        if (gatt == null || !shadowOf(gatt).isConnected() || !notifying)
            return false;
        data.setValue(packet);
        phone.onCharacteristicChanged(gatt, data);
        return true;
    }

    /** Drops the link, as a controller switched off does. */
    public void drop() {
        shadowOf(gatt).notifyDisconnection(device.getAddress());
    }

    /** The vibration value last written. */
    public int vibration() {
        return vibration;
    }

    public byte[] mac() {
        return mac.clone();
    }

    private void linked(BluetoothGatt newGatt) {
        gatt = newGatt;
        notifying = false;
        reading = false;
        ShadowBluetoothGatt link = shadowOf(gatt);
        phone = link.getGattCallback();
        link.setGattCallback(new Link());
        BluetoothGattService service = new BluetoothGattService(uuid(SampleGattAttributes.FFF0_CHARACTERISTIC),
                BluetoothGattService.SERVICE_TYPE_PRIMARY);
        data = new BluetoothGattCharacteristic(uuid(SampleGattAttributes.FFF1_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_NOTIFY,
                BluetoothGattCharacteristic.PERMISSION_READ);
        data.setValue(new byte[0]);
        data.addDescriptor(new BluetoothGattDescriptor(uuid(SampleGattAttributes.CLIENT_CHARACTERISTIC_CONFIG),
                BluetoothGattDescriptor.PERMISSION_READ | BluetoothGattDescriptor.PERMISSION_WRITE));
        service.addCharacteristic(data);
        service.addCharacteristic(new BluetoothGattCharacteristic(uuid(SampleGattAttributes.FFF2_CHARACTERISTIC),
                BluetoothGattCharacteristic.PROPERTY_WRITE, BluetoothGattCharacteristic.PERMISSION_WRITE));
        link.addDiscoverableService(service);
        gatt.connect();
    }

    private void carryOut(byte[] command) {
        if (command.length >= 2 && command[0] == 'V') {
            vibration = command[1] & 0xFF;
        } else if (command.length >= 2 && command[0] == 'M' && command[1] == 'R') {
            answerMac('R');
        } else if (command.length >= 8 && command[0] == 'M' && command[1] == 'W') {
            mac = Arrays.copyOfRange(command, 2, 8);
            answerMac('W');
        }
    }

    private void answerMac(char request) {
        byte[] answer = {'M', (byte) request, 1, 0, 0, 0, 0, 0, 0};
        System.arraycopy(mac, 0, answer, 3, 6);
        send(answer);
    }

    private static UUID uuid(String text) {
        return UUID.fromString(text);
    }

    /** Passes the phone's link events on, and carries out what the phone writes to FFF2. */
    private class Link extends BluetoothGattCallback {

        @Override
        public void onConnectionStateChange(BluetoothGatt g, int status, int newState) {
            new Handler(Looper.getMainLooper()).post(() -> phone.onConnectionStateChange(g, status, newState));
        }

        @Override
        public void onServicesDiscovered(BluetoothGatt g, int status) {
            phone.onServicesDiscovered(g, status);
        }

        @Override
        public void onCharacteristicRead(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            reading = true;
            new Handler(Looper.getMainLooper()).post(() -> {
                reading = false;
                phone.onCharacteristicRead(g, c, status);
            });
        }

        @Override
        public void onDescriptorWrite(BluetoothGatt g, BluetoothGattDescriptor d, int status) {
            if (reading)
                return;
            notifying = Arrays.equals(d.getValue(), BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE);
            phone.onDescriptorWrite(g, d, status);
        }

        @Override
        public void onCharacteristicWrite(BluetoothGatt g, BluetoothGattCharacteristic c, int status) {
            if (reading)
                return;
            phone.onCharacteristicWrite(g, c, status);
            carryOut(c.getValue());
        }
    }
}
