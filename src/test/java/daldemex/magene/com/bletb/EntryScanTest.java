/*
 * Feeds hand-built advertisement records to Entry's scan callback and reads back the OnBleDiscover
 * report, which lists every device accepted so far in one string. The tests pin which devices each
 * StartScan argument keeps and which device type and manufacturer fields Entry derives from each
 * record. They also check that StopScan ends both the reports and Connect's access to the scan's
 * finds. init() runs BLETBInit before every test, ahead of StartScan.
 */
package daldemex.magene.com.bletb;

import static java.util.Arrays.asList;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.bluetooth.BluetoothDevice;
import android.bluetooth.le.ScanCallback;
import android.bluetooth.le.ScanSettings;

import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

/** The scan, its report to Unity, and StopScan. */
public class EntryScanTest extends UnityTestBase {
    // Advertisement structures, in hex: service UUID lists, service data and manufacturer data.
    static final String HEART = "0303" + "0D18", HEART_32 = "0505" + "0D180000", POWER = "0303" + "1818";
    static final String CSC = "0303" + "1618", FTMS = "0303" + "2618", BATTERY = "0303" + "0F18";
    static final String FEC_128 = "1107" + "9ECADC240EE5A9E093F3A3B5C1FE406E";
    /**
     * Both records are service data for 2618 and differ only in their last two bytes, which is all
     * that separates the kept bike from the dropped rower in the trainer scan.
     */
    static final String INDOOR_BIKE_DATA = "0616" + "2618" + "01" + "2000", ROWER_DATA = "0616" + "2618" + "01" + "0100";

    /** Manufacturer data: company 0x0123, cadGear 2, reserve 5, the deviceID, battery 100, ant 1, state 2. */
    static String maker(int deviceID) {
        // deviceID goes in low byte first: maker(0x0102) writes 02 01 and the report shows 258.
        // The high byte stays two digits only for IDs up to 0xFFFF.
        return String.format("0DFF00002301020005%02X%02X640102", deviceID & 0xFF, deviceID >> 8);
    }

    @Before
    public void init() {
        entry.BLETBInit();
    }

    /** The last report, by address: name,deviceID,cadGear,reserveByte,rssi,deviceType,battery,ant,otherState,company. */
    static Map<String, String> report() {
        List<String> reports = sent("OnBleDiscover");
        Map<String, String> devices = new HashMap<>();
        if (reports.isEmpty()) return devices;
        // Only the last report counts, since each one repeats every device found so far. Devices
        // are split on ';', the first 17 characters are the address, and the rest starts after its
        // comma.
        for (String device : reports.get(reports.size() - 1).split(";")) {
            devices.put(device.substring(0, 17), device.substring(18));
        }
        return devices;
    }

    @Test
    public void scanReportsEveryDeviceOfThisScan() {
        entry.StartScan();
        advertise("00:00:00:00:00:01", "HRM", HEART);
        advertise("00:00:00:00:00:02", "Power", POWER + maker(0x0102));
        advertise("00:00:00:00:00:03", "Trainer", FEC_128);
        assertTrue(sent("OnBleScanning").contains(""));
        // There is one report per accepted advertisement, three in all, and the last one holds all
        // three devices.
        assertEquals(3, sent("OnBleDiscover").size());
        Map<String, String> expected = new HashMap<>();
        expected.put("00:00:00:00:00:01", "HRM,0,0,0,-60,8,0,0,0,0");
        // 258 and 291 are maker's deviceID 0x0102 and company 0x0123 in decimal, and -60 is the
        // rssi that scanResult sets. Devices without manufacturer data report zeros.
        expected.put("00:00:00:00:00:02", "Power,258,2,5,-60,2,100,1,2,291");
        expected.put("00:00:00:00:00:03", "Trainer,0,0,0,-60,1,0,0,0,0");
        assertEquals(expected, report());
    }

    @Test
    public void stopScanEndsTheScanAndConnectRefusesItsFinds() {
        entry.StartScan(4);
        BluetoothDevice sensor = advertise("00:00:00:00:00:01", "HRM", HEART);
        // The callback is kept before StopScan so a late result can still reach Entry after the
        // scan has stopped.
        ScanCallback callback = shadowOf(adapter.getBluetoothLeScanner()).getScanCallbacks().iterator().next();
        entry.StopScan();
        callback.onScanResult(ScanSettings.CALLBACK_TYPE_ALL_MATCHES, scanResult("00:00:00:00:00:02", "HRM 2", HEART));
        entry.Connect("00:00:00:00:00:01");
        // StopScan sends OnBleScanOff once, the late result adds no report, and the device found
        // before StopScan can no longer be connected.
        assertEquals(asList(""), sent("OnBleScanOff"));
        assertEquals(1, sent("OnBleDiscover").size());
        assertEquals(0, shadowOf(sensor).getBluetoothGatts().size());

        // A fresh scan and a new advertisement make the same address connectable again.
        entry.StartScan(4);
        advertise("00:00:00:00:00:01", "HRM", HEART);
        entry.Connect("00:00:00:00:00:01");
        assertEquals(1, shadowOf(sensor).getBluetoothGatts().size());
    }

