/*
 * Shared setup and helpers. Each test gets a fresh Entry, a started Activity registered as
 * UnityPlayer.currentActivity, an enabled adapter and an empty message log. The helpers play both
 * sides: advertise() feeds scan results to whatever callbacks Entry registered, and connect()
 * makes Unity's init, scan and Connect calls before link() brings the opened gatt up with the
 * given services. sent() then reads the recorded messages back by method name.
 */
package daldemex.magene.com.bletb;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.bluetooth.BluetoothAdapter;
import android.bluetooth.BluetoothDevice;
import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattCharacteristic;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanRecord;
import android.bluetooth.le.ScanResult;
import android.bluetooth.le.ScanSettings;

import com.unity3d.player.UnityPlayer;

import org.junit.Before;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.util.ArrayList;
import java.util.List;
import java.util.UUID;

/**
 * Unity's side of the tests: an Activity as UnityPlayer.currentActivity, Robolectric's Bluetooth
 * adapter switched on, and what reached Unity. Robolectric's shadows are the radio and the device.
 */
@RunWith(RobolectricTestRunner.class)
public abstract class UnityTestBase {
    static final String ADDRESS = "AA:BB:CC:DD:EE:01";
    static final String WAHOO = "a026e005-0a7d-4ab3-97fa-f1500f9feb8b";
    static final String MPAS = "8ce5ee01-0a4d-11e9-ab14-d663bd873d93", MPAS_CHARACTERISTIC = "8ce5ee02-0a4d-11e9-ab14-d663bd873d93";
    static final String IRAKE = "59554C55-8000-6666-8888-4D4552414348", IRAKE_HEART = "59554C55-0000-6666-8888-4D4552414348",
            IRAKE_DATA = "59554C55-0001-6666-8888-4D4552414348";
    /**
     * JUnit creates a new instance for each test, so every test starts with a fresh Entry.
     */
    protected final Entry entry = new Entry();
    protected Activity activity;
    protected BluetoothAdapter adapter;

    @Before
    public void setUpUnity() {
        // UnityPlayer.messages is static and outlives each test, so it is emptied before anything
        // is sent.
        UnityPlayer.messages.clear();
        activity = Robolectric.buildActivity(Activity.class).setup().get();
        // This is set before any Entry call, since Entry reaches the activity through
        // UnityPlayer.currentActivity.
        UnityPlayer.currentActivity = activity;
        adapter = BluetoothAdapter.getDefaultAdapter();
        shadowOf(adapter).setEnabled(true);
    }

    /** The payloads that Unity received under this method name, in order. */
    protected static List<String> sent(String method) {
        List<String> payloads = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            // message[1] is the method name and message[2] the payload, in the order
            // UnitySendMessage records them.
            if (message[1].equals(method)) payloads.add(message[2]);
        }
        return payloads;
    }

    /** A 16-bit UUID written out against the Bluetooth base UUID; longer ones pass as they are. */
    protected static UUID uuid(String id) {
        // Only length 4 is expanded, so fff0 becomes 0000fff0-0000-1000-8000-00805f9b34fb; any
        // other string goes to UUID.fromString unchanged.
        return UUID.fromString(id.length() == 4 ? "0000" + id + "-0000-1000-8000-00805f9b34fb" : id);
    }

    /** One advertisement of a named device, its raw record in hex. */
    protected ScanResult scanResult(String address, String name, String record) {
        BluetoothDevice device = adapter.getRemoteDevice(address);
        shadowOf(device).setName(name);
        // Every result has rssi -60 and timestamp 0, which is where the -60 in scan reports comes
        // from.
        return new ScanResult(device, ScanRecord.parseFromBytes(Entry.hexStringToByteArray(record)), -60, 0L);
    }

    /** The scanner delivers one advertisement to its callbacks. */
    protected BluetoothDevice advertise(String address, String name, String record) {
        ScanResult result = scanResult(address, name, record);
        // With no scan running there are no callbacks, so the advertisement reaches nobody.
        for (ScanCallback callback : shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks()) {
            callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, result);
        }
        return result.getDevice();
    }

    /** A service whose characteristics can be read, written and subscribed through one descriptor. */
    protected static BluetoothGattService service(String id, String... characteristics) {
        BluetoothGattService service = new BluetoothGattService(uuid(id), BluetoothGattService.SERVICE_TYPE_PRIMARY);
        for (String characteristicId : characteristics) {
            // All four properties are set so one characteristic can serve reads, writes,
            // notifications and indications alike.
            BluetoothGattCharacteristic characteristic = new BluetoothGattCharacteristic(uuid(characteristicId),
                    BluetoothGattCharacteristic.PROPERTY_READ | BluetoothGattCharacteristic.PROPERTY_WRITE
                            | BluetoothGattCharacteristic.PROPERTY_NOTIFY | BluetoothGattCharacteristic.PROPERTY_INDICATE,
                    BluetoothGattCharacteristic.PERMISSION_READ | BluetoothGattCharacteristic.PERMISSION_WRITE);
            // 2902 is the Client Characteristic Configuration descriptor, where Entry's
            // subscription value lands.
            characteristic.addDescriptor(new BluetoothGattDescriptor(uuid("2902"), BluetoothGattDescriptor.PERMISSION_WRITE));
            service.addCharacteristic(characteristic);
        }
        return service;
    }

    /** The link that Connect opened comes up, carrying these services. */
    protected static BluetoothGatt link(BluetoothDevice device, BluetoothGattService... services) {
        // Connect must already have opened a gatt on this device, or get(0) throws.
        BluetoothGatt gatt = shadowOf(device).getBluetoothGatts().get(0);
        // The services are made discoverable so Entry's service discovery finds them after the
        // connection change below.
        for (BluetoothGattService service : services) shadowOf(gatt).addDiscoverableService(service);
        shadowOf(device).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_CONNECTED);
        return gatt;
    }

    /** Unity's steps to a connected device: init, scan, a heart-rate sensor found at this address, Connect. */
    protected BluetoothGatt connect(String address, BluetoothGattService... services) {
        entry.BLETBInit();
        entry.StartScan();
        // The device always advertises as a heart-rate sensor named HRM, whatever services it
        // later carries, so that Connect finds the address in the scan.
        BluetoothDevice device = advertise(address, "HRM", "0303" + "0D18");
        entry.Connect(address);
        return link(device, services);
    }

    /** The device notifies a new value (hex) of one of its characteristics. */
    protected static void notify(BluetoothGatt gatt, String service, String characteristic, String value) {
        BluetoothGattCharacteristic changed = gatt.getService(uuid(service)).getCharacteristic(uuid(characteristic));
        // The callback is called directly, so the value reaches Entry whether or not Entry
        // subscribed to this characteristic.
        changed.setValue(Entry.hexStringToByteArray(value));
        shadowOf(gatt).getGattCallback().onCharacteristicChanged(gatt, changed);
    }
}
