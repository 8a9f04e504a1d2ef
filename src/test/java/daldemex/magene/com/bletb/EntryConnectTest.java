/*
 * Drives Entry from BLETBInit through Connect to a link that Robolectric brings up, then checks
 * what Entry reports to Unity, which descriptors it writes, and which links it opens or closes.
 * Each test builds its services with the base class's service(), hands them to connect(), and
 * reads the UnityPlayer message log. Several tests compare the whole ordered sequence of messages
 * sent since the device was advertised, so adding or reordering a message breaks them.
 */
package daldemex.magene.com.bletb;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothGatt;
import android.bluetooth.BluetoothGattDescriptor;
import android.bluetooth.BluetoothGattService;
import android.bluetooth.BluetoothProfile;

import com.unity3d.player.UnityPlayer;

import org.junit.Test;

import java.util.ArrayList;
import java.util.List;

/** Connect's chain, and Disconnect. */
public class EntryConnectTest extends UnityTestBase {

    /** What Unity received since the device was found, as "method payload". */
    static List<String> sinceDiscovery() {
        // connect() advertises the device before Connect, so clearing the log at each
        // OnBleDiscover keeps only the messages the connection itself caused.
        List<String> log = new ArrayList<>();
        for (String[] message : UnityPlayer.messages) {
            if (message[1].equals("OnBleDiscover")) log.clear();
            else log.add(message[1] + " " + message[2]);
        }
        return log;
    }

    @Test
    public void connectSubscribesReadsDeviceInformationAndTheMachineFeature() {
        BluetoothGattService ftms = service("1826", "2ad2", "2ad9", "2acc");
        // This value comes back to Unity as uppercase hex: the bytes 0B 40 00 00 become 0B400000.
        ftms.getCharacteristic(uuid("2acc")).setValue(new byte[]{0x0B, 0x40, 0x00, 0x00});
        BluetoothGattService info = service("180a", "2a25", "2a29", "2a24");
        info.getCharacteristic(uuid("2a25")).setValue("SN-42");
        info.getCharacteristic(uuid("2a29")).setValue("Maker");
        info.getCharacteristic(uuid("2a24")).setValue("T1");
        connect(ADDRESS, ftms, info);
        // Success is the last message, after every info read and the machine feature, and MPAS
        // status 0 appears although the device has no MPAS service.
        assertEquals(asList("OnDeviceSupportFTMS " + ADDRESS, "OnDeviceInfoSn " + ADDRESS + ",SN-42", "OnDeviceInfoManu " + ADDRESS + ",Maker",
                "OnDeviceInfoMode " + ADDRESS + ",T1", "OnDeviceMPASStatus " + ADDRESS + ",0", "OnFTMSMachineFeature " + ADDRESS + ",0B400000",
                "OnDeviceConnectionStatusSuccess " + ADDRESS), sinceDiscovery());
    }

    @Test
    public void disconnectClosesTheLink() {
        BluetoothGatt gatt = connect(ADDRESS, service("180d", "2a37"));
        // Disconnect reports Fail by itself; no link event from the device is simulated here.
        entry.Disconnect(ADDRESS);
        assertEquals(asList(ADDRESS), sent("OnDeviceConnectionStatusFail"));
        assertTrue(shadowOf(gatt).isClosed());
    }

    @Test
    public void aDroppedLinkStillHeldIsReconnected() {
        BluetoothGatt gatt = connect(ADDRESS, service("180d", "2a37"));
        // This is a drop that no Disconnect asked for: Entry reports Fail, then brings the link
        // back, so Success arrives twice, counting the first connection.
        shadowOf(gatt.getDevice()).simulateGattConnectionChange(BluetoothGatt.GATT_SUCCESS, BluetoothProfile.STATE_DISCONNECTED);
        assertEquals(asList(ADDRESS), sent("OnDeviceConnectionStatusFail"));
        assertEquals(asList(ADDRESS, ADDRESS), sent("OnDeviceConnectionStatusSuccess"));
    }

