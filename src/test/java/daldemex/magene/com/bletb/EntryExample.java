/*
 * Walks through the calls a Unity script makes, in order, against one heart-rate sensor, with no
 * assertions; the printed UnitySendMessage lines are the output.
 */
package daldemex.magene.com.bletb;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;

import org.junit.Test;

/**
 * The start: Unity's part and no more, with a heart-rate sensor on Robolectric's radio.
 * Run it with {@code mvn -q test -Dtest=EntryExample}; the UnityPlayer stand-in prints what
 * Unity receives. Surefire leaves it out of the test run.
 */
public class EntryExample extends UnityTestBase {

    @Test
    public void heartRateSensor() {
        String address = "C0:FF:EE:00:00:01";
        Entry plugin = new Entry();     // new AndroidJavaObject("daldemex.magene.com.bletb.Entry")
        plugin.BLETBInit();
        // Connect accepts only an address this scan found, so the sensor advertises first.
        plugin.StartScan(4);
        // The sensor advertises its heart-rate service (0x180D).
        BluetoothDevice sensor = advertise(address, "HRM-Dual", "020106" + "0303" + "0D18");
        plugin.Connect(address);
        // Connect only opens the gatt; link() brings it up.
        BluetoothGatt link = link(sensor, service("180d", "2a37"));
        notify(link, "180d", "2a37", "0048");   // 72 beats a minute
        plugin.Disconnect(address);
        plugin.StopScan();
    }
}