    @Test
    public void trainerScanKeepsKickrPowerAndIndoorBikesOffTheOutsideList() {
        entry.StartScan(0);
        advertise("00:00:00:00:00:01", "KICKR CORE", POWER);
        advertise("00:00:00:00:00:02", "Assioma", POWER);
        advertise("00:00:00:00:00:03", "Bike", FTMS + INDOOR_BIKE_DATA);
        advertise("00:00:00:00:00:04", "Rower", FTMS + ROWER_DATA);
        advertise("00:00:00:00:00:05", "BTM20-1", FTMS + INDOOR_BIKE_DATA);
        advertise("00:00:00:00:00:06", "Short", FTMS + "0416261801");
        // Only KICKR CORE and the device named Bike survive. Assioma shows a plain power sensor is
        // dropped, Rower that rower data is dropped, BTM20-1 that the name alone drops an indoor
        // bike, and Short that service data ending before the last two bytes is dropped.
        assertEquals(asList("00:00:00:00:00:01", "00:00:00:00:00:03"), sorted(report()));
    }

    @Test
    public void powerScanDropsFecDevices() {
        entry.StartScan(1);
        // Any record that also carries the FEC UUID is dropped, even though it has the power
        // service.
        advertise("00:00:00:00:00:01", "Power", POWER);
        advertise("00:00:00:00:00:02", "Trainer", POWER + FEC_128);
        assertEquals(asList("00:00:00:00:00:01"), sorted(report()));
    }

    @Test
    public void fitnessScanKeepsFtmsDevicesByNameOrDeviceId() {
        entry.StartScan(5);
        // Kept are FS-100, PM5 430 and MERACH-MR667 by name, Bike 84 by deviceID 84, and the bare
        // FTMS Treadmill. Dropped are Bike, which matches nothing, and Bike 81, so not every ID
        // qualifies.
        advertise("00:00:00:00:00:01", "Bike", FTMS + INDOOR_BIKE_DATA);
        advertise("00:00:00:00:00:02", "FS-100", FTMS + INDOOR_BIKE_DATA);
        advertise("00:00:00:00:00:03", "PM5 430", FTMS + ROWER_DATA);
        advertise("00:00:00:00:00:04", "MERACH-MR667", FTMS + INDOOR_BIKE_DATA);
        advertise("00:00:00:00:00:05", "Bike 84", FTMS + INDOOR_BIKE_DATA + maker(84));
        advertise("00:00:00:00:00:06", "Bike 81", FTMS + INDOOR_BIKE_DATA + maker(81));
        advertise("00:00:00:00:00:07", "Treadmill", FTMS);
        assertEquals(asList("00:00:00:00:00:02", "00:00:00:00:00:03", "00:00:00:00:00:04", "00:00:00:00:00:05",
                "00:00:00:00:00:07"), sorted(report()));
    }

    @Test
    public void deviceTypeFollowsServicesNamesAndDeviceIds() {
        entry.StartScan();
        advertise("00:00:00:00:00:01", "Power", POWER);
        advertise("00:00:00:00:00:02", "Kickr", POWER);
        advertise("00:00:00:00:00:03", "Trainer", "0503" + "1818" + "2618");
        advertise("00:00:00:00:00:04", "Cadence", CSC);
        advertise("00:00:00:00:00:05", "HRM", HEART_32);
        advertise("00:00:00:00:00:06", "FS-200", FTMS);
        advertise("00:00:00:00:00:07", "Smart", CSC + maker(81));
        advertise("00:00:00:00:00:08", "Indoor", HEART + maker(85));
        Map<String, String> report = report();
        // The same power service gives 2 for Power and 1 for Kickr, power with FTMS also gives 1,
        // and the 32-bit heart list still gives 8. A deviceID overrides the services: CSC with 81
        // gives 21, and heart with 85 gives 16.
        String[] types = {"2", "1", "1", "4", "8", "17", "21", "16"};
        for (int i = 0; i < types.length; i++) {
            // Field 5 of each report entry is the device type.
            assertEquals(types[i], report.get("00:00:00:00:00:0" + (i + 1)).split(",")[5]);
        }
        assertEquals("Smart,81,2,5,-60,21,100,1,2,291", report.get("00:00:00:00:00:07"));
    }

    @Test
    public void dropsNamelessUuidlessAndUnlistedAdvertisements() {
        entry.StartScan();
        // A null name, a record with no service UUID and a battery-only service list are each
        // dropped before any report is sent, so only one OnBleDiscover arrives.
        advertise("00:00:00:00:00:01", null, HEART);
        advertise("00:00:00:00:00:02", "No UUID", maker(81));
        advertise("00:00:00:00:00:03", "Battery", BATTERY);
        advertise("00:00:00:00:00:04", "HRM", HEART);
        assertEquals(1, sent("OnBleDiscover").size());
        assertEquals(asList("00:00:00:00:00:04"), sorted(report()));
    }

    /**
     * The addresses are sorted so the assertions do not depend on HashMap order.
     */
    static List<String> sorted(Map<String, String> report) {
        List<String> addresses = new ArrayList<>(report.keySet());
        Collections.sort(addresses);
        return addresses;
    }
}