    @Test
    public void connectTakesOnlyAddressesThisScanFoundAndNotYetConnected() {
        BluetoothGatt gatt = connect(ADDRESS, service("180d", "2a37"));
        // A repeat Connect on a connected address and a Connect on an address that was never
        // advertised must both open no new gatt, which the two gatt-list checks pin down.
        entry.Connect(ADDRESS);
        entry.Connect("AA:BB:CC:DD:EE:02");
        assertEquals(asList(gatt), shadowOf(gatt.getDevice()).getBluetoothGatts());
        assertTrue(shadowOf(adapter.getRemoteDevice("AA:BB:CC:DD:EE:02")).getBluetoothGatts().isEmpty());
    }

    @Test
    public void missingOrRejectedDeviceInformationIsSkippedAndMpasIsRequested() {
        // There is no 2a29 characteristic and 2a25 holds no value, so neither the manufacturer nor
        // the serial number may reach Unity.
        BluetoothGattService info = service("180a", "2a25", "2a24");
        info.getCharacteristic(uuid("2a24")).setValue("T1");
        BluetoothGatt gatt = connect(ADDRESS, service("180d", "2a37"), info, service(MPAS, MPAS_CHARACTERISTIC));
        // The device rejects the serial number read: an error status and no value.
        shadowOf(gatt).getGattCallback().onCharacteristicRead(gatt, info.getCharacteristic(uuid("2a25")), BluetoothGatt.GATT_READ_NOT_PERMITTED);
        // Here Success comes before the model name, and no MPAS status is sent while the device
        // carries the MPAS characteristic.
        assertEquals(asList("OnDeviceSupportHeart " + ADDRESS, "OnDeviceConnectionStatusSuccess " + ADDRESS, "OnDeviceInfoMode " + ADDRESS + ",T1"),
                sinceDiscovery());
        // The last bytes Entry wrote are 30 02 rather than a subscription value, so with MPAS
        // present Entry writes to the device instead of reporting a status.
        assertArrayEquals(new byte[]{0x30, 0x02}, shadowOf(gatt).getLatestWrittenBytes());
    }

    @Test
    public void wahooPowerServiceIsReportedAsFecTooAndWithoutDeviceInformationMpasFollows() {
        // A single power service carrying the WAHOO characteristic yields three support messages,
        // FEC among them. With no 180a service, the MPAS status follows at once.
        connect(ADDRESS, service("1818", "2a63", WAHOO));
        assertEquals(asList("OnDeviceSupportFEC " + ADDRESS, "OnDeviceSupportWahoo " + ADDRESS, "OnDeviceSupportPower " + ADDRESS,
                "OnDeviceMPASStatus " + ADDRESS + ",0", "OnDeviceConnectionStatusSuccess " + ADDRESS), sinceDiscovery());
    }

    @Test
    public void controlPointAndIrakeAreIndicatedTheRestNotified() {
        BluetoothGattService ftms = service("1826", "2ad2", "2ad9");
        BluetoothGattService irake = service(IRAKE, IRAKE_HEART, IRAKE_DATA);
        connect(ADDRESS, ftms, irake);
        // service() gives each characteristic exactly one descriptor, so index 0 is the one Entry
        // wrote to subscribe, and the characteristic indexes follow the order in which the ids
        // were passed.
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_NOTIFICATION_VALUE, ftms.getCharacteristics().get(0).getDescriptors().get(0).getValue());
        assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, ftms.getCharacteristics().get(1).getDescriptors().get(0).getValue());
        // Both IRAKE characteristics take indications, like the 2ad9 characteristic.
        for (int i = 0; i < 2; i++) {
            assertArrayEquals(BluetoothGattDescriptor.ENABLE_INDICATION_VALUE, irake.getCharacteristics().get(i).getDescriptors().get(0).getValue());
        }
    }
}
