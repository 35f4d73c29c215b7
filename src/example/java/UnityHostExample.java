/*
 * Plays one game session against the plug-in under Robolectric. A phone with BLE, two controllers
 * and the Unity activity are set up first. ComBleWrapper is then called in a game's order, with
 * the controllers advertising, sending packets and dropping between calls. After each step, print
 * idles the main looper and echoes the new messages Unity received, and printed keeps its place in
 * that log.
 */
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothAdapter;
import android.os.Looper;

import com.pelsanix.ble.device.Controller;
import com.pelsanix.ble.device.Phone;
import com.solvenex.belshooting.ComBleWrapper;
import com.unity3d.player.UnityPlayer;
import com.unity3d.player.UnityPlayerActivity;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

/**
 * The start: Unity's part, played under Robolectric as the host. A phone with BLE and Bluetooth on,
 * two controllers in reach, and the game calling the plug-in as a game does, printing every message
 * Unity receives. Run with: mvn -q test -Dtest=UnityHostExample
 */
@RunWith(RobolectricTestRunner.class)
public class UnityHostExample {

    /**
     * How many log lines under UnityPlayer.TAG have been printed already; that list only grows
     * during the test, so print starts here and shows each message once.
     */
    private int printed = 0;

    @Test
    public void playTheGame() throws InterruptedException {
        Phone.setUp(true);
        Controller first = new Controller("G-Sensor VR", "00:1A:7D:DA:71:01");
        Controller second = new Controller("G-Sensor VR2", "00:1A:7D:DA:71:02");
        Robolectric.buildActivity(UnityPlayerActivity.class).setup();

        step("InitGSensor()");
        ComBleWrapper.InitGSensor();
        print();
        System.out.println("    service bound: "
                + !shadowOf(RuntimeEnvironment.getApplication()).getBoundServiceConnections().isEmpty());

        step("onUnityStartScan(); both controllers advertise; a second passes");
        ComBleWrapper.onUnityStartScan();
        first.advertise();
        second.advertise();
        // StartScanTest expects the first controller to be listed only once, despite this second
        // advertisement.
        first.advertise();
        // A real-time wait, not just an idle looper: StartScanTest expects a count message only
        // after the same 1.5 s wait.
        Thread.sleep(1500);
        print();

        step("onChoseToConnectDevice(0)");
        ComBleWrapper.onChoseToConnectDevice(0);
        print();

        for (int form = 1; form <= 3; form++) {
            step("onsetGSensorData(" + form + "); the controller tilts, key " + form + " goes down, then up");
            ComBleWrapper.onsetGSensorData(form);
            // The key bit 1 << (form - 1) presses keys 1, 2 and 3 in turn. Form 1, for example,
            // sends x=600 with keys 0b001, and the next packet, with keys 0, releases it.
            first.send(Controller.sensorPacket(600 * form, -500, 2047, 1 << (form - 1), 24, 180));
            print();
            first.send(Controller.sensorPacket(-1000, 500 * form, 16, 0, 24, 180));
            print();
        }

        step("onUnityColiderEngine(true)");
        ComBleWrapper.onUnityColiderEngine(true);
        print();
        System.out.println("    controller vibration: " + first.vibration());
        step("onUnityColiderEngine(false)");
        ComBleWrapper.onUnityColiderEngine(false);
        print();
        System.out.println("    controller vibration: " + first.vibration());

        System.out.println("The controller drops the link");
        // The disconnection reaches the plug-in through a post to the main looper, so it only
        // shows once print idles.
        first.drop();
        print();

        step("onUnityStartScan(); the controller advertises again; onChoseToConnectDevice(0)");
        ComBleWrapper.onUnityStartScan();
        first.advertise();
        print();
        ComBleWrapper.onChoseToConnectDevice(0);
        print();

        step("onUnityStopScan()");
        ComBleWrapper.onUnityStopScan();
        print();
        System.out.println("    link open: " + first.send(Controller.sensorPacket(0, 0, 0, 0, 0, 0)));
        System.out.println("    scanning: "
                + !shadowOf(BluetoothAdapter.getDefaultAdapter()).getLeScanCallbacks().isEmpty());
    }

    private static void step(String call) {
        System.out.println("Unity calls " + call);
    }

    /** Lets Android deliver what is pending, then prints what Unity received since the last print. */
    private void print() {
        // Runs what is queued on the main looper first, such as the connection changes Controller
        // posts, so their messages are logged before the log is read.
        shadowOf(Looper.getMainLooper()).idle();
        var received = ShadowLog.getLogsForTag(UnityPlayer.TAG);
        for (; printed < received.size(); printed++)
            System.out.println("    Unity received: " + received.get(printed).msg);
    }
}
